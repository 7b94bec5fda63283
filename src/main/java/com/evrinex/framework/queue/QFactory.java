/*
 * Builds the queue sender and listeners by reflection from one property, which names the
 * implementation prefix inside this package. The sender is built once and shared, while each call
 * to getListenerImpl builds a new listener.
 */
package com.evrinex.framework.queue;

import com.evrinex.framework.queue.activemq.ActiveMQListener;
import com.evrinex.framework.queue.activemq.ActiveMQSender;
import com.evrinex.framework.util.PropertiesManager;

import org.apache.log4j.Logger;

/**
 * Handles creation and initialization of Queue objects
 *
 */ 
public class QFactory {

	
	/**
	 * Volatile, so the unsynchronized check in getSenderImpl sees the flag set by
	 * initlalizeSender.
	 */
	static volatile boolean initalizedSender = false;
	static IQSender sender;
	
	/**
	 * The class name is com.evrinex.framework.queue, then the property, then Sender;
	 * activemq.ActiveMQ gives the activemq.ActiveMQSender class. Any failure, including a wrong
	 * type, falls back to ActiveMQSender.
	 */
	static IQSender createQSender() {
		try {		
			sender =  (IQSender) Class.forName( "com.evrinex.framework.queue." + 
					PropertiesManager.getProperties().getProperty("com.evrinex.default.queue.impl") + "Sender").newInstance();
			Logger.getLogger(QFactory.class).info("Defualt Q Sender impl: " + sender.getClass().getName());
		}
		catch (Exception e) {
			Logger.getLogger(QFactory.class).error("The specified Q impl com.evrinex.framework.queue." +
					PropertiesManager.getProperties().getProperty("com.evrinex.default.queue.impl") + "Sender Does not exist, so defualting to ActiveMQ");
			sender = new ActiveMQSender();
		}
		return sender;
	}
	
	/**
	 * Resolves the Listener class in the same way as createQSender and uses the same fallback on
	 * any failure.
	 */
	static IQListener createQListener() {
		IQListener listener = null;
		try {
			listener =  (IQListener) Class.forName("com.evrinex.framework.queue." + 
					PropertiesManager.getProperties().getProperty("com.evrinex.default.queue.impl") + "Listener").newInstance();
			Logger.getLogger(QFactory.class).info("Defualt Q Listener impl: " + listener.getClass().getName());

		}
		catch (Exception e) {
			Logger.getLogger(QFactory.class).error("The specified Q impl com.evrinex.framework.queue." +
					PropertiesManager.getProperties().getProperty("com.evrinex.default.queue.impl") + "Sender Does not exist, so defualting to ActiveMQ");
			listener = new ActiveMQListener();
		}
		return listener;
	}
	
	/**
	 * Checks again under the class lock, so threads racing through getSenderImpl create only one
	 * sender.
	 */
	static synchronized void initlalizeSender() {
		if(!initalizedSender) {
			sender = createQSender();
			initalizedSender = true;
		}
	}
	
	public static IQSender getSenderImpl() {
		if(!initalizedSender) {
			initlalizeSender();
		}
		return sender;
	}

	/**
	 * Each call returns a new instance; registerDispatcher relies on this to give every topic its
	 * own listener.
	 */
	public static IQListener getListenerImpl() {
		return createQListener();
	}

}
