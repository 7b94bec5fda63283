/*
 * Sends text messages to ActiveMQ queues (send) or topics (broadcast) through one static
 * connection, session and producer shared by every instance. openConnection builds these and
 * empties the destination cache, and getDestination creates each queue or topic once per session
 * and caches it by name. Sending holds the class lock, and on failure reestablishConnection
 * decides whether to reopen before the next of three attempts. Nothing opens the connection up
 * front: the first send fails with a NullPointerException on the missing cache, which triggers
 * openConnection and a retry.
 */
package com.evrinex.framework.queue.activemq;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.queue.IQSender;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;

import java.util.HashMap;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class ActiveMQSender implements IQSender
{

	static Logger logger = Logger.getLogger(ActiveMQSender.class);
	private static String user;
	private static String password;
	private static String url;

	static
	{
		// Runs before the broker host and port are read from properties.
		Initializer.init();
		user = org.apache.activemq.ActiveMQConnection.DEFAULT_USER;
		password = org.apache.activemq.ActiveMQConnection.DEFAULT_PASSWORD;
		url = "tcp://"
				+ PropertiesManager.getProperties().getProperty(
						"com.evrinex.sitemq.host")
				+ ":"
				+ PropertiesManager.getProperties().getIntProperty(
						"com.evrinex.sitemq.port", 61616);
	}

	static Connection connection;

	static MessageProducer producer;
	static Session session;

	private static boolean transacted;
	private static boolean persistent;
	static HashMap<String, Destination> destinationMap;

	static synchronized void openConnection() throws JMSException
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			} catch (Exception ignore)
			{
			}
		}
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				user, password, url);
		connection = connectionFactory.createConnection();
		connection.start();
		Logger.getLogger(ActiveMQSender.class).info("Connection to MQ: " + url);

		session = connection.createSession(transacted,
				Session.AUTO_ACKNOWLEDGE);
		Logger.getLogger(ActiveMQSender.class).info("Creating mq session..");

		// A producer with no fixed destination, so each send names its queue or topic; messages
		// are not persisted.
		producer = session.createProducer(null);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		Logger.getLogger(ActiveMQSender.class).info("Creating mq producer..");
		// Replaced on each open so cached destinations always come from the current session.
		destinationMap = new HashMap<String, Destination>();
	}

	static boolean reestablishConnection(Exception e)
	{
		try
		{
			// Reopens only for a NullPointerException or a message containing "closed"; otherwise
			// it returns true without reopening, so the caller simply retries. A failed reopen, or
			// an exception whose message is null, makes it return false.
			if (e instanceof NullPointerException
					|| e.getMessage().indexOf("closed") != -1)
			{
				logger
						.info("Connection lost or no connection..re-establishing :"
								+ url);
				openConnection();
			}
			return true;
		} catch (Exception ee)
		{
			logger.error("Failed to open MQ connection :" + url, e);
			return false;
		}
	}

	static Destination getDestination(final String topic, boolean broadcast)
			throws JMSException
	{
		// The prefix keeps a queue and a topic of the same name apart, e.g. "orders" maps to
		// "queue:orders" or "topic:orders".
		final String key = (broadcast ? "topic:" : "queue:") + topic;
		Destination destination = destinationMap.get(key);
		if (destination == null)
		{
			synchronized (ActiveMQSender.class)
			{
				destination = destinationMap.get(key);
				if (destination == null)
				{
					if (broadcast)
					{
						destination = session.createTopic(topic);
						Logger.getLogger(ActiveMQSender.class).info(
								"Creating topic: " + topic);
					} else
					{
						destination = session.createQueue(topic);
						Logger.getLogger(ActiveMQSender.class).info(
								"Creating Queue: " + topic);
					}
					destinationMap.put(key, destination);
				}
			}
		}
		return destination;
	}

	public void send(Message msg) throws JMSException
	{
		// Up to three attempts; if all fail, a JMSException is thrown.
		for (int i = 0; i < 3; ++i)
		{
			try
			{
				synchronized (ActiveMQSender.class)
				{
					// The lock lets only one thread at a time use the shared session and producer,
					// which openConnection may replace.
					Destination destination = getDestination(msg.getTopic(), false);
					producer.send(destination, session.createTextMessage(msg
							.getMessage()));
				}
				return;
			} catch (Exception e)
			{
				if (!reestablishConnection(e))
					throw new JMSException(e.getMessage());
			}
		}
		throw new JMSException("Failed to send message to MQ: " + msg.getTopic());
	}

	public void broadcast(Message msg) throws JMSException
	{
		for (int i = 0; i < 3; ++i)
		{
			try
			{
				synchronized (ActiveMQSender.class)
				{
					Destination destination = getDestination(msg.getTopic(), true);
					producer.send(destination, session.createTextMessage(msg
							.getMessage()));
				}
				return;
			} catch (Exception e)
			{
				if (!reestablishConnection(e))
					throw new JMSException(e.getMessage());
			}
		}
		throw new JMSException("Failed to broadcast message to MQ: " + msg.getTopic());
	}
}
