/*
 * Starts a pipeline job: it deserializes a WorkflowMessage, optionally deletes the feed's folders,
 * runs the pre-crawl command on the message's file location, and sends the resulting shard paths
 * on as queue messages. process records the job in TransactionManager as in progress, then as
 * successful or failed. getShardLocationsFromResponse turns the command's in-memory response into
 * full shard paths, and cleanRecursivelyAndLog deletes one configured folder for the feed. The
 * pre-crawl, extracted and crawled folders are cleared before the command runs, but the processed
 * folder is cleared only after the command succeeds and only with automation on.
 */
package com.evrinex.search.precrawler.dispatchers;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUtility;
import com.evrinex.framework.pipeline.PipelineAutomationConstants;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.pipeline.message.UpdateShardWorkflowMessage;
import com.evrinex.search.common.pipeline.message.WorkflowMessage;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.search.precrawler.handlers.CommandPreCrawl;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.util.ComponentLogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 * This is the entry point message dispatcher for the entire pipeline. This would trigger PreCrawl. The input message for this
 * dispatcher is a serialized WorkflowMessage holding the location of the .atom file to start with.
 * 
 * 
 */
public class StartPreCrawlDispatcher implements IMessageDispatcher {

    private static final Logger LOGGER = Logger.getLogger(StartPreCrawlDispatcher.class);
    /**
     * Topic Name
     */
    public static final String TOPIC = "StartPreCrawling";

    /**
     * Constructs this
     */
    public StartPreCrawlDispatcher() {

    }

