/*
 * Sends an email notice that a feed was submitted, for ActionParams only; any other parameter type
 * does nothing and null is returned. The body lists path, feedId, overwrite flag, jobId and user,
 * one per line. The SMTPMessage is turned into XML, wrapped in a NotificationMessage naming the
 * SMTP notifier, serialized again with XStream and published on the notification topic.
 */
package com.evrinex.plato.common;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.pipeline.message.NotificationMessage;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.notification.dispatchers.NotificationDispatcher;
import com.evrinex.search.notification.message.SMTPMessage;

import javax.jms.JMSException;

public class EmailAction extends Action {

	private static final String SUBMIT_TO = "com.evrinex.plato.spmt.submit.to.email";
	private static final String SMTP_NOTIFIER = "com.evrinex.search.notification.notifier.SMTPNotifier";

	@Override
	public Object execute(ActionParameters params) throws ActionException {

		if (params instanceof ActionParams) {

			// The recipient is read from configuration on each call, so a property change applies
			// to the next submission.
			String submitTo = PropertiesManager.getProperties().getProperty(
					SUBMIT_TO);

			ActionParams actionParams = (ActionParams) params;

			// The "overwrite" line reports the isClean flag.
			String data = new StringBuilder().append("path: ")
					.append(actionParams.getPath()).append("\n")
					.append("feedId: ").append(actionParams.getFeedId())
					.append("\n").append("overwrite: ")
					.append(actionParams.isClean()).append("\n")
					.append("jobId: ").append(actionParams.getJobId())
					.append("\n").append("user: ").append(actionParams.getUser())
					.toString();
			SMTPMessage smtp = new SMTPMessage();
			smtp.addRecipient(submitTo);
			smtp.setSubject("FeedId " + actionParams.getFeedId() + " submitted");
			smtp.setMessage(data);

			NotificationMessage message = new NotificationMessage(
					SMTP_NOTIFIER, smtp.toXML());

			Message msg = new Message(NotificationDispatcher.TOPIC_NOTIFICATION,
					XStream.getXStream().toXML(message));

			try {
				msg.send();
			} catch (JMSException e) {
				// A JMS send failure surfaces as ActionException.
				throw new ActionException(e);
			}
		}

		return null;
	}
}
