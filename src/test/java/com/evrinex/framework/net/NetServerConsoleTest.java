/*
 * Each test starts a fresh console JVM on a free port, connects over TCP with retries, and reads
 * the raw byte stream up to an expected ending. Together the tests cover the prompt mode, the
 * length-prefixed reply after Prompt-off, the reply form after No-Keep-Alive, and the local-only
 * Shutdown. The process is destroyed after every test.
 */
package com.evrinex.framework.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the admin console as its README command does (a JVM on NetServer.main with the
 * shipped conf folder and a free -Dport) and talks to it over TCP.
 */
public class NetServerConsoleTest {

	private Process server;
	private int port;

	@Before
	public void startServer() throws Exception {
		// Opening and closing a server socket on port 0 yields a port number to hand to the child
		// through -Dport.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "-DrootDir=conf", "-DpropertyFile=app.properties",
				"-Denv=local", "-Dport=" + port, "-Dcomponent=TestConsole", NetServer.class.getName())
				.redirectErrorStream(true).redirectOutput(File.createTempFile("netserver", ".log")).start();
	}

	@After
	public void stopServer() {
		server.destroy();
	}

	@Test
	public void answersPingAndVersion() throws Exception {
		try (Socket socket = connect()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			// The prompt ends with the component name passed as -Dcomponent.
			assertTrue(readUntil(in, ">").endsWith("TestConsole>"));
			out.write("Version\r\n".getBytes());
			String sep = System.getProperty("line.separator");
			// Version answers with its text, a line separator and the prompt again. The separator
			// is read in this JVM, which runs on the same machine as the child.
			assertEquals("main-1.0" + sep + "TestConsole>", readUntil(in, "TestConsole>"));

			out.write("Prompt-off\r\n".getBytes());
			// Prompt-off is acknowledged with the end-of-record marker instead of a prompt. That
			// marker is consumed here so the next read starts at Ping's reply.
			readUntil(in, "<eor/>" + sep);
			out.write("Ping\r\n".getBytes());
			// With the prompt off, Ping's reply is a 4-byte big-endian length followed by that
			// many UTF-8 bytes.
			byte[] ping = new byte[in.readInt()];
			in.readFully(ping);
			String pingXml = new String(ping, "UTF-8");
			assertTrue(pingXml, pingXml.startsWith("<PingResponse>") && pingXml.contains("Command Successful"));
		}
	}

	@Test
	public void noKeepAliveSendsLastReply() throws Exception {
		try (Socket socket = connect()) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			readUntil(in, "TestConsole>");
			out.write("No-Keep-Alive\r\n".getBytes());
			readUntil(in, "<eor/>" + System.getProperty("line.separator"));
			out.write("Version\r\n".getBytes());
			// After No-Keep-Alive the version text is closed by the marker, with no separator or
			// prompt in between.
			assertEquals("main-1.0<eor/>", readUntil(in, "<eor/>"));
		}
	}

	@Test
	public void shutdownOnlyFromThisMachine() throws Exception {
		InetAddress outside = null;
		// Keeps the last non-loopback IPv4 address found on any interface, so a second client can
		// reach the server from an address other than loopback.
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(n.getInetAddresses())) {
				if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
					outside = a;
				}
			}
		}
		// Without such an address the test is skipped, not failed.
		Assume.assumeNotNull(outside);
		try (Socket local = connect(); Socket other = new Socket(outside, port)) {
			DataInputStream in = new DataInputStream(other.getInputStream());
			readUntil(in, "TestConsole>");
			other.getOutputStream().write("Shutdown\r\n".getBytes());
			// Shutdown from the outside address is refused with the failure message, and the
			// process stays up.
			assertTrue(readUntil(in, "TestConsole>").contains(NetServer.STANDARD_FAILURE_MESSAGE));
			assertTrue(server.isAlive());

			readUntil(new DataInputStream(local.getInputStream()), "TestConsole>");
			local.getOutputStream().write("Shutdown\r\n".getBytes());
			assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		}
	}

	private Socket connect() throws Exception {
		// Retries every 100 ms while the child starts. It gives up after 302 attempts, or as soon
		// as the process has exited, and rethrows the last connect error.
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			}
			catch (IOException e) {
				if (i > 300 || !server.isAlive()) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Reads one byte at a time until the decoded text ends with the given ending, so nothing after
	 * it is consumed. A stream that ends first throws an error carrying the text read so far.
	 */
	private static String readUntil(DataInputStream in, String end) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		while (!text.toString("UTF-8").endsWith(end)) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("connection closed after: " + text);
			}
			text.write(b);
		}
		return text.toString("UTF-8");
	}
}
