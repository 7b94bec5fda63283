/*
 * Starts the login web app in Jetty once for the class and drives its ajax handlers with form
 * posts. Replies are checked for the isSuccessful flag or for an error XmlResponse. One test
 * points the shared security-server property at a local JDK HttpServer to capture the request that
 * LoginAgent builds, and restores the property afterwards. Another registers a user, then shows
 * that password and account changes are refused until a signed token or login cookie names that
 * account. Each test derives user names from the clock, so runs do not collide.
 */
package com.evrinex.login.ajaxhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.security.SecureUser;
import com.evrinex.framework.security.SecureUserMarshaller;
import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.site.WebApps;
import com.evrinex.site.controller.PasswordChangeInfoHolder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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
		// The trailing slash lets each test append just a handler name such as Register.
		base = "http://localhost:" + WebApps.port(jetty) + "/ajax/login/ajaxhandlers/";
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Test
	public void registerLoginGetUser() throws Exception {
		// A fresh name per run lets the first Register succeed and the second fail only as a
		// duplicate.
		String name = "t" + System.currentTimeMillis();
		String email = name + "@example.org";
		// The encoded profile is <userProfile><firstName>Ann</firstName></userProfile>, checked
		// again in the GetUser reply.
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
		// The profile comes back escaped inside the user XML, hence firstName&gt;Ann.
		assertTrue(user, user.contains("<userName>" + name + "</userName>") && user.contains("firstName&gt;Ann"));
	}

	@Test
	public void baseHandlerPathIsNoHandler() throws Exception {
		// Swapping the path segment makes the URL /ajax/framework/ajax/AjaxHandler, and the reply
		// is expected to name that class.
		String reply = WebApps.ok(WebApps.get(base.replace("login/ajaxhandlers/", "framework/ajax/AjaxHandler")));
		assertTrue(reply, reply.contains("com.evrinex.framework.ajax.AjaxHandler"));
	}

	/** LoginAgent posts the password hash in the form body, not in the URL (which servers log). */
	@Test
	public void loginAgentPostsThePasswordInTheBody() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which is read back below for the property.
		HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		capture.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			// Reads the request body byte by byte until read() returns -1.
			for (int b; (b = in.read()) >= 0;) {
				body.write(b);
			}
			// The URI and the body are joined by a newline, the same form the final assertion
			// expects.
			seen.add(exchange.getRequestURI() + "\n" + body.toString("UTF-8"));
			// An empty LoginXmlResponse gives isValidUser parseable XML to read.
			byte[] reply = new LoginXmlResponse().toXML().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		capture.start();
		String server = PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server");
		PropertiesManager.getProperties().setProperty("com.evrinex.framework.security.server", "127.0.0.1:" + capture.getAddress().getPort());
		try {
			// The result is ignored; only the request captured above is checked.
			LoginAgent.isValidUser("ann", "pw1");
		} finally {
			PropertiesManager.getProperties().setProperty("com.evrinex.framework.security.server", server);
			capture.stop(0);
		}
		// The user name travels in the query string, while the body carries only password= and the
		// MD5 encoding of pw1.
		assertEquals("/ajax/login/ajaxhandlers/LoginByUsername?userName=ann\npassword="
				+ EncodingUtil.encode("pw1", EncodingUtil.ALGO.MD5), seen.get(0));
	}

	/** A password or account change acts only on the account that the change-password mail's token or the login cookie names. */
	@Test
	public void updatesOnlyTheProvenAccount() throws Exception {
		String name = "u" + System.currentTimeMillis();
		String email = name + "@example.org";
		WebApps.post(base + "Register", "userName=" + name + "&password=pw1&email=" + email
				+ "&xmlProfile=%3CuserProfile%2F%3E&securityQuestion=pet&securityAnswer=rex");
		String user = WebApps.post(base + "GetUser", "email=" + email);
		// Six is the length of "<uuid>", so the substring is the uuid value alone.
		String uuid = user.substring(user.indexOf("<uuid>") + 6, user.indexOf("</uuid>"));

		// With no token the handler answers with an error and the password stays pw1.
		String update = WebApps.post(base + "UpdatePasswordByEmail", "email=" + email + "&password=pw2");
		assertTrue(update, XmlResponse.fromXml(WebApps.ok(update)).isError());
		PasswordChangeInfoHolder infoHolder = new PasswordChangeInfoHolder();
		infoHolder.emailAddress = email;
		// The token names the account by its e-mail and is URL-encoded so that characters special
		// in a form body survive.
		update = WebApps.post(base + "UpdatePasswordByEmail", "email=" + email + "&password=pw2&token="
				+ URLEncoder.encode(SecureObjectTokenFactory.getInstance().transformObject(infoHolder), "UTF-8"));
		assertTrue(update, !XmlResponse.fromXml(WebApps.ok(update)).isError());
		assertTrue(WebApps.post(base + "LoginByEmail", "email=" + email + "&password=pw2").contains("<isSuccessful>true</isSuccessful>"));

		// Without a login cookie, a uuid in the body is not enough to update or delete the
		// account.
		String updated = WebApps.post(base + "UpdateUser", "uuid=" + uuid + "&password=pw3");
		assertTrue(updated, updated.contains("<isSuccessful>false</isSuccessful>"));
		String deleted = WebApps.post(base + "DeleteUser", "uuid=" + uuid);
		assertTrue(deleted, deleted.contains("<isSuccessful>false</isSuccessful>"));
		SecureUser secureUser = new SecureUser();
		secureUser.uuid = uuid;
		// The loopback address matches where this test's requests come from.
		secureUser.ipAddress = "127.0.0.1";
		String cookie = "loginCookie=" + SecureObjectTokenFactory.getInstance().transformObject(secureUser, new SecureUserMarshaller());
		// Only the cookie names the account here; the body carries just the new password.
		updated = WebApps.call(base + "UpdateUser", "password=pw3".getBytes("UTF-8"), "application/x-www-form-urlencoded", cookie);
		assertTrue(updated, updated.contains("<isSuccessful>true</isSuccessful>"));
	}
}
