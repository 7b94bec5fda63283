/*
 * Posts e-mail notifications onto the "notify" queue. The subject, body and recipients go into an
 * SMTPMessage, whose XML is wrapped in a NotificationMessage naming SMTPNotifier, serialised with
 * XStream and sent as a Message for NotificationDispatcher to pick up.
 */
package com.evrinex.search.notification;

import com.evrinex.framework.pipeline.message.NotificationMessage;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.notification.message.SMTPMessage;
import com.evrinex.search.notification.notifier.SMTPNotifier;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class NotificationSender {
    private static final Logger LOGGER = Logger.getLogger(NotificationSender.class);	
    /**
     * Read once at class load and false by default, so every send is a no-op unless the property
     * is set to true.
     */
    private static final boolean enabled = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.search.notification.send", false);
    
    public static void sendSMTPNotification(String subject, String body, String[] recipients) {
    	if (!enabled) { //notification disabled
    		return;
    	}
    	try {
    		SMTPMessage smtp = new SMTPMessage();
    		smtp.setSubject(subject);
    		smtp.setMessage(body);
    		// With null or no recipients the message carries none, and SMTPNotifier then falls
    		// back to its configured default recipient.
    		if (recipients != null && recipients.length > 0) {
    			for (String recipient : recipients) {
    				smtp.addRecipient(recipient);
    			}
    		}
    		NotificationMessage notification = new NotificationMessage(SMTPNotifier.class.getName(), smtp.toXML());
    		String message = XStream.getXStream().toXML(notification);
    		Message msg = new Message("notify", message);
    		msg.send();					
    	} catch(JMSException e) {
    		// JMS failures are only logged, so the caller gets no sign that the notification was
    		// not queued.
    		LOGGER.error("Unable to send notification message: " + e.getMessage());
    	}	
    }
    
    public static void sendSMTPNotification(String subject, String body) {
    	sendSMTPNotification(subject, body, null);  	
    }

}
