/*
 * Publishes a feed for ActionParams: it copies the item at the parameter path from the configured
 * bucket into the staging bucket, then emails a summary to the configured publish address. The
 * destination path is the staging initial path plus a hashed form of the feed id. Steps run in
 * order: destination, copy, email. Any failure throws ActionException and stops the later steps,
 * so no email goes out for a failed copy. Other parameter types do nothing, and null is always
 * returned.
 */
package com.evrinex.plato.common;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUtility;
import com.evrinex.framework.pipeline.message.NotificationMessage;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.plato.profile.Company;
import com.evrinex.search.notification.dispatchers.NotificationDispatcher;
import com.evrinex.search.notification.message.SMTPMessage;

import java.io.IOException;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 *Copies from plato to staging
 */
public class PublishAction extends Action {

	private static final String PUBLISH_TO = "com.evrinex.plato.spmt.publish.to.email";
	private static final String SMTP_NOTIFIER = "com.evrinex.search.notification.notifier.SMTPNotifier";
	private static final Logger LOGGER = Logger.getLogger(PublishAction.class);

	@Override
	public Object execute(ActionParameters params) throws ActionException {

		if (params instanceof ActionParams) {
			ActionParams actionParams = (ActionParams) params;

			String moveTo = null;
			try {
				// Destination is the staging initial path, "/", then Company.feedidHashed(feedId,
				// true); an encoding failure aborts before any copy.
				moveTo = PropertiesManager.getProperties().getProperty(
						"com.evrinex.staging.initial.path")
						+ "/" + Company.feedidHashed(actionParams.getFeedId(), true);
			} catch (EncodingException e) {
				throw new ActionException(e);
			}

			try {

				IFileUtility fileUtility = FileFactory.getFileUtilityInstance();
				// Passes the configured bucket and the parameter path, then the staging bucket and
				// moveTo.
				fileUtility.copy(PropertiesManager.getProperties().getProperty(
						"com.evrinex.bucket"), actionParams.getPath(),
						PropertiesManager.getProperties().getProperty(
								"com.evrinex.staging.bucket"), moveTo);

			} catch (PersistenceException e) {
				throw new ActionException(e);
			} catch (IOException e) {
				throw new ActionException(e);
			}

			String publishEmail = PropertiesManager.getProperties()
					.getProperty(PUBLISH_TO);

			// The "path" line shows the configured staging initial path alone, without the hashed
			// feed-id segment used as the copy destination.
			String data = new StringBuilder().append("bucket: ")
					.append(
							PropertiesManager.getProperties().getProperty(
									"com.evrinex.staging.bucket")).append("\n")
					.append("path: ")
					.append(
							PropertiesManager.getProperties().getProperty(
									"com.evrinex.staging.initial.path"))
					.append("\n").append("feedId: ")
					.append(actionParams.getFeedId()).append("\n").append(
							"overwrite: ").append(actionParams.isClean())
					.append("\n").append("jobId: ").append(actionParams.getJobId())
					.append("\n").append("user: ").append(actionParams.getUser())
					.toString();
			SMTPMessage smtp = new SMTPMessage();
			
			smtp.addRecipient(publishEmail);
			smtp.setSubject("FeedId " + actionParams.getFeedId() + " publish");
			smtp.setMessage(data);
			// Recipient and body are logged at debug level only.
			LOGGER.debug("Email to be sent to: "+publishEmail);
			LOGGER.debug("Email data is"+data);

			NotificationMessage message = new NotificationMessage(
					SMTP_NOTIFIER, smtp.toXML());

			Message msg = new Message(NotificationDispatcher.TOPIC_NOTIFICATION,
					XStream.getXStream().toXML(message));

			try {
				msg.send();
			} catch (JMSException e) {
				// The copy has already completed when a send failure is thrown here.
				throw new ActionException(e);
			}
		}

		return null;
	}
}
