/*
 * Queue-side end of the notification pipeline. process deserialises the body back into a
 * NotificationMessage, asks NotificationManager for the notifier class it names, and hands the
 * inner data XML to that notifier's send.
 */
package com.evrinex.search.notification.dispatchers;

import com.evrinex.framework.pipeline.message.NotificationMessage;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.notification.NotificationManager;
import com.evrinex.search.notification.notifier.INotifier;

import org.apache.log4j.Logger;

public class NotificationDispatcher implements IMessageDispatcher {

	private static final Logger LOGGER = Logger.getLogger(NotificationDispatcher.class);
	public static String TOPIC_NOTIFICATION = "notify";

	public boolean process(Message message) {
		try {
			NotificationMessage msg = (NotificationMessage)XStream.getXStream().fromXML(message.getMessage());			
			INotifier notifier = NotificationManager.getInstance().createNotifier(msg.getNotifier());
			if (notifier != null) {
				notifier.send(msg.getData());
			}
			// Reached even when no notifier could be created, so only an exception yields false,
			// such as a body that is not a NotificationMessage; SMTPNotifier catches its own send
			// errors.
			return true;
		} catch(Exception e) {
    		LOGGER.error("Unable to process notification message: " + e.getMessage());		
		}
		return false;
	}
}
