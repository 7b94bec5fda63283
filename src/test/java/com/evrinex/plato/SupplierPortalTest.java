package com.evrinex.plato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.plato.partatom.PartAtomUtils;
import com.evrinex.search.PipelineServices;
import com.evrinex.site.WebApps;

/**
 * The supplier portal (webapps/plato) in Jetty and the spreadsheet processor
 * (ProcessorMain, started as its README command does). A supplier signs in against the shipped
 * company profile, uploads conf/plato/sample-products.xls, the processor turns it into a part atom,
 * and ContentRemover takes one entry out again. The job ends at the search processor, started with the README's
 * com.evrinex.is.last.component=true: then the supplier can upload again. Needs MariaDB and the broker at localhost:61616.
 */
public class SupplierPortalTest {

	private static final String WHO = "username=supplier&companyname=Acme%20Fasteners&feedid=agg:acmefasteners";
	private static Server jetty;
	private static PipelineServices processor, last;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
		String data = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir");
		File company = new File(data + "/spmt/acmefasteners");
		company.mkdirs();
		Files.copy(new File("conf/plato/company-profile.xml").toPath(), new File(company, "profile.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// one job at a time per supplier: forget a job an earlier run left pending
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/evrinex", System.getProperty("db.user"),
				System.getProperty("db.pass"))) {
			PreparedStatement q = db.prepareStatement("delete from LastJob where UserID = ?");
			q.setString(1, "supplier");
			q.executeUpdate();
		}
		processor = new PipelineServices("com.evrinex.data.dir=" + data);
		processor.start("com.evrinex.plato.processor.ProcessorMain", PipelineServices.freePort());
		last = new PipelineServices("com.evrinex.is.last.component=true", "processed.entry.dir=@data/processed");
		last.jvmOptions.add("-Ddb.user=" + System.getProperty("db.user"));
		last.jvmOptions.add("-Ddb.pass=" + System.getProperty("db.pass"));
		last.start("com.evrinex.search.processor.ProcessorMain", PipelineServices.freePort());
		jetty = WebApps.start("plato");
		base = "http://localhost:" + WebApps.port(jetty) + "/ajax/plato/site/ajaxhandlers/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		processor.stop();
		last.stop();
	}

	@Test
	public void signInUploadProcessAndRemove() throws Exception {
		String reply = request("SpmtAuthenticate?username=supplier&password=supplier1&companyname=Acme%20Fasteners", null, null);
		assertTrue(reply, reply.contains("<feedid>agg:acmefasteners</feedid>"));

		File partAtom = new File(PartAtomUtils.getPartAtomFileName("agg:acmefasteners"));
		partAtom.delete();
		javax.jms.Connection mq = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		mq.start();
		// exclusive: the broker hands the messages to this consumer even while a precrawler listens
		Session session = mq.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer precrawl = session.createConsumer(session.createQueue("StartPreCrawling?consumer.exclusive=true"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"browsedFile\"; filename=\"sample-products.xls\"\r\n"
				+ "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes("UTF-8"));
		body.write(Files.readAllBytes(new File("conf/plato/sample-products.xls").toPath()));
		body.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
		reply = request("UploadSpreadsheet?" + WHO + "&overwrite=true", body.toByteArray(), "multipart/form-data; boundary=b0undary");
		assertTrue(reply, reply.contains("<Transaction>") && reply.contains("<errors/>"));

		// the processor sends StartPreCrawling once it has written the part atom and its .error
		String started = null;
		for (TextMessage t; started == null && (t = (TextMessage) precrawl.receive(60000)) != null;) {
			started = t.getText().contains(partAtom.getPath()) ? t.getText() : null;
		}
		assertTrue("no StartPreCrawling message for " + partAtom, started != null && started.contains("agg:acmefasteners"));
		String xml = new String(Files.readAllBytes(partAtom.toPath()), "UTF-8");
		// the sample taxonomy has the sheet's scheme std:oc1
		assertTrue(xml, xml.contains("<id>P-100</id>") && xml.contains("<id>P-200</id>") && !xml.contains("must use std:oc1"));
		// the feed logo is the profile's supplier logo, not its web address
		assertTrue(xml, xml.contains("<logo>http://localhost:9010/acme-logo.png</logo>"));
		assertTrue(new File(partAtom.getPath().replace(".xml", ".error")).exists());
		assertEquals("1", request("CheckForPartAtom?" + WHO + "&view=uploaded", null, null).trim());

		// ContentRemover takes the ids from a query string that starts with "id=", the rest from the body
		reply = request("ContentRemover?id=P-100", WHO.getBytes("UTF-8"), "application/x-www-form-urlencoded");
		assertTrue(reply, reply.contains("<id>P-200</id>") && !reply.contains("<id>P-100</id>"));
		xml = new String(Files.readAllBytes(partAtom.toPath()), "UTF-8");
		assertFalse(xml, xml.contains("<id>P-100</id>"));

		// the pre-crawler hands the job to the processor, the last program: the job ends and a second upload is taken
		processToTheEnd(started);
		reply = request("UploadSpreadsheet?" + WHO + "&overwrite=true", body.toByteArray(), "multipart/form-data; boundary=b0undary");
		assertTrue(reply, reply.contains("<Transaction>") && reply.contains("<errors/>"));
		// ... and run to its end too, so the sample supplier is left with no pending job
		TextMessage second = (TextMessage) precrawl.receive(60000);
		assertTrue(second != null);
		processToTheEnd(second.getText());
		mq.close();
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		String reply = request("SpmtAuthenticate?username=supplier&password=wrong&companyname=Acme%20Fasteners", null, null);
		assertTrue(reply, !reply.contains("<feedid>") && reply.contains("Authentication failed for user supplier"));
	}

	/** Hands a StartPreCrawling message on to the processor, as the pre-crawler does, and waits for the job's "Successful". */
	private static void processToTheEnd(String started) throws Exception {
		PipelineServices.send("MsgStartProcessor", started);
		String reply = "";
		for (int i = 0; i < 100 && !reply.contains("<string>Successful</string>"); i++) {
			Thread.sleep(300);
			reply = request("StatusHandler?" + WHO + "&view=uploaded", null, null);
		}
		assertTrue(reply, reply.contains("<string>Successful</string>"));
	}

	private static String request(String path, byte[] body, String contentType) throws IOException {
		return WebApps.ok(WebApps.call(base + path, body, contentType, null));
	}
}
