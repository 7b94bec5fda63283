/*
 * Runs the picture-processing step of a workflow job. The message text is XML that XStream turns
 * into a WorkflowMessage. Its file location, or failing that its feed id placed under each
 * configured batch folder, becomes the single argument to CommandBatchProcess. The job is logged
 * to TransactionManager as IN_PROGRESS, then SUCCESSFUL or FAILED, and the finally block logs the
 * elapsed time whatever happens. Failures in the inner block become a false return. A failure
 * while parsing or logging IN_PROGRESS propagates to the caller after the timing log.
 */
package com.evrinex.search.processor.dispatchers;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.pipeline.message.WorkflowMessage;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.search.processor.handlers.CommandBatchProcess;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.util.ComponentLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.apache.log4j.Logger;

/**
 * This is the message dispatch class for starting the picture processor
 * 
 * 
 */
public class DispatcherStartPictureProcessor implements IMessageDispatcher
{

    /** This is the Message queue key word */
    public static final String TOPIC = "MsgStartPictureProcessor";

    /** This is the logger reference */
    private static final Logger LOGGER = Logger.getLogger(DispatcherStartPictureProcessor.class);

    /**
     * {@inheritDoc}
     * 
     * @param message
     *            : XML serialized workflow message
     * @return
     */
    @Override 
    public boolean process(Message message) 
    {
        StopWatch pictureProcessorWatch = new StopWatch();

        // failed is set only in the inner catch, so an exception before that block is timed as not
        // failed.
        boolean failed = false;
        boolean result = false;

        try {
            pictureProcessorWatch.start();

            ComponentLogUtils.logComponentStartedMessage(LOGGER, "Picture Processor");

            // The command writes into this buffer so its output can be searched for the failure
            // text below.
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            DataOutputStream responseStream = new DataOutputStream(response);
            WorkflowMessage processMessage = (WorkflowMessage) XStream.getXStream().fromXML(message.getMessage());
            // Every status call rereads "com.evrinex.is.last.component", defaulting to false.
            TransactionManager.logStatus(processMessage.getUser(), processMessage.getJodId(),
                    JobAction.PROCESS_PICTURES, JobStatus.IN_PROGRESS,
                    PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
                    processMessage.getFileLocation());

            try 
            {
                result = false;
                String mesage = null;
    
                //get message string
                mesage = message.getMessage();
                // A null or empty raw text is rejected here and so ends as FAILED.
                if (StringUtil.isEmpty(mesage))
                {
                    throw new IllegalArgumentException("Input message doesn't contain valid string message");
                }
    
                String fileName = processMessage.getFileLocation();
    
                String[] params = null;
    
                if (!StringUtil.isEmpty(fileName))
                {
                    params = new String[1];
                    params[0] = fileName;
                }
    
                // The feed fallback applies only when there is no file location; with neither,
                // params stays null and the command receives null.
                if (params == null && processMessage.getFeedId() != null)
                {
                    // "Batch.dir" holds "|"-separated folders; e.g. "a|b" with encoded feed "f"
                    // yields "a/f|b/f".
                    String[] batchFoldersString = StringUtil.stringToArray(
                            PropertiesManager.getProperties().getProperty("Batch.dir"), "|");
                    if (batchFoldersString != null && batchFoldersString.length > 0)
                    {
                        String feedFolderName = "";
                        try
                        {
                            // An encoding failure is logged as a warning and rethrown, ending the
                            // job as FAILED.
                            feedFolderName = EntryEncoder.encodeFeed(processMessage.getFeedId(), true);
                        }
                        catch (EncodingException e) 
                        {
                            LOGGER.warn("feed id: '" + processMessage.getFeedId() + "'.", e);
                            throw e;
                        }
                        StringBuffer paths = new StringBuffer();
                        for (String batchFolder : batchFoldersString) 
                        {
                            paths.append(batchFolder).append("/").append(feedFolderName).append("|");
                        }
                        // Drops the trailing "|" left by the loop, which ran at least once because
                        // the array is not empty.
                        paths.delete((paths.length() - 1), paths.length());
                        params = new String[1];
                        params[0] = paths.toString();
                    }
                }

                try 
                {
                    CommandBatchProcess commandBP = new CommandBatchProcess();
                    commandBP.execute(params, responseStream);
                    // The command reports a failure in its response rather than by throwing.
                    if (response.toString().contains(NetServer.STANDARD_FAILURE_MESSAGE))
                    {
                        throw new Exception(response.toString());
                    }
                } catch (Exception e) 
                {
                    LOGGER.error("Exception caught while batch processing of picture conversion", e);
                    // Rethrown so the outer catch records FAILED.
                    throw e;
                }
                
                TransactionManager.logStatus(processMessage.getUser(), processMessage.getJodId(),
                        JobAction.PROCESS_PICTURES, JobStatus.SUCCESSFUL,
                        PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
                        processMessage.getFileLocation());

                ComponentLogUtils.logComponentFinishedMessage(LOGGER, "Picture Processor", false);
                // true only after SUCCESSFUL has been logged.
                result = true;
            } catch (Exception e) 
            {
                LOGGER.error("Failed to dispatch start Picture Processor", e);
                failed = true;
                TransactionManager.logStatus(processMessage.getUser(), processMessage.getJodId(),
                        JobAction.PROCESS_PICTURES, JobStatus.FAILED,
                        PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
                        processMessage.getFileLocation());
                ComponentLogUtils.logComponentFinishedMessage(LOGGER, "Picture Processor", failed);
                result = false;
            }
        } 
        finally 
        {
            // Runs on success, on failure and when an exception escapes.
            ComponentLogUtils.logTimeTakenMessage(LOGGER, "Picture Processor", 
                    pictureProcessorWatch.getTimeElapsed(), failed);
        }
        return result;
    }
}
