/*
 * A pipeline stage that passes every message on to the next processor and remembers a shard
 * location derived from the first usable entry it sees. On commit it sends one parallel-scheduler
 * message for that location. The location is set at most once per instance, so later entries, even
 * ones from other input files, never change it. For a message to be sent, process must first have
 * seen at least one entry with an encodable feed id before commit runs.
 */
package com.evrinex.search.crawler.pipeline;

import com.evrinex.cv.extractor.dispatchers.ParallelSchedulerDispatcher;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.seek.common.entry.Entry;

import org.apache.log4j.Logger;

public class ConversionServiceProcessor extends ProcessorChainTransactional {

    private static final Logger LOGGER =
            Logger.getLogger(ConversionServiceProcessor.class);

    private String shardLocation = null;
    private final String path;
    
    public ConversionServiceProcessor(final Processor nextProcessor, final String path) {
        super(nextProcessor);
        this.path = path;
    }

    @Override
    public void commit() throws ProcessorException {
        // The parent commit runs first, so if it fails, the exception propagates before any
        // scheduler message is built.
        super.commit();
        try {
            // If no entry reached process(), or every feed id failed to encode, shardLocation is
            // still null here, and no scheduler message is sent.
            if (shardLocation == null) {
                LOGGER.warn("no shard location was set; parallel scheduler not called.");
                return;
            }
            // The capacity comes from com.evrinex.precrawler.shard.maxcapacity, defaulting to
            // 50000. The bucket property is passed exactly as it is read.
            ParallelSchedulerDispatcher.MsgParallelScheduler msg =
                    new ParallelSchedulerDispatcher.MsgParallelScheduler(shardLocation, 0,
                            PropertiesManager.getProperties().getIntProperty("com.evrinex.precrawler.shard.maxcapacity", 50000), false,
                                    PropertiesManager.getProperties().getProperty("com.evrinex.bucket"));
            Message message = new Message(ParallelSchedulerDispatcher.Topic, msg
                    .toXML());
            message.send();
            LOGGER.info("parallel scheduler called on '" + shardLocation +
                            "'.");
        } catch (Exception e) {
            // Any failure while building or sending the message is logged and then rethrown as a
            // ProcessorException.
            LOGGER.error("message could not be scheduled for '" + shardLocation + "'.");
            throw new ProcessorException(e);
        }
    }

    public com.evrinex.framework.pipeline.message.Message process(
            final com.evrinex.framework.pipeline.message.Message message) throws ProcessorException {

        if (shardLocation == null && 
                message instanceof MapMessage) {
            Entry entry = (Entry) ((MapMessage)message).getValue("ENTRY_OBJECT");
            if (entry != null) {
                try {
                    // The location is built as path + "/" + the encoded feed id + the file name
                    // taken from INPUT_LOCATION. No separator is added between the encoded id and
                    // the file name. If encoding fails, the field stays null, so the next entry
                    // gets a chance to set it.
                    shardLocation = path
                        + "/"
                        + EntryEncoder.encodeFeed(entry.getFeedId(), true) 
                        + IOUtils.extractFilename((String) ((MapMessage)message).getValue("INPUT_LOCATION"));
                } catch (EncodingException e) {
                    LOGGER.error("feed id could not be encoded: '" + entry.getFeedId() + "'.", e);
                }
            }
        }
        
        if (getNextProcessor() != null) {
            return getNextProcessor().process(message);
        }

        return message;
    }

}
