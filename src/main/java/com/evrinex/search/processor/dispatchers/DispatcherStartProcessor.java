/*
 * Runs the main processing step of a workflow job. The XStream XML message is parsed into a
 * WorkflowMessage and PROCESS is logged as IN_PROGRESS. CommandProcess then runs with the file
 * location and feed id, and SUCCESSFUL or FAILED is logged before the finally block records the
 * elapsed time. It passes a null output stream, so the outcome rests only on whether
 * CommandProcess throws. A parsing or IN_PROGRESS logging failure propagates to the caller after
 * the timing log.
 */
package com.evrinex.search.processor.dispatchers;

import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.pipeline.message.WorkflowMessage;
import com.evrinex.search.processor.handlers.CommandProcess;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.util.ComponentLogUtils;

import java.io.DataOutputStream;

import org.apache.log4j.Logger;

/**
 * This is the message dispatch class for starting the processor
 * 
 * 
 */
public class DispatcherStartProcessor implements IMessageDispatcher
{

    /** This is the Message queue key word */
    public static final String TOPIC = "MsgStartProcessor";
    
    /**
     * Read once at class load from "com.evrinex.skip.indexer", defaulting to false.
     */
    public static final Boolean SKIP_INDEXER = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.skip.indexer", false);

    /** This is the logger reference */
    private static final Logger LOGGER = Logger.getLogger(DispatcherStartProcessor.class);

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
        StopWatch processorWatch = new StopWatch();

        // Set only in the inner catch; earlier exceptions are timed as not failed.
        boolean failed = false;
        boolean result = false;

        try
        {
            processorWatch.start();

            ComponentLogUtils.logComponentStartedMessage(LOGGER, "Processor");

            DataOutputStream os = null;
            // Parsed outside the inner try, so a malformed message propagates rather than being
            // logged as FAILED.
            WorkflowMessage processMessage = (WorkflowMessage) XStream.getXStream().fromXML(message.getMessage());
            TransactionManager
                    .logStatus(processMessage.getUser(), processMessage.getJodId(), JobAction.PROCESS,
                            JobStatus.IN_PROGRESS, 
                            PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false), 
                                    processMessage.getFileLocation());

            try
            {
                String msg = null;

                // get message string
                msg = message.getMessage();
                if (StringUtil.isEmpty(msg))
                {
                    throw new IllegalArgumentException("Input message doesn't contain valid string message");
                }

                String fileName = processMessage.getFileLocation();

                String feedID = processMessage.getFeedId();

                String[] params = null;

                // The feed id is passed only together with a file location; without one, params
                // stays null and the feed id is dropped.
                if (!StringUtil.isEmpty(fileName))
                {
                    // The second element may be null when the message carries no feed id.
                    params = new String[2];
                    params[0] = fileName;
                    params[1] = feedID;
                }

                CommandProcess commandBP = new CommandProcess();
                // os is null here, so the command writes no response.
                commandBP.execute(params, os);
                TransactionManager
                        .logStatus(processMessage.getUser(), processMessage.getJodId(), JobAction.PROCESS,
                                JobStatus.SUCCESSFUL, 
                                PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
                                        processMessage.getFileLocation());
                ComponentLogUtils.logComponentFinishedMessage(LOGGER, "Processor", false);
                result = true;
            }
            catch (Exception e)
            {
                // Any exception from the command or the SUCCESSFUL log ends here, records FAILED
                // and returns false.
                LOGGER.error("Failed to dispatch start Processor", e);
                failed = true;
                TransactionManager
                        .logStatus(processMessage.getUser(), processMessage.getJodId(), JobAction.PROCESS,
                                JobStatus.FAILED, 
                                PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
                                processMessage.getFileLocation());
                ComponentLogUtils.logComponentFinishedMessage(LOGGER, "Processor", failed);
                result = false;
            }
        }
        finally
        {
            // Logs elapsed time on every path, including exceptions that escape to the caller.
            ComponentLogUtils.logTimeTakenMessage(LOGGER, "Processor", processorWatch.getTimeElapsed(), failed);
        }
        return result;
    }
}
