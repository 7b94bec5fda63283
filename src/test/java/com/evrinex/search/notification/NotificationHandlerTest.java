/*
 * Tests the notification service end to end with a fake SMTP server. The test opens a bare SMTP
 * responder on a free port and points the NotificationHandler at it. It then sends a
 * NotificationMessage wrapping an SMTPMessage on queue notify. receive serves one connection and
 * returns every client line, so the test can find the recipient and body.
 */
package com.evrinex.search.notification;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrinex.framework.pipeline.message.NotificationMessage;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.PipelineServices;
import com.evrinex.search.notification.message.SMTPMessage;
import com.evrinex.search.notification.notifier.SMTPNotifier;

/**
 * A notification put on queue notify is mailed by the NotificationHandler service through SMTP;
 * here the SMTP server is a minimal listener of the test on a free port (the shipped config points at the
 * GreenMail sink).
 */
public class NotificationHandlerTest {

	private PipelineServices services;
	private ServerSocket smtp;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system pick a free port; it is opened first so the service can be told
		// it.
		smtp = new ServerSocket(0);
		services = new PipelineServices("com.evrinex.search.notification.smtp.port=" + smtp.getLocalPort());
		services.start(NotificationHandler.class.getName(), PipelineServices.freePort());
	}

	@After
	public void stopService() throws Exception {
		services.stop();
		smtp.close();
	}

	@Test
	public void notifyMessageIsMailed() throws Exception {
		SMTPMessage mail = new SMTPMessage();
		mail.addRecipient("operator@evrinex.local");
		String subject = "Shard processed " + System.nanoTime();
		mail.setSubject(subject);
		mail.setMessage("3 entries split");
		PipelineServices.send("notify", XStream.toXML(new NotificationMessage(SMTPNotifier.class.getName(), mail.toXML())));

		// accept then throws SocketTimeoutException after 30 s instead of waiting forever.
		smtp.setSoTimeout(30000);
		String text = "";
		// other services share the queue: read mails until this test's one arrives
		while (!text.contains(subject)) {
			// Each call handles one whole connection, that is one mail.
			text = receive();
		}
		assertTrue(text, text.contains("RCPT TO:<operator@evrinex.local>"));
		assertTrue(text, text.contains("3 entries split"));
	}

	private String receive() throws Exception {
		StringBuilder received = new StringBuilder();
		try (Socket s = smtp.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			OutputStream out = s.getOutputStream();
			// The server speaks first in SMTP; the client waits for this greeting.
			out.write("220 test\r\n".getBytes());
			boolean data = false;
			for (String line; (line = in.readLine()) != null; ) {
				received.append(line).append('\n');
				// Message lines are recorded but not answered until the lone dot that ends DATA.
				if (data) {
					if (line.equals(".")) {
						data = false;
						out.write("250 ok\r\n".getBytes());
					}
				} else if (line.toUpperCase().startsWith("DATA")) {
					data = true;
					out.write("354 go\r\n".getBytes());
				} else if (line.toUpperCase().startsWith("QUIT")) {
					out.write("221 bye\r\n".getBytes());
					break;
				} else {
					// Any other command gets 250, which covers the sender and recipient commands.
					out.write("250 ok\r\n".getBytes());
				}
			}
		}
		return received.toString();
	}
}
