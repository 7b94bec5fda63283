/*
 * Drives the share web app in an embedded Jetty over raw HTTP requests, then checks files on disk,
 * JMS messages and mail. The main test chains upload, a DWR submit carrying a forged login cookie,
 * the written partatom.xml, the queued message, and the My uploads list and delete handlers. Other
 * tests cover refused uploads, registration validation, the login redirect, a failed resubmit and
 * registration mail through GreenMail. Each request goes through request, which builds URLs from
 * base, so base must be set by start before any test.
 */
package com.evrinex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.mail.internet.MimeMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evrinex.framework.security.SecureUser;
import com.evrinex.framework.security.User;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.evrinex.framework.security.SecureUserMarshaller;
import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.PipelineServices;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.util.ProductUtils;
import com.evrinex.share.dwr.ShareEntry;
import com.evrinex.site.WebApps;

/**
 * The share web app (webapps/share) in Jetty. A CAD package goes up through ShareFile, is
 * submitted through DWR ShareEntry.submit with a login cookie made as LoginAgent makes it, and
 * ends as partatom.xml in the user's folder plus a MsgParallelScheduler message; My uploads lists
 * and deletes it. Needs the ActiveMQ broker at localhost:61616 and the search engine of
 * conf/resource.conf (port 1201; started here when nothing answers there).
 */
public class ShareSiteTest {

