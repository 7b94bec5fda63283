package com.evrinex.login.ajaxhandlers;

import static org.junit.Assert.assertTrue;

import com.evrinex.site.WebApps;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login service (webapps/login, /ajax/login/ajaxhandlers/*) registers a user in the
 * User table of MariaDB (conf/schema.sql, -Ddb.user/-Ddb.pass, default evrinex/evrinex), logs in
 * with the right and a wrong password, and loads the user by e-mail.
 */
public class LoginServiceTest {

	private static Server jetty;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
		jetty = WebApps.start("login");
		base = "http://localhost:" + WebApps.port(jetty) + "/ajax/login/ajaxhandlers/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Test
	public void registerLoginGetUser() throws Exception {
		String name = "t" + System.currentTimeMillis();
		String email = name + "@example.org";
		String registered = WebApps.post(base + "Register", "userName=" + name + "&password=pw1&email=" + email
				+ "&xmlProfile=%3CuserProfile%3E%3CfirstName%3EAnn%3C%2FfirstName%3E%3C%2FuserProfile%3E"
				+ "&securityQuestion=pet&securityAnswer=rex");
		assertTrue(registered, registered.contains("<isSuccessful>true</isSuccessful>"));

		String again = WebApps.post(base + "Register", "userName=" + name + "&password=pw1&email=" + email
				+ "&xmlProfile=%3CuserProfile%2F%3E&securityQuestion=pet&securityAnswer=rex");
		assertTrue(again, again.contains("<isSuccessful>false</isSuccessful>"));

		String login = WebApps.post(base + "LoginByEmail", "email=" + email + "&password=pw1");
		assertTrue(login, login.contains("<isSuccessful>true</isSuccessful>") && login.contains("<userName>" + name));
		String wrong = WebApps.post(base + "LoginByEmail", "email=" + email + "&password=pw2");
		assertTrue(wrong, wrong.contains("<isSuccessful>false</isSuccessful>"));

		String user = WebApps.post(base + "GetUser", "email=" + email);
		assertTrue(user, user.contains("<userName>" + name + "</userName>") && user.contains("firstName&gt;Ann"));
	}
}
