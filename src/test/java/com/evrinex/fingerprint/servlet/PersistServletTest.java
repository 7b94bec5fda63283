/*
 * Posts a one-entry feed to the fingerprint app three times under one random entry id and compares
 * the part ids parsed from the replies. Each persist call checks for a successful reply before its
 * id is read.
 */
package com.evrinex.fingerprint.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.site.WebApps;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fingerprint web app (webapps/fingerprint) persists an entry posted to /generate on
 * MariaDB (conf/schema.sql, -Ddb.user/-Ddb.pass, default evrinex/evrinex). The same content again
 * keeps its version; changed content gets the same guid and the next tag.
 */
public class PersistServletTest {

	private static Server jetty;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// A value given with -Ddb.user or -Ddb.pass wins; the default is set only when none was
		// given.
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
		jetty = WebApps.start("fingerprint");
		url = "http://localhost:" + WebApps.port(jetty) + "/generate";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Test
	public void versionsChangedEntry() throws Exception {
		// A random id keeps rows left by earlier runs from changing the version numbers.
		String entryId = "urn:test:" + UUID.randomUUID();
		String first = persist(entryId, "Hex bolt M9");
		String again = persist(entryId, "Hex bolt M9");
		String changed = persist(entryId, "Hex bolt M9 zinc plated");

		String[] v1 = partId(first), v1again = partId(again), v2 = partId(changed);
		// The first stored version of a new entry gets the tag A000000001.
		assertEquals("A000000001", v1[1]);
		assertEquals(v1[0] + ":" + v1[1], v1again[0] + ":" + v1again[1]);
		// Changed content keeps the guid and moves only the tag on.
		assertEquals(v1[0], v2[0]);
		assertEquals("A000000002", v2[1]);
	}

	private static String persist(String entryId, String title) throws Exception {
		String xml = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:pa=\"urn:schemas-autodesk-com:partatom\">"
				+ "<id>manuf:fingerprint-test</id><title>Test parts</title><entry><id>" + entryId + "</id><title>"
				+ title + "</title><summary>Steel bolt</summary>"
				+ "<link rel=\"alternate\" href=\"http://localhost/p/1\" type=\"text/html\"/>"
				+ "<pa:part type=\"product\"><pa:title>" + title + "</pa:title></pa:part></entry></feed>";
		String reply = WebApps.call(url, xml, "text/xml");
		// The reply text must begin with the status 200, and its body must report SUCCESS.
		assertTrue(reply, reply.startsWith("200") && reply.contains("<status>SUCCESS</status>"));
		return reply;
	}

	/** guid and tag of the part in the reply (id = guid:tag). */
	private static String[] partId(String reply) {
		// Matches the first part id attribute of the form guid:tag. The guid holds no quote or
		// colon, and the tag is A followed by digits, so part id="abc:A000000002" gives ["abc",
		// "A000000002"].
		Matcher m = Pattern.compile("part id=\"([^\":]+):(A\\d+)\"").matcher(reply);
		assertTrue(reply, m.find());
		return new String[] { m.group(1), m.group(2) };
	}
}