    /**
     * Processes the message.
     * 
     * @param message
     *            Message to be processed.
     * @return true if the message was processed
     */
    public boolean process(Message message) {
        // failed feeds the timing log in the outer finally, which runs on every exit, including
        // the early return true and propagated runtime exceptions.
        StopWatch precrawlProcessWatch = new StopWatch();
        boolean failed = false;
        try {
            precrawlProcessWatch.start();
            ComponentLogUtils.logComponentStartedMessage(LOGGER, "PreCrawler");
            // The user, job id and file location of this message are used in every status record
            // that follows.
            WorkflowMessage precrawlMessage = (WorkflowMessage)XStream.getXStream().fromXML(message.getMessage());
            // The last-component flag comes from configuration, defaults to false, and is passed
            // the same way in all three status records.
            TransactionManager.logStatus(precrawlMessage.getUser(), precrawlMessage.getJodId(), JobAction.PRECRAWL,
                    JobStatus.IN_PROGRESS, PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
                    precrawlMessage.getFileLocation());

            String msg = null;
            try {
                msg = message.getMessage();
                // An empty body becomes an IllegalArgumentException, which the outer catch turns
                // into a FAILED status instead of letting it propagate.
                if (StringUtil.isEmpty(msg)) {
                    throw new IllegalArgumentException("Input message doesn't contain valid string message");
                }

                String feedID = precrawlMessage.getFeedId();
                String feedFolder = null;
                try {
                    // The encoded feed ID is the folder name used under every configured root
                    // directory below. An encoding failure is treated like invalid input and marks
                    // the job failed.
                    feedFolder = EntryEncoder.encodeFeed(feedID, true);
                } catch (EncodingException e) {
                    throw new IllegalArgumentException(String.format("Could not encode feed ID %s.", feedID), e);
                }

                final boolean clean = precrawlMessage.isClean();

                // When the client asks to overwrite the filesystem copies, the old files of that feed are removed
                // (the entire contents of that feed will be replaced by the new content)
                if (clean) {

                    // Each of the three deletions has its own try, so a failure in one is only
                    // logged, the remaining deletions still run, and the job goes on.
                    try {
                        cleanRecursivelyAndLog("com.evrinex.precrawler.dir", feedFolder, "precrawler");
                    } catch (PersistenceException e) {
                        LOGGER.warn("Could not perform 'overwrite' in StartPreCrawlDispatcher. 'overwrite' will be set to false",
                                e);
                    } catch (IOException e) {
                        LOGGER.warn("Could not perform 'overwrite' in StartPreCrawlDispatcher. 'overwrite' will be set to false",
                                e);
                    }

                    try {
                        cleanRecursivelyAndLog("extracted.entry.dir", feedFolder, "extracted");
                    } catch (PersistenceException e) {
                        LOGGER.warn("Could not perform 'overwrite' in StartPreCrawlDispatcher. 'overwrite' will be set to false",
                                e);
                    } catch (IOException e) {
                        LOGGER.warn("Could not perform 'overwrite' in StartPreCrawlDispatcher. 'overwrite' will be set to false",
                                e);
                    }

                    try {
                        cleanRecursivelyAndLog("crawled.entry.dir", feedFolder, "crawled");
                    } catch (PersistenceException e) {
                        LOGGER.warn("Could not perform 'overwrite' in StartPreCrawlDispatcher. 'overwrite' will be set to false",
                                e);
                    } catch (IOException e) {
                        LOGGER.warn("Could not perform 'overwrite' in StartPreCrawlDispatcher. 'overwrite' will be set to false",
                                e);
                    }
                }

                String partAtomFileLocation = null;
                // This location is the pre-crawl input and becomes the command's single parameter.
                partAtomFileLocation = precrawlMessage.getFileLocation();

                DataOutputStream dataOutputStream = null;
                CommandPreCrawl commandPreCrawl = null;
                ByteArrayOutputStream byteOutputStream = null;

                try {

                    byteOutputStream = new ByteArrayOutputStream();
                    // The command writes its response into this buffer, and
                    // getShardLocationsFromResponse reads it back after execute returns.
                    dataOutputStream = new DataOutputStream(byteOutputStream);
                    final String[] precrawlCommandParams = new String[1];
                    precrawlCommandParams[0] = partAtomFileLocation;

                    // fire precrawl command.
                    commandPreCrawl = new CommandPreCrawl();
                    commandPreCrawl.execute(precrawlCommandParams, dataOutputStream);
                    Set<String> locations = null;
                    // read the shard locations written by the precrawl command
                    locations = getShardLocationsFromResponse(byteOutputStream, feedFolder);

                    // Without automation, no further message is sent, and the job is marked
                    // successful right after the command.
                    if (PipelineAutomationConstants.USE_AUTOMATION) {
                        // When the client overwrites the filesystem copies, the old processed entries
                        // (using the same folder names) are removed as well.
                        try {
                            // This runs only after the command and response parsing succeeded, so
                            // a failed pre-crawl leaves the feed's processed entries in place.
                            if (precrawlMessage.isClean()) {
                                cleanRecursivelyAndLog("processed.entry.dir", feedFolder, "processed");
                            }
                        } catch (PersistenceException e) {
                            LOGGER.warn("Could not perform 'overwrite' in StartPreCrawlDispatcher. 'overwrite' will be set to false",
                                    e);
                        } catch (IOException e) {
                            LOGGER.warn("Could not perform 'overwrite' in StartPreCrawlDispatcher. 'overwrite' will be set to false",
                                    e);
                        }

                        // A null set covers both an empty response and one that could not be
                        // parsed. In either case a single MsgStartProcessor message goes out with
                        // the file location cleared.
                        if (locations == null || locations.isEmpty()) {

                            // fire startProcessorDispatcher
                            try {
                                precrawlMessage.setFileLocation(null);
                                final Message startProcessorMessage = new Message("MsgStartProcessor",
                                        XStream.getXStream().toXML(precrawlMessage));
                                startProcessorMessage.send();
                            } catch (JMSException e) {
                                throw new IOException("Could not send start processor message", e);
                            }

                        } else {
                            // fire startProcessorDispatcher for each location
                            final String processedFolder = PropertiesManager.getProperties().getProperty("processed.entry.dir");
                            // Each non-empty path gets exactly one message: paths containing
                            // _REMOVE go to MsgUpdateProcessedShard, and all others go to
                            // MsgStartProcessor. The set is a HashSet, so the send order does not
                            // follow the response order.
                            for (final String location : locations) {
                                try {
                                    if (StringUtil.isEmpty(location)) {
                                        continue;
                                    }
                                    if (location.contains("_REMOVE")) {
                                        String shardNameWithRemovalString = null;
                                        // For a location ending in "Shard-3_REMOVE": the substring
                                        // from the last "Shard-" is "Shard-3_REMOVE", cutting at
                                        // the last "_REMOVE" and appending ".xml" gives
                                        // "Shard-3.xml", and the target is processedFolder + "/" +
                                        // feedFolder + "Shard-3.xml". If "Shard-" is absent,
                                        // lastIndexOf returns -1 and substring throws
                                        // StringIndexOutOfBoundsException, which is not caught
                                        // here and propagates out of process.
                                        shardNameWithRemovalString = location.substring(location
                                                .lastIndexOf("Shard-"));
                                        String shardName = null;
                                        shardName = shardNameWithRemovalString.substring(0, shardNameWithRemovalString
                                                .lastIndexOf("_REMOVE"))
                                                + ".xml";
                                        // Shards marked for removal are handed to the processed-shard update
                                        final String processedShardLocation = processedFolder + "/" + feedFolder + shardName;
                                        final UpdateShardWorkflowMessage updateShardMessage = new UpdateShardWorkflowMessage(
                                                processedShardLocation, location);
                                        final Message startUpdateShardMessage = new Message("MsgUpdateProcessedShard",
                                                XStream.getXStream().toXML(updateShardMessage));
                                        startUpdateShardMessage.send();
                                    } else {
                                        // The same WorkflowMessage object is changed and
                                        // serialized once per location, so each MsgStartProcessor
                                        // carries the same job data with a different file
                                        // location.
                                        precrawlMessage.setFileLocation(location);
                                        final Message startProcessorMessage = new Message("MsgStartProcessor",
                                                XStream.getXStream().toXML(precrawlMessage));
                                        startProcessorMessage.send();
                                    }
                                } catch (JMSException e) {
                                    // A send failure ends the loop, and messages already sent for
                                    // earlier locations stay sent. The IOException reaches the
                                    // catch below and marks the job failed.
                                    throw new IOException("Could not send the next-stage message for " + location, e);
                                }
                            }
                        }

                        // Triggering the message to start the PictureProcessor
                        if (PropertiesManager.getProperties().getBooleanProperty(
                                "com.evrinex.precrawler.dispatcher.call.pict.processor", false)) {
                            try {
                                precrawlMessage.setFileLocation(null);
                                final Message startPictureProcessorMessage = new Message("MsgStartPictureProcessor",
                                        XStream.getXStream().toXML(precrawlMessage));
                                startPictureProcessorMessage.send();
                            } catch (JMSException e) {
                                throw new IOException("Could not send start picture processor message", e);
                            }
                        }
                    }

                    // Everything goes on well and comes here means that it is end to end successful.
                    TransactionManager.logStatus(precrawlMessage.getUser(), precrawlMessage.getJodId(),
                            JobAction.PRECRAWL, JobStatus.SUCCESSFUL,
                            PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
                            precrawlMessage.getFileLocation());
                    ComponentLogUtils.logComponentFinishedMessage(LOGGER, "PreCrawler", false);
                    // This return skips the failure status below but still passes through both
                    // finally blocks.
                    return true;

                } catch (IOException e) {
                    // An IOException from the command, the processed-folder cleanup or a send is
                    // only logged. Execution then falls through to the failure status after the
                    // enclosing try.
                    LOGGER.error(e);
                } finally {
                    try {
                        if (byteOutputStream != null) {
                            byteOutputStream.close();
                            byteOutputStream = null;
                        }
                        if (dataOutputStream != null) {
                            dataOutputStream.close();
                            dataOutputStream = null;
                        }
                    } catch (Exception log) {
                        log.printStackTrace();
                        LOGGER.error(log);
                    }
                }
            } catch (IllegalArgumentException e) {
                LOGGER.error(e);
            }
            // This point is reached only from the IOException or IllegalArgumentException catch,
            // because the success path has already returned.
            failed = true;
            TransactionManager.logStatus(precrawlMessage.getUser(), precrawlMessage.getJodId(), JobAction.PRECRAWL,
                    JobStatus.FAILED, PropertiesManager.getProperties().getBooleanProperty("com.evrinex.is.last.component", false),
                    precrawlMessage.getFileLocation());
            ComponentLogUtils.logComponentFinishedMessage(LOGGER, "PreCrawler", true);

        } finally {
            ComponentLogUtils.logTimeTakenMessage(LOGGER, "PreCrawler", precrawlProcessWatch.getTimeElapsed(), failed);
        }
        // false means the message was not processed. Runtime exceptions other than
        // IllegalArgumentException skip this return and propagate.
        return false;
    }

