package com.evrinex.framework.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.threads.Done;
import com.evrinex.framework.xstream.XStream;

import java.net.ServerSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A queue host registers its dispatchers in initDispatcherMap, as the services do, and
 * messages sent with Message.send() reach them through the ActiveMQ broker at localhost:61616
 * (started by `mvn activemq:run`). The queue message carries an XStream-written project object, read
 * back by the dispatcher through the framework XStream as the extractor dispatchers do.
 */
public class BaseMQMessageTest {

	/** A message whose class is IBroadcast, so send() publishes it on a topic. */
	static class BroadcastMessage extends Message implements IBroadcast {
		BroadcastMessage(String topic, String msg) {
			super(topic, msg);
		}
	}

	@Test
	public void sendReachesQueueAndBroadcastDispatchers() throws Exception {
		final String queueTopic = "rt-test-queue-" + UUID.randomUUID();
		final String broadcastTopic = "rt-test-broadcast-" + UUID.randomUUID();
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("port", Integer.toString(free.getLocalPort()));
		}
		BaseMQ mq = new BaseMQ() {
			@Override
			protected void initDispatcherMap() {
				registerDispatcher(queueTopic, new IMessageDispatcher() {
					public boolean process(Message message) {
						KeyValueMessage kv = (KeyValueMessage) XStream.fromXML(message.getMessage());
						return received.add("queue:" + message.getTopic() + ":" + kv.getKey() + "=" + kv.getValue());
					}
				});
				registerDispatcher(broadcastTopic, new IBroadcastDispatcher() {
					public boolean process(Message message) {
						return received.add("broadcast:" + message.getTopic() + ":" + message.getMessage());
					}
				});
			}
		};
		mq.init();
		try {
			new Message(queueTopic, XStream.toXML(new KeyValueMessage("file", "a.dwf"))).send();
			assertEquals("queue:" + queueTopic + ":file=a.dwf", received.poll(20, TimeUnit.SECONDS));
			new BroadcastMessage(broadcastTopic, "to every subscriber").send();
			assertEquals("broadcast:" + broadcastTopic + ":to every subscriber", received.poll(20, TimeUnit.SECONDS));
			// the stats are counted after the dispatcher returns
			for (int i = 0; i < 100 && mq.messageStats.get(broadcastTopic).success == 0; i++) {
				Thread.sleep(100);
			}
			assertTrue(mq.messageStats.get(queueTopic).success == 1 && mq.messageStats.get(broadcastTopic).success == 1);
		}
		finally {
			mq.onShutdown();
			System.clearProperty("port");
		}
	}

	/** Every thread waiting on a pool's Done returns when the last worker ends. */
	@Test
	public void everyWaiterSeesTheLastWorkerEnd() throws Exception {
		final Done done = new Done();
		done.workerBegin();
		Thread[] waiters = { new Thread(done::waitDone), new Thread(done::waitDone) };
		for (Thread t : waiters) {
			t.setDaemon(true);
			t.start();
			while (t.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
		}
		done.workerEnd();
		for (Thread t : waiters) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}
}
