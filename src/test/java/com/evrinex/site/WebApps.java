package com.evrinex.site;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test support: runs one of the shipped web apps (webapps/NAME, with its web.xml and JSP views) in
 * Jetty at the root context on a free port, and makes plain HTTP calls to it.
 */
public final class WebApps {

	private WebApps() {
	}

	static {
		// Jetty's own log (the slf4j on the class path is too old for Jetty's slf4j binding)
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
	}

	public static Server start(String name) throws Exception {
		Server server = new Server(0);
		// JSP support (apache-jsp's initializer is found by the annotation configuration)
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext app = new WebAppContext("webapps/" + name, "/");
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		server.setHandler(app);
		server.start();
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** GET (body null) or POST of a form or XML body; returns "status\nlocation\nbody". */
	public static String call(String url, String body, String contentType) throws IOException {
		return call(url, body == null ? null : body.getBytes("UTF-8"), contentType, null);
	}

	/** GET (body null) or POST of the bytes given, with the cookie unless null; returns "status\nlocation\nbody". */
	public static String call(String url, byte[] body, String contentType, String cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		int status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
		}
		return status + "\n" + c.getHeaderField("Location") + "\n" + bytes.toString("UTF-8");
	}

	/** The body of a call's reply, which must have the status 200. */
	public static String ok(String reply) {
		String[] parts = reply.split("\n", 3);
		assertEquals(reply, "200", parts[0]);
		return parts[2];
	}

	public static String get(String url) throws IOException {
		return call(url, null, null);
	}

	public static String post(String url, String form) throws IOException {
		return call(url, form, "application/x-www-form-urlencoded");
	}
}
