/*
 * Starts ImageConvertorMain in a child JVM on port 2421 and waits until that port accepts
 * connections. It then deploys webapps/csadmin in an embedded Jetty on an OS-chosen port and
 * checks the XML returned by two ajax fetchers. The static fields link the phases: start sets the
 * process, server and port, the test reads the port, and stop tears both down. This class starts
 * nothing on port 2422, so cad1 has nothing to find.
 */
package com.evrinex.csadmin.controller;

import static org.junit.Assert.assertTrue;

import com.evrinex.cv.convertor.image.ImageConvertorMain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The environment monitor web app (webapps/csadmin in Jetty) with the sample environment
 * conf/environments (ec2.local): a running service console (image1, port 2421) is reported UP, a stopped one
 * (cad1, port 2422, nothing listening) DOWN, both through the app's ajax fetchers.
 */
public class MonitorWebAppTest {

	private static Process image;
	private static Server jetty;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		image = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), "-DrootDir=conf", "-DpropertyFile=app.properties", "-Denv=local",
				"-Dport=2421", ImageConvertorMain.class.getName()).redirectErrorStream(true)
				.redirectOutput(File.createTempFile("image", ".log")).start();
		// Connects every 100 ms until the child answers; after about 600 failed tries, roughly a
		// minute, the last IOException is rethrown and setup fails.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", 2421)) {
				break;
			}
			catch (IOException e) {
				if (i > 600) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Jetty logs to stderr: the slf4j on the class path is older than Jetty's binding expects
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		jetty = new Server(0);
		jetty.setHandler(new WebAppContext("webapps/csadmin", "/"));
		jetty.start();
		// Server(0) lets the OS pick the port, so the real one is read back from the first
		// connector after start.
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		// destroy then waitFor, so stop returns only once the child has exited and port 2421 is
		// free again.
		image.destroy();
		image.waitFor();
		jetty.stop();
	}

	@Test
	public void reportsRunningServiceUpAndStoppedOneDown() throws Exception {
		String ajax = "http://localhost:" + port + "/ajax/csadmin/ajaxhandlers/";
		String envs = get(ajax + "EnvironmentsInfoFetcher?ENV_NAME=ec2.local");
		assertTrue(envs, envs.contains("<componentName>image1</componentName>") && envs.contains("<componentName>cad1</componentName>"));
		String up = get(ajax + "ComponentStatusInfoFetcher?ENV_NAME=ec2.local&COMP_NAME=image1");
		assertTrue(up, up.contains("<runningState>UP</runningState>"));
		String down = get(ajax + "ComponentStatusInfoFetcher?ENV_NAME=ec2.local&COMP_NAME=cad1");
		assertTrue(down, down.contains("<runningState>DOWN</runningState>"));
	}

	private static String get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// getInputStream throws IOException for an error status, so a failing fetcher fails the
		// test instead of returning an error page.
		try (InputStream in = c.getInputStream()) {
			return org.apache.commons.io.IOUtils.toString(in, "UTF-8");
		}
	}
}
