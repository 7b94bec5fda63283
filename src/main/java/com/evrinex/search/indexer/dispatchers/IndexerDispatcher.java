/*
 * Runs a full indexing job when a workflow message arrives and reports its progress to the
 * transaction log. process parses the XML payload and logs the job as in progress, then runs the
 * index command with no parameters. It logs success or failure afterwards, and the elapsed time is
 * logged last on every path. main sends the message that triggers this.
 */
package com.evrinex.search.indexer.dispatchers;

import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.pipeline.message.WorkflowMessage;
import com.evrinex.search.indexer.handlers.CmdHandlerIndex;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.util.ComponentLogUtils;

import org.apache.log4j.Logger;

public class IndexerDispatcher implements IMessageDispatcher {
	
	private static final Logger LOGGER = Logger.getLogger(IndexerDispatcher.class);

	public static String TOPIC_INDEX = "StartIndexing";

	public boolean process(Message message) {
		StopWatch indexerWatch = new StopWatch();
		boolean isFailed = false;
		// Initialize
		try {
			indexerWatch.start();
			ComponentLogUtils.logComponentStartedMessage(LOGGER,"Indexer");
			// Get the workflow message and parse it.
			com.thoughtworks.xstream.XStream xStream = XStream.getXStream();
			// A failure here or in the first status call is not caught in this method; it
			// propagates with isFailed still false in the timing log.
			WorkflowMessage indexMessage = (WorkflowMessage) xStream.fromXML(message.getMessage());

			// Append the status
			TransactionManager.logStatus(indexMessage.getUser(), indexMessage.getJodId(), JobAction.INDEX, JobStatus.IN_PROGRESS, PropertiesManager
					.getProperties().getBooleanProperty("com.evrinex.is.last.component", false), indexMessage.getFileLocation());

			try{
				// Create the Indexer
				CmdHandlerIndex handler = new CmdHandlerIndex();
				handler.execute(null, null);

				TransactionManager.logStatus(indexMessage.getUser(), indexMessage.getJodId(), JobAction.INDEX, JobStatus.SUCCESSFUL, PropertiesManager
						.getProperties().getBooleanProperty("com.evrinex.is.last.component", false), indexMessage.getFileLocation());
				ComponentLogUtils.logComponentFinishedMessage(LOGGER,"Indexer",false);
				return true;
			} catch (Exception e) {
				// Set before logging so the finally block reports the run as failed.
				isFailed = true;
				LOGGER.error("Exception thrown while indexing: " + e.getMessage());
				TransactionManager.logStatus(indexMessage.getUser(), indexMessage.getJodId(), JobAction.INDEX, JobStatus.FAILED, PropertiesManager.getProperties()
						.getBooleanProperty("com.evrinex.is.last.component", false), indexMessage.getFileLocation());
				ComponentLogUtils.logComponentFinishedMessage(LOGGER,"Indexer",isFailed);
				return false;
			}
		} finally {
			// Runs after either return and after any exception that escapes the outer try.
			ComponentLogUtils.logTimeTakenMessage(LOGGER,"Indexer",indexerWatch.getTimeElapsed(), isFailed);
		}
	}

	/**
	 * Sends the message that starts the indexing.
	 * @param args Not used.
	 */
	public static void main(String[] args) {

		try {
			// The message carries only the configured processed.entry.dir location, serialized to
			// XML, and goes out on the StartIndexing topic.
			Message msg = new Message(TOPIC_INDEX, XStream.getXStream().toXML(new WorkflowMessage(PropertiesManager
					.getProperties().getProperty("processed.entry.dir", ""))));
			msg.send();
		} catch (Exception ex) {
			LOGGER.error("Exception thrown while sending the start indexing message: " + ex.getMessage(), ex);
			// Exits the process with status 1 when the message cannot be built or sent.
			System.exit(1);

		}
	}
}
