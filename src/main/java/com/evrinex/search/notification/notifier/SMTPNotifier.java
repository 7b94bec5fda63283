/*
 * Delivers one e-mail per send call through JavaMail. The queued XML is parsed into an SMTPMessage
 * and checked for a non-empty body, subject and recipient list, then built into a MimeMessage that
 * Transport.send hands to the configured SMTP server. Server and address settings are read from
 * properties once at class load and shared by all instances. Failures are logged, not thrown.
 */
package com.evrinex.search.notification.notifier;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.notification.NotificationException;
import com.evrinex.search.notification.message.SMTPMessage;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Notification sender implementation for e-mail.
 *
 */
public class SMTPNotifier implements INotifier {
	private static final Logger LOGGER = Logger.getLogger(SMTPNotifier.class);
	private static final String SMTPHOST = PropertiesManager.getProperties().getProperty("com.evrinex.search.notification.smtp.host");
	private static final String SMTPPORT = PropertiesManager.getProperties().getProperty("com.evrinex.search.notification.smtp.port");
	private static final String SENDER = PropertiesManager.getProperties().getProperty("com.evrinex.search.notification.mail.sender");
	private static final String REPLYTO = PropertiesManager.getProperties().getProperty("com.evrinex.search.notification.mail.replyto");
	private static final String USERNAME = PropertiesManager.getProperties().getProperty("com.evrinex.search.notification.mail.user");
	/**
	 * Defaults to the empty string, which send treats like an unset value, so a message without
	 * recipients is then rejected.
	 */
	private static final String DEFAULT_RECIPIENT = PropertiesManager.getProperties().getProperty("com.evrinex.search.notification.default.recipient", "");
	
	public SMTPNotifier() {
		
	}

    /**
     * Sends e-mail notification with additional metadata specified by data xml.
     * 
     * @param xml notification metadata
     * 
     */
	public void send(String xml) {
		try {
			SMTPMessage smtp = SMTPMessage.fromXML(xml);			
			if (smtp.getMessage() == null || smtp.getMessage().length() == 0) {
				throw new NotificationException("Invalid message - cannot send notification.");
			}
			
			if (smtp.getSubject() == null || smtp.getSubject().length() == 0) {
				throw new NotificationException("Invalid subject - cannot send notification.");
			}
			
			// An empty recipient list is given the single default recipient when one is
			// configured.
			if (smtp.getRecipients() == null || smtp.getRecipients().size() == 0) {
				if (DEFAULT_RECIPIENT == null || DEFAULT_RECIPIENT.length() <= 0) {
					throw new NotificationException("Invalid recipient list - cannot send notification");
				} else {
					smtp.addRecipient(DEFAULT_RECIPIENT);
				}
			}
			
			Session session = getSession();
			// Switches on session debug output for every message, tracing the SMTP exchange to
			// standard output.
			session.setDebug(true);
			MimeMessage msg = new MimeMessage(session);
			// With no argument the sender comes from the session's mail.from property, which
			// getSession sets to SENDER.
			msg.setFrom();
			if (REPLYTO != null && REPLYTO.length() > 0) {
				msg.setReplyTo(new InternetAddress[] { new InternetAddress(REPLYTO) });
			}
			InternetAddress[] addresses = new InternetAddress[smtp.getRecipients().size()];
			List<String> recipients = smtp.getRecipients();
			for (int i = 0; i < recipients.size(); i++) {
				// A malformed address throws AddressException, a MessagingException, so the whole
				// message is logged and dropped rather than sent to the valid recipients.
				addresses[i] = new InternetAddress(recipients.get(i));
			}
			
			msg.setRecipients(Message.RecipientType.TO, addresses);
			msg.setSubject(smtp.getSubject());
			msg.setSentDate(new Date());
			msg.setText(smtp.getMessage());
			
			Transport.send(msg);
			
		} catch (NotificationException e) {
			LOGGER.error("Unable to send message to recipient: " + e.getMessage());
		} catch (MessagingException e) {
			LOGGER.error("Unable to send message to recipient: " + e.getMessage());
		}
	}
	
	private Session getSession() {
		// Properties is a Hashtable, so an unset host, port, sender or user property makes put
		// throw NullPointerException, which send does not catch.
		Properties props = new Properties();
        props.put("mail.smtp.host", SMTPHOST);
        props.put("mail.smtp.user", SENDER);
        props.put("mail.smtp.port", SMTPPORT);
        
        props.put("mail.user", USERNAME);
        props.put("mail.from", SENDER);
        // getDefaultInstance builds the shared session from these properties on its first call and
        // returns that same session on later calls.
        return Session.getDefaultInstance(props, null);		
	}
	
	public static void main(String[] args) throws Exception {
		//Create xml mail message.
		SMTPMessage smtp = new SMTPMessage();
		smtp.addRecipient("test.recipient@mail.example");
		smtp.setSubject("test message");
		smtp.setMessage("test body");
		String xml = smtp.toXML();
		SMTPNotifier notifier = new SMTPNotifier();
		notifier.send(xml);
	}
}
