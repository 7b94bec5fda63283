/*
 * Singleton that turns a notifier class name into an INotifier instance by reflection, for
 * NotificationDispatcher to call with the name carried in each queued message. The notifiers map
 * holds only what init stores, which is the default type named by a property. That type is reused,
 * while any other name gets a fresh instance on every call.
 */
package com.evrinex.search.notification;

import com.evrinex.framework.pipeline.message.NotificationMessage;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.notification.message.SMTPMessage;
import com.evrinex.search.notification.notifier.INotifier;

import java.util.HashMap;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class NotificationManager {
	private static final Logger LOGGER = Logger.getLogger(NotificationManager.class);
	/**
	 * Read once at class load, and falls back to the SMTP notifier's class name when the property
	 * is absent.
	 */
	private static final String DEFAULT_NOTIFICATION_TYPE = PropertiesManager.getProperties().getProperty("com.evrinex.search.notification.default.type", 
			"com.evrinex.search.notification.notifier.SMTPNotifier");	
	private static NotificationManager instance = new NotificationManager();
	private HashMap<String, INotifier> notifiers;
	
	private NotificationManager() {
		notifiers = new HashMap<String, INotifier>();
	}
	
	public static NotificationManager getInstance() {
		return instance;
	}
	
	public void init() {
		//create default notifier
		INotifier notifier = createNotifier(DEFAULT_NOTIFICATION_TYPE);
		// If creation failed, this stores null, which get treats as absent, so later calls retry
		// the reflective load.
		notifiers.put(DEFAULT_NOTIFICATION_TYPE, notifier);
	}
	
	public INotifier createNotifier(String impl) {
		String className = impl;
		INotifier notifier = notifiers.get(className);
		if (notifier == null) {
			try {
				// initialize=false defers static initialisation until newInstance; the name must
				// be a fully qualified class reachable from this class's loader.
				Class<?> notifierClass = Class.forName(className, false, NotificationManager.class.getClassLoader());
				if (INotifier.class.isAssignableFrom(notifierClass)) {
					// Needs an accessible no-argument constructor; otherwise
					// InstantiationException or IllegalAccessException is caught below.
					notifier = (INotifier)notifierClass.newInstance();
				} else {
					LOGGER.error("Invalid notification type: " + impl);
				}
			} catch (InstantiationException ex) {
				LOGGER.error("Invalid notification type: " + impl);
			} catch (IllegalAccessException ex) {
				LOGGER.error("Invalid notification type: " + impl);
			} catch (ClassNotFoundException ex) {
				LOGGER.error("Invalid notification type: " + impl);
			}
		}
		// Null when the class is missing, is not an INotifier or cannot be instantiated; each case
		// has already been logged.
		return notifier;
	}

	public static void main(String[] args) {
		try {
			SMTPMessage smtp = new SMTPMessage();
			smtp.addRecipient("test.recipient@mail.example");
			smtp.setSubject("test message");
			smtp.setMessage("test body");
			String xml = smtp.toXML();
			// Builds the same envelope that NotificationSender produces, but sends it without
			// checking the send property.
			NotificationMessage notification = new NotificationMessage("com.evrinex.search.notification.notifier.SMTPNotifier", xml);
			String message = XStream.getXStream().toXML(notification);
            Message msg = new Message("notify", message);
            msg.send();			
		} catch (JMSException ex) {
			LOGGER.error("Unable to send notification message", ex);
			
		}
	}
	
}
