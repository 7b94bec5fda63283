/*
 * Handles messages on the "ParseSpreadsheet" topic. It decodes the payload into a
 * ParseSpreadsheetMessage and runs XLSExtractor on the uploaded spreadsheet. When automation is
 * on, it forwards the extracted path to the "StartPreCrawling" queue. Job state goes to
 * TransactionManager as IN_PROGRESS before extraction, SUCCESSFUL after, or FAILED on any
 * Throwable. The method returns true only when every step in the try block completes.
 */
package com.evrinex.plato.dispatchers;

import com.evrinex.framework.pipeline.PipelineAutomationConstants;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.plato.message.ParseSpreadsheetMessage;
import com.evrinex.plato.utils.XLSExtractor;
import com.evrinex.search.common.pipeline.message.WorkflowMessage;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;

import org.apache.log4j.Logger;

public class ParseSpreadsheetDispatcher implements IMessageDispatcher {

    private static final Logger LOGGER = Logger.getLogger(ParseSpreadsheetDispatcher.class);
    /**
     * Message queue topic for this job.
     */
    public static final String TOPIC = "ParseSpreadsheet";

    /**
     *
     * @see IMessageDispatcher#process(Message)
     */
    @Override
    public boolean process(Message message) {

        boolean extractionSuccessful = false;
        ParseSpreadsheetMessage sspMsg = null;
        try {
            // A malformed payload throws IllegalArgumentException, which is logged so the null
            // check below handles it like a null result.
            sspMsg = ParseSpreadsheetMessage.createMessage(message.getMessage());
        } catch (IllegalArgumentException e) {
            LOGGER.error(e);
        }
        if (sspMsg == null) {
            LOGGER.error("message creation failed. message string: '" + message.getMessage() + "'.");
            // No job status is logged here, since without a decoded message there is no user or
            // job id.
            return false;
        }

        final XLSExtractor XLSResource = new XLSExtractor();
        // Each logStatus call reads this flag from configuration, defaulting to false when unset.
        final String END_COMPONENT = "com.evrinex.is.last.component";

        try {
            TransactionManager.logStatus(sspMsg.getUserName(), sspMsg.getJobID(), JobAction.PARSE, JobStatus.IN_PROGRESS,
                    PropertiesManager.getProperties().getBooleanProperty(END_COMPONENT, false), null); // component start
            // extract returns the path that becomes the pre-crawl input.
            String partAtomPath = XLSResource.extract(sspMsg.getCompanyName(), sspMsg.getJobID(), sspMsg.getFeedID(), sspMsg.getUserName(), sspMsg.getSpreadsheetUploadPath(), sspMsg.getOriginalXlsFileName(),  sspMsg.getOverwrite());

            if (PipelineAutomationConstants.USE_AUTOMATION) {
                WorkflowMessage precrawlMessage = new WorkflowMessage(partAtomPath);
                precrawlMessage.setFeedId(sspMsg.getFeedID());
                precrawlMessage.setJodId(sspMsg.getJobID());
                precrawlMessage.setUser(sspMsg.getUserName());
                // Boolean.parseBoolean gives true only for "true" in any letter case; null or any
                // other text means false.
                precrawlMessage.setClean(Boolean.parseBoolean(sspMsg.getOverwrite()));

                Message msg = new Message("StartPreCrawling", XStream.getXStream().toXML(precrawlMessage));
                // Sent before SUCCESSFUL is logged, so a send failure records the job as FAILED
                // instead.
                msg.send();
            }
            TransactionManager.logStatus(sspMsg.getUserName(), sspMsg.getJobID(), JobAction.PARSE, JobStatus.SUCCESSFUL,
                    PropertiesManager.getProperties().getBooleanProperty(END_COMPONENT, false), null); // component end
            extractionSuccessful = true;
        }
        catch (Throwable e) {
            TransactionManager.logStatus(sspMsg.getUserName(), sspMsg.getJobID(), JobAction.PARSE, JobStatus.FAILED,
                    PropertiesManager.getProperties().getBooleanProperty(END_COMPONENT, false), null); // error
            LOGGER.error(e);
        }
        return extractionSuccessful;
    }

}
