/*
 * Receives messages from an ActiveMQ queue or topic and passes each one, with the dispatcher, to
 * the BaseMQ given to createInstance. All instances share one static connection, opened by the
 * first createInstance; each instance adds its own session and consumer, and the broker then calls
 * onMessage on it. shutdown stops and closes that shared connection, so it ends delivery for every
 * instance, and the next createInstance opens a new one.
 */
package com.evrinex.framework.queue.activemq;

import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.framework.queue.IBroadcast;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.IQListener;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class ActiveMQListener implements MessageListener, ExceptionListener,
		IQListener
{

	private static String user = org.apache.activemq.ActiveMQConnection.DEFAULT_USER;
	private static String password = org.apache.activemq.ActiveMQConnection.DEFAULT_PASSWORD;
	private static String url = "tcp://"
			+ PropertiesManager.getProperties().getProperty(
					"com.evrinex.sitemq.host")
			+ ":"
			+ PropertiesManager.getProperties().getIntProperty(
					"com.evrinex.sitemq.port", 61616);

	/**
	 * Static, so it is shared by all listeners in the JVM; a null value means the next
	 * createInstance opens one.
	 */
	private static Connection connection;
	private javax.jms.Session session;
	private Destination destination;
	/**
	 * Left false and paired with automatic acknowledgement, so the session acknowledges each
	 * message without help from the processing callbacks.
	 */
	private boolean transacted;
	private boolean durable;
	private int ackMode = Session.AUTO_ACKNOWLEDGE;
	private BaseMQ mq;
	String topic;
	IMessageDispatcher dispatcher;

	public void shutdown()
	{
		if (connection != null)
		{
			try
			{
				Logger.getLogger(ActiveMQListener.class).info(
					"#####Closing MQ connection : " + url);
				connection.stop();
				connection.close();
				connection = null;
				Logger.getLogger(ActiveMQListener.class).info(
						"MQ connection closed successfuly");
			} catch (JMSException e)
			{
				Logger.getLogger(ActiveMQListener.class).error(
						"Error closing MQ connection : " + url, e);
			}
		}
	}

	public void createInstance(BaseMQ mq, String topic, IMessageDispatcher dispatcher)
	{
		this.mq = mq;
		this.topic = topic;
		this.dispatcher = dispatcher;
		
		try
		{
			if (connection == null)
			{
				ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
						user, password, url);
				connection = connectionFactory.createConnection();
				connection.setExceptionListener(this);
				connection.start();
				Logger.getLogger(ActiveMQListener.class).info("Creating MQ connection : " + url);
			}
			session = connection.createSession(transacted, ackMode);
			// A dispatcher that implements IBroadcast gets a topic, so every subscriber receives
			// each message; any other dispatcher gets a queue, where each message goes to one
			// consumer.
			if(this.dispatcher instanceof IBroadcast)
				destination = session.createTopic(this.topic);
			else
				destination = session.createQueue(this.topic);
			MessageConsumer consumer = null;
			consumer = session.createConsumer(destination);
			consumer.setMessageListener(this);
		} catch (Exception e)
		{
			// Failure is logged as an error, and this instance is left without a consumer.
			Logger.getLogger(ActiveMQListener.class).error("Failed to create MQ connection to " + url, e);
		}
	}

	public void postMessagePocessing(Message message)
	{
		
	}

	public void onErrorProcessing(Message message)
	{
		
	}
	public void onMessage(javax.jms.Message msg)
	{
		try
		{
			try
			{
				// The JMS message ID becomes the Message ID; a JMSException raised here is logged,
				// not rethrown.
				Message message = new Message(topic,msg);
				message.setID(msg.getJMSMessageID());
				mq.onMessage(message, dispatcher);
			} catch (javax.jms.JMSException e)
			{
				Logger.getLogger(ActiveMQListener.class).error(
						"Failed to process the message " + msg.toString(), e);
			}
		} finally
		{
		}
	}

	public synchronized void onException(JMSException ex)
	{
		System.out.println("JMS Exception occured.  Shutting down client.");
	}
	
	public static void main(String[] argv)
	{
	}

}