    /**
     * Gets shard location from response
     * 
     * @param byteOutStream
     * @param feedFolder
     *            encoded feed folder name
     */
    private Set<String> getShardLocationsFromResponse(ByteArrayOutputStream byteOutStream, final String feedFolder) {
        byte[] response = null;
        Set<String> shardLocations = null;

        // Relative entries from the command are turned into full paths under this folder as
        // crawledFolder + "/" + feedFolder + entry.
        final String crawledFolder = PropertiesManager.getProperties().getProperty("crawled.entry.dir");

        try {
            response = byteOutStream.toByteArray();
            // An empty response leaves shardLocations null, so the caller sends a single message.
            if (response != null && response.length > 0) {
                ByteArrayInputStream byteInputStream = null;
                DataInputStream dataInputStream = null;
                try {
                    byteInputStream = new ByteArrayInputStream(response);
                    dataInputStream = new DataInputStream(byteInputStream);

                    int messageLength = 0;
                    try {
                        // The response starts with a four-byte length followed by that many bytes,
                        // which are read into the start of the array and otherwise ignored. The
                        // shard paths come after them as strings read by DataInputStream.readUTF.
                        // A response shorter than four bytes hits EOF here and returns null.
                        messageLength = dataInputStream.readInt();
                        dataInputStream.read(response, 0, messageLength);
                    } catch (EOFException e) {
                        return null;
                    } catch (IOException e) {

                    }

                    if (dataInputStream == null) {
                        return null;
                    }

                    // Reading goes on until EOF. The set is created on the first successful string
                    // read, so a response holding only the length block yields null, while one
                    // holding only empty strings yields an empty set.
                    String currentPath = "";
                    boolean eofReached = false;
                    do {
                        try {
                            currentPath = dataInputStream.readUTF();
                            if (shardLocations == null) {
                                shardLocations = new HashSet<String>();
                            }
                            if (!StringUtil.isEmpty(currentPath)) {
                                // paths marked for removal are kept as they are, others are resolved
                                // against the crawled folder of the feed
                                if (currentPath.contains("_REMOVE")) {
                                    shardLocations.add(currentPath);
                                } else {
                                    String shardLocation = null;
                                    // An entry "Shard-3.xml" becomes crawledFolder + "/" +
                                    // feedFolder + "Shard-3.xml". Duplicate entries collapse into
                                    // one because the set is a HashSet.
                                    shardLocation = crawledFolder + "/" + feedFolder + currentPath + "";
                                    shardLocations.add(shardLocation);
                                }

                            }
                        } catch (EOFException e) {
                            eofReached = true;
                        } catch (UTFDataFormatException e) {
                            // A malformed entry is skipped, and reading continues with the
                            // following bytes.
                            currentPath = "";
                        } catch (IOException e) {
                            currentPath = "";
                        }
                    } while (eofReached != true);
                } finally {
                    if (byteInputStream != null) {
                        try {
                            byteInputStream.close();
                            byteInputStream = null;
                        } catch (IOException ioerror) {

                        }
                    }
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                            dataInputStream = null;
                        } catch (IOException ioerror) {

                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any other error discards partial results and returns null, which the caller treats
            // like an empty response.
            if (null != shardLocations) {
                shardLocations.clear();
                shardLocations = null;
            }
        } finally {
            response = null;
        }

        return shardLocations;
    }

    /**
     * Utility helper method to recursively delete a certain folder and to log the time taken by this operation.
     * 
     * @throws PersistenceException
     * @throws IOException
     */
    private void cleanRecursivelyAndLog(final String folderProperty, String feedFolder, String componentName)
            throws PersistenceException, IOException {
        // When the factory returns null, nothing is deleted and no error is raised.
        final IFileUtility fileUtility = FileFactory.getFileUtilityInstance();

        if (fileUtility != null) {
            StopWatch watch = new StopWatch();
            watch.start();

            // The deleted path is the configured root plus "/" plus the encoded feed folder. For
            // example, "crawled.entry.dir" set to a root R gives R + "/" + feedFolder.
            fileUtility.deleteFileRecursive(PropertiesManager.getProperties().getProperty(folderProperty) + "/" + feedFolder);

            watch.stop();
            LOGGER.info("Deletion of " + componentName + " directory took" + watch.getTimeElapsed() + "ms");
            watch.reset();
        }
    }
}