	/**
	 * Shared by all tests, and started once in start.
	 */
	private static Server jetty;
	/**
	 * Null unless start launched the engine itself, so stop shuts down only an engine this class
	 * started.
	 */
	private static PipelineServices engine;
	/**
	 * The root URL of the running Jetty, filled in after it picks its port.
	 */
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
		// A successful connect on port 1201 means an engine is already there, and it is reused.
		try (Socket s = new Socket("127.0.0.1", 1201)) {
			// a search engine already answers
		} catch (IOException none) {
			// The started engine uses the same data directory the tests later read.
			engine = new PipelineServices("com.evrinex.data.dir="
					+ PropertiesManager.getProperties().getProperty("com.evrinex.data.dir"));
			engine.start("com.evrinex.search.engine.SearchEngineMain", 1201);
		}
		jetty = WebApps.start("share");
		base = "http://localhost:" + WebApps.port(jetty);
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		if (engine != null) {
			engine.stop();
		}
	}

	@Test
	public void uploadSubmitListDelete() throws Exception {
		// The time-based name gives each run its own user folder and empty My uploads list.
		String user = "w7test" + System.currentTimeMillis();
		String cookie = "loginCookie=" + loginCookie(user);

		String reply = upload("bracket.zip", Files.readAllBytes(new File("conf/share/sample/bracket.zip").toPath()));
		// Reads the upload token from a link in the reply, for example "...?token=3f2a-9c<" gives
		// "3f2a-9c".
		Matcher m = Pattern.compile("\\?token=([0-9a-f-]+)<").matcher(reply);
		assertTrue(reply, m.find());
		String token = m.group(1);

		String relative;
		// The consumer is opened before the submit so the message sent by the submit can be
		// received.
		Connection mq = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		try {
			mq.start();
			// exclusive: the broker hands the messages to this consumer even while the cv dispatcher listens
			Session session = mq.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("MsgParallelScheduler?consumer.exclusive=true"));

			// The elements c0-e1 to c0-e10 are values that later elements reference. param1 is the
			// entry, whose title, links array (one href and rel object) and Part item share c0-e1.
			// param2 is the category.
			reply = dwr("ShareEntry", "submit", cookie, "c0-param0=string:" + token,
					"c0-e1=string:Wall%20bracket", "c0-e2=string:http%3A%2F%2Fx%2Fbracket.dwg", "c0-e3=string:design",
					"c0-e4=Object_Object:{href:reference:c0-e2, rel:reference:c0-e3}", "c0-e5=Array:[reference:c0-e4]",
					"c0-e6=Object_Part:{title:reference:c0-e1}",
					"c0-param1=Object_Object:{title:reference:c0-e1, links:reference:c0-e5, item:reference:c0-e6}",
					"c0-e7=string:adsk.1.1", "c0-e8=string:Bolts", "c0-e9=string:adsk", "c0-e10=string:bolts",
					"c0-param2=Object_Object:{id:reference:c0-e7, label:reference:c0-e8, scheme:reference:c0-e9, term:reference:c0-e10}");
			// Matches a callback whose second value is '0' and takes its quoted string, the entry
			// path relative to the user's folder, such as "/empty/A1B2".
			m = Pattern.compile("_remoteHandleCallback\\('\\d+','0',\"(/empty/[0-9A-F]+)\"\\)").matcher(reply);
			assertTrue(reply, m.find());
			relative = m.group(1);

			String entryFolder = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir") + "/product/entry";
			File partAtom = null;
			// The taxonomy version is not known here, so every version folder is tried and the
			// last one holding the file is kept.
			for (File version : new File(entryFolder).listFiles()) {
				File f = new File(version, "ugc/" + user + relative + "/partatom.xml");
				partAtom = f.exists() ? f : partAtom;
			}
			assertNotNull("no partatom.xml for " + relative, partAtom);
			String xml = new String(Files.readAllBytes(partAtom.toPath()), "UTF-8");
			assertTrue(xml, xml.contains("<title>Wall bracket</title>") && xml.contains("<id>ugc:" + user + "</id>"));

			String message = null;
			// Stops at the first message whose text names the part atom path, or when no message
			// arrives within 10 seconds.
			for (TextMessage t; message == null && (t = (TextMessage) consumer.receive(10000)) != null;) {
				message = t.getText().contains(partAtom.getPath()) ? t.getText() : null;
			}
			assertNotNull("no MsgParallelScheduler message for " + partAtom, message);
		} finally {
			// Closing the connection also ends the exclusive consumer, so other listeners on the
			// queue receive messages again.
			mq.close();
		}

		String list = call("/ajax/share/ajaxhandlers/SubmittedEntryLister", null, cookie);
		// substring(7) drops the 7-character "/empty/" prefix, so "/empty/A1B2" searches for
		// "A1B2" at the end of the listed product URL.
		m = Pattern.compile("<productUrl>([^<]*" + relative.substring(7) + ")</productUrl>").matcher(list);
		assertTrue(list, m.find());
		String deleted = call("/ajax/share/ajaxhandlers/DeleteEntriesHandler",
				"deleteEntryUrl=" + URLEncoder.encode(m.group(1), "UTF-8"), cookie);
		// An empty errors element in the reply is taken as success.
		assertTrue(deleted, deleted.contains("<errors/>"));
		list = call("/ajax/share/ajaxhandlers/SubmittedEntryLister", null, cookie);
		// A second listing confirms the entry really left the list.
		assertFalse(list, list.contains(relative.substring(7)));
	}

	/**
	 * A minimal entry whose Part carries a manufacturer, shared by the tests that build folders
	 * from it.
	 */
	private static Entry acmeWallBracket(String id) {
		Entry entry = new Entry();
		entry.setId(id);
		entry.setTitle("Wall bracket");
		Part part = new Part();
		part.setManufacturer("Acme");
		entry.setItem(part);
		return entry;
	}

	@Test
	public void myUploadsKeepsTheManufacturerFolder() throws Exception {
		String user = "w7test" + System.currentTimeMillis();
		Entry entry = acmeWallBracket("P1");
		// Writes the title file directly, with no upload, so the listing test depends only on the
		// folder layout.
		ProductUtils.createTitleFileForEntry(user, entry, false);
		String list = call("/ajax/share/ajaxhandlers/SubmittedEntryLister", null, "loginCookie=" + loginCookie(user));
		// The listed URL keeps the manufacturer as a folder between the user and the entry id.
		assertTrue(list, list.contains("<productUrl>" + ProductUtils.getPartAtomUgcFolder(true) + "/" + user + "/Acme/P1</productUrl>"));
	}

	@Test
	public void resubmitThatCannotBeSavedIsReported() throws Exception {
		User user = new User();
		user.setUserName("w7test" + System.currentTimeMillis());
		Entry entry = acmeWallBracket("P2");
		Category category = new Category();
		category.setId("std:oc1.1");
		category.setLabel("Bolts");
		category.setScheme("std:oc1");
		category.setTerm("bolts");
		// a folder in the place of the part atom, so the storage cannot write it
		File partAtom = new File(ProductUtils.getEntryPathFromEntry(user.getUserName(), entry, false) + "/partatom.xml");
		assertTrue(partAtom.mkdirs());
		String error = null;
		try {
			// The true argument marks a resubmit, and the test expects it to throw
			// IllegalStateException instead of failing silently.
			ShareEntry.submit(null, entry, category, user, true);
		} catch (IllegalStateException e) {
			error = e.getMessage();
		} finally {
			// Removes only the empty partatom.xml folder it made, in the finally block.
			partAtom.delete();
		}
		assertNotNull("the resubmitted entry was neither saved nor reported", error);
	}

	@Test
	public void refusesWithoutLoginOrWithABadDrawing() throws Exception {
		// No cookie is sent, so the DWR call must fail with the authentication error.
		String reply = dwr("ShareEntry", "submit", null, "c0-param0=string:x", "c0-param1=Object_Object:{}", "c0-param2=null:null");
		assertTrue(reply, reply.contains("DwrAuthenticationException") && reply.contains("not logged in"));
		assertTrue(call("/ajax/share/ajaxhandlers/SubmittedEntryLister", null, null).contains("without logging in"));
		// a change-password link with a bad token shows the controller's ERROR_STRING
		assertTrue(call("/changePassword.htm?token=bad", null, null).contains("Url is incorrect."));

		// a zip whose drawing lacks a known DWG version header goes to the max-file-size page
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
			z.putNextEntry(new java.util.zip.ZipEntry("bad.dwg"));
			// The entry is named .dwg but its bytes start with an unknown version header.
			z.write("XX0000 no drawing".getBytes("UTF-8"));
		}
		reply = upload("bad.zip", zip.toByteArray());
		assertTrue(reply, reply.contains("/maxFileSize.htm</url>"));
	}

	@Test
	public void refusesAPackageWithoutADrawing() throws Exception {
		// more than three files go through the packaging path, which is named after the drawing
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
			for (String name : new String[] { "bracket.xml", "a.txt", "b.txt", "c.txt" }) {
				z.putNextEntry(new java.util.zip.ZipEntry(name));
				z.write("text".getBytes("UTF-8"));
			}
		}
		String reply = upload("docs.zip", zip.toByteArray());
		// The reply is expected to show a server error and a null token.
		assertTrue(reply, reply.contains("Server error") && reply.contains("token=null"));
	}

	@Test
	public void loginRedirectKeepsEveryParameter() throws Exception {
		String page = base + "/MySeek.htm?action=submit&actionParams=tempPath%7Cx";
		// Takes the second line of the reply, the one after the status line, as the redirect
		// location.
		String location = WebApps.call(page, null, null, null).split("\n")[1];
		// The whole original URL, query string included, must come back URL-encoded in
		// redirectURL.
		assertTrue(location, location.endsWith("/login.htm?redirectURL=" + URLEncoder.encode(page, "UTF-8")));
	}

	@Test
	public void registrationRulesAnswerBeforeTheLoginService() throws Exception {
		String form = "email=a%40example.com&confirmEmail=a%40example.com&securityQuestion=q&securityAnswer=a";
		// Each call varies one rule, so each reply is expected to carry that rule's message.
		String reply = call("/ajax/share/ajaxhandlers/AjaxRegisterHandler", form + "&userName=ann&password=p1&confirmPassword=p2", null);
		assertTrue(reply, reply.contains("The passwords you entered do not match."));
		reply = call("/ajax/share/ajaxhandlers/AjaxRegisterHandler", form + "&userName=ann-b&password=p1&confirmPassword=p1", null);
		assertTrue(reply, reply.contains("Username can ONLY contain numbers and letters"));
		reply = call("/ajax/share/ajaxhandlers/AjaxRegisterHandler", "email=not-an-address&password=p1", null);
		assertTrue(reply, reply.contains("Email address is not a valid email address.") && reply.contains("Username is required.")
				&& reply.contains("Security question is required.") && reply.contains("Security answer is required."));
		// the User setters stop at a missing password before the other checks
		reply = call("/ajax/share/ajaxhandlers/AjaxRegisterHandler", "email=a%40example.com", null);
		// The newline and closing tag after the password message show it is the last error in the
		// list.
		assertTrue(reply, reply.contains("<string>Password is required.</string>\n  </errors>"));
	}

	@Test
	public void registrationMailReachesTheSmtpServer() throws Exception {
		// Port 0 lets GreenMail take a free port, which is read back below.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			// The shared properties are changed in this JVM, where the embedded Jetty runs, so the
			// mail code sends to GreenMail.
			PropertiesManager.getProperties().setProperty("com.evrinex.site.sendmail.internal.server", "127.0.0.1");
			PropertiesManager.getProperties().setProperty("com.evrinex.site.sendmail.internal.port", String.valueOf(smtp.getSmtp().getPort()));
			// as SeekRegister's mail action calls it for a company account
			String reply = call("/rmsMfg?USERNAME=ann&RECIPIENTS=ann%40example.com&COMPANYNAME=Acme&FROMEMAIL=noreply%40evrinex.local"
					+ "&SENDER=REGISTRATION&LOGO=http%3A%2F%2Flocalhost%3A9013%2Flogo.gif", "", null);
			assertTrue(reply, reply.contains("SUCCESS"));
			MimeMessage[] mails = smtp.getReceivedMessages();
			// Exactly one mail proves the request sent a single message.
			assertEquals(1, mails.length);
			assertEquals("Manufacturer registration: Acme", mails[0].getSubject());
			assertTrue(GreenMailUtil.getBody(mails[0]).contains("ann registered for Acme."));
		} finally {
			smtp.stop();
		}
	}

	/** The login cookie LoginAgent sets after a successful login. */
	private static String loginCookie(String user) throws Exception {
		// The uuid repeats the user name, and the address and IP are fixed values for the cookie.
		SecureUser secureUser = new SecureUser();
		secureUser.userName = user;
		secureUser.emailAddress = user + "@example.com";
		secureUser.uuid = user;
		secureUser.timeStamp = new Date();
		secureUser.ipAddress = "127.0.0.1";
		// The token is the cookie value, which the tests prefix with "loginCookie=".
		return SecureObjectTokenFactory.getInstance().transformObject(secureUser, new SecureUserMarshaller());
	}

	/** One DWR 2 plain call. */
	private static String dwr(String script, String method, String cookie, String... params) throws IOException {
		// Builds the newline-separated body of one call, c0, with the script and method names and
		// id 0.
		StringBuilder body = new StringBuilder("callCount=1\npage=/\nhttpSessionId=\nscriptSessionId=\nc0-scriptName=" + script
				+ "\nc0-methodName=" + method + "\nc0-id=0\n");
		for (String p : params) {
			body.append(p).append('\n');
		}
		// batchId closes the body after the parameter lines.
		body.append("batchId=0\n");
		// The path repeats script and method in the form Script.method.dwr.
		return request("/dwr/call/plaincall/" + script + "." + method + ".dwr", body.toString().getBytes("UTF-8"), "text/plain", cookie);
	}

	private static String upload(String name, byte[] content) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Builds a single-part multipart body by hand with the fixed boundary b0undary.
		body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		// The closing boundary ends with two dashes.
		body.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
		return request("/share", body.toByteArray(), "multipart/form-data; boundary=b0undary", null);
	}

	private static String call(String path, String form, String cookie) throws IOException {
		// A null form sends no body, and every other form is sent URL-encoded.
		return request(path, form == null ? null : form.getBytes("UTF-8"), "application/x-www-form-urlencoded", cookie);
	}

	private static String request(String path, byte[] body, String contentType, String cookie) throws IOException {
		// Every helper comes through here, so each reply passes through WebApps.ok.
		return WebApps.ok(WebApps.call(base + path, body, contentType, cookie));
	}
}
