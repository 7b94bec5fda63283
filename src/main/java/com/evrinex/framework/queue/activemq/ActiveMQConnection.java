/*
 * Holds one lazily opened JMS connection to the ActiveMQ broker whose host and port come from
 * properties, with port 61616 when none is set. getConnection opens it on first use under a lock,
 * and closeConnection clears it so the next getConnection opens a fresh one. The instance
 * registers itself as the connection's exception listener, which only logs.
 */
package com.evrinex.framework.queue.activemq;

import com.evrinex.framework.util.PropertiesManager;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class ActiveMQConnection implements ExceptionListener
{
	static Logger logger = Logger.getLogger(ActiveMQConnection.class);
	private String user = org.apache.activemq.ActiveMQConnection.DEFAULT_USER;
	private String password = org.apache.activemq.ActiveMQConnection.DEFAULT_PASSWORD;
	private String url = "tcp://"
			+ PropertiesManager.getProperties().getProperty(
					"com.evrinex.sitemq.host")
			+ ":"
			+ PropertiesManager.getProperties().getIntProperty(
					"com.evrinex.sitemq.port", 61616);

	/**
	 * Volatile so the unlocked null check in getConnection sees a connection published by another
	 * thread.
	 */
	volatile Connection connection;

	public void openConnection()
	{
		try
		{
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					user, password, url);
			Connection c = connectionFactory.createConnection();
			try
			{
				c.setExceptionListener(this);
				c.start();
			} catch (Exception e)
			{
				// Closes the half-set-up connection before rethrowing; the outer catch only logs,
				// so connection stays null and getConnection returns null.
				c.close();
				throw e;
			}
			connection = c;
			logger.info("Creating mq connection : " + url);
		} catch (Exception e)
		{
			logger.error("Failed to create mq conenction - " + url, e);
		}
	}

	public Connection getConnection()
	{
		if(connection == null)
		{
			synchronized(this)
			{
				if(connection == null)
					openConnection();
			}
		}
		return connection;
	}

	public void onException(JMSException ex)
	{
		Logger
				.getLogger(ActiveMQConnection.class)
				.error(
						"JMS Exception occured.  Shutting down connection..");
	}
	
	public void closeConnection() throws JMSException
	{
		if(connection != null)
		{
			connection.close();
			logger.info("Closing mq connection : " + url);
			connection = null;
		}		
	}
}
