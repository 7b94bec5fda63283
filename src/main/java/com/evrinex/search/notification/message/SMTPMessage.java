package com.evrinex.search.notification.message;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * An e-mail notification: recipients, subject and body. It travels as XML in the data of a
 * NotificationMessage and SMTPNotifier reads it back with fromXML.
 */
public class SMTPMessage {
	private static XStream xstream = new XStream(new DomDriver());
	static {
		xstream.alias("SMTPMessage", SMTPMessage.class);
		// Only this class, its strings and its recipient list may be read back.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.allowTypes(new Class[] { SMTPMessage.class, String.class, ArrayList.class });
	}

	private List<String> recipients = new ArrayList<String>();
	private String subject;
	private String message;

	public SMTPMessage() {
	}

	public void addRecipient(String recipient) {
		recipients.add(recipient);
	}

	public List<String> getRecipients() {
		return recipients;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String toXML() {
		return xstream.toXML(this);
	}

	public static SMTPMessage fromXML(String xml) {
		return (SMTPMessage) xstream.fromXML(xml);
	}
}
