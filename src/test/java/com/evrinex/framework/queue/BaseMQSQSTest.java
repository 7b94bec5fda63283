package com.evrinex.framework.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.queue.GetQueueAttributes;
import com.evrinex.framework.util.PropertiesManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * SQS path of the queues: with com.evrinex.default.queue.impl=amazon.SQS a BaseMQ dispatcher gets a
 * message sent with Message.send() through the SQS API classes (queue created on the first send,
 * polled, deleted after processing). Starts its own ElasticMQ (`mvn exec:java@sqs`) on a free port.
 */
public class BaseMQSQSTest {

	@Test
	public void messageTravelsOverSqs() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process sqs = new ProcessBuilder("mvn", "-q", "-B", "exec:java@sqs", "-Drest-sqs.bind-port=" + port)
				.redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "sqs-test.log")).start();
		String oldImpl = PropertiesManager.getProperties().getProperty("com.evrinex.default.queue.impl");
		String oldUrl = AWSConstants.URL_SQS;
		BaseMQ mq = null;
		try {
			waitForPort(port, 120);
			AWSConstants.URL_SQS = "http://localhost:" + port + "/";

			final String topic = "aws-test-" + UUID.randomUUID();
			final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
			try (ServerSocket free = new ServerSocket(0)) {
				System.setProperty("port", Integer.toString(free.getLocalPort()));
			}
			mq = new BaseMQ() {
				@Override
				protected void initDispatcherMap() {
					// after the server's start-up has (re)loaded the property file
					PropertiesManager.getProperties().setProperty("com.evrinex.default.queue.impl", "amazon.SQS");
					QFactory.initalizedSender = false;
					registerDispatcher(topic, new IMessageDispatcher() {
						public boolean process(Message message) {
							return received.add(message.getTopic() + ":" + message.getMessage());
						}
					});
				}
			};
			mq.init();
			new Message(topic, "<job id=\"7\"/> & more").send();
			assertEquals(topic + ":<job id=\"7\"/> & more", received.poll(30, TimeUnit.SECONDS));
			// the stats are counted, and the message deleted, after the dispatcher returns
			String attributes = "", deleted = "<Name>ApproximateNumberOfMessagesNotVisible</Name><Value>0</Value>";
			for (int i = 0; i < 100 && (mq.messageStats.get(topic).success == 0 || !attributes.contains(deleted)); i++) {
				Thread.sleep(100);
				attributes = new GetQueueAttributes().getAttributes(com.evrinex.framework.queue.amazon.SQSListener.getQName(topic)).replaceAll("\\s", "");
			}
			assertEquals(1, mq.messageStats.get(topic).success);
			// processed messages are deleted from the queue
			assertTrue(attributes, attributes.contains(deleted));
		}
		finally {
			if (mq != null)
				mq.onShutdown();
			System.clearProperty("port");
			PropertiesManager.getProperties().setProperty("com.evrinex.default.queue.impl", oldImpl);
			QFactory.initalizedSender = false;
			AWSConstants.URL_SQS = oldUrl;
			sqs.destroy();
			sqs.waitFor(20, TimeUnit.SECONDS);
		}
	}

	private static void waitForPort(int port, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(500);
			}
		}
	}
}
