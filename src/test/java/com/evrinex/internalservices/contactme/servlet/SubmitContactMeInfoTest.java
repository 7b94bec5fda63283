/*
 * Starts an in-process SMTP sink and the contact-me web app in Jetty, then points the shared site
 * properties for internal mail at the sink. Each test posts form fields to /submitContactMe and
 * checks the mail the sink received. The first test also finds the stored row in MariaDB by the IP
 * address it posted. A static configuration method stores the Acme manufacturer's e-mail address
 * in the dynamic properties. The second test relies on that address, since its form gives no
 * mfg_email.
 */
package com.evrinex.internalservices.contactme.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.util.DynamicPropertiesManager;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.site.WebApps;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A contact-me form posted to the contact-me web app (webapps/contactme) is mailed to the
 * manufacturer through an SMTP sink started here, and stored as a ContactMeInfoHolder row in
 * MariaDB (conf/schema.sql, -Ddb.user/-Ddb.pass, default evrinex/evrinex).
 */
public class SubmitContactMeInfoTest {

	private static Server jetty;
	private static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		// The default is used only when no -Ddb.user was given, so a command-line value wins.
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
		// The mail settings below take the port from the started sink, not from this setup.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		jetty = WebApps.start("contactme");
		// These values are set after the web app starts, so the servlet must read them at send
		// time for the posts below to reach the sink.
		PropertiesManager.getProperties().setProperty("com.evrinex.site.sendmail.internal.server", "127.0.0.1");
		PropertiesManager.getProperties().setProperty("com.evrinex.site.sendmail.internal.port",
				String.valueOf(smtp.getSmtp().getPort()));
	}

	@BeforeClass
	public static void configureAcme() {
		// Acme's contact-me settings (seek/common/util/ContactMeUtil), as the dynamic property file holds them
		Properties settings = new Properties();
		// The second test posts mfg_name=Acme with no mfg_email and expects mail at this address,
		// so its outcome rests on this key.
		settings.setProperty("com.evrinex.internalservices.contactme.manuf.acme.email", "sales@acme.example");
		DynamicPropertiesManager.getProperties();
		DynamicPropertiesManager.getInstance().setBaseProperties(
				PropertiesManager.getProperties().getProperty("com.evrinex.dynamic.property.file"), settings);
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		smtp.stop();
	}

	@Test
	public void mailsLeadAndStoresRow() throws Exception {
		String ip = "10.9." + (System.nanoTime() % 250) + "." + (System.currentTimeMillis() % 250);
		// The email fields are URL-encoded, with %40 standing for @. The c_time value comes back
		// as the row's contactTime.
		String reply = WebApps.post("http://localhost:" + WebApps.port(jetty) + "/submitContactMe",
				"first_name=Ann&last_name=Lee&email=ann%40example.org&mfg_name=Acme&mfg_email=sales%40acme.example"
						+ "&c_ip=" + ip + "&c_time=1700000000000");
		assertTrue(reply, reply.startsWith("200") && reply.contains("SUCCESS"));

		MimeMessage[] mails = smtp.getReceivedMessages();
		// The other test purges every mailbox in its finally block, so exactly one mail is
		// expected here whichever test runs first.
		assertEquals(1, mails.length);
		assertEquals("sales@acme.example", mails[0].getAllRecipients()[0].toString());
		assertEquals("New lead from Ann Lee", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("FIRST_NAME:"));

		Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/evrinex", System.getProperty("db.user"),
				System.getProperty("db.pass"));
		try {
			PreparedStatement q = db.prepareStatement("select contactMeXml, contactTime from ContactMeInfoHolder where ipAddress = ?");
			q.setString(1, ip);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			// The row stores the form as XML, so the first name shows up as a string element.
			assertTrue(rs.getString(1), rs.getString(1).contains("<string>Ann</string>"));
			assertEquals(1700000000000L, rs.getTimestamp(2).getTime());
		} finally {
			db.close();
		}
	}

	@Test
	public void mailsLeadToTheAddressOfTheManufacturersSettings() throws Exception {
		// Mail left by the other test is counted first, so mails[before] is the one this post
		// produced.
		int before = smtp.getReceivedMessages().length;
		try {
			String reply = WebApps.post("http://localhost:" + WebApps.port(jetty) + "/submitContactMe",
					"first_name=Bo&last_name=Ng&mfg_name=Acme&c_ip=10.8.0.1&c_time=1700000000000");
			assertTrue(reply, reply.startsWith("200") && reply.contains("SUCCESS"));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(before + 1, mails.length);
			assertEquals("sales@acme.example", mails[before].getAllRecipients()[0].toString());
		} finally {
			// Purging keeps the exact count in the first test true if it runs after this one.
			smtp.purgeEmailFromAllMailboxes();
		}
	}
}
