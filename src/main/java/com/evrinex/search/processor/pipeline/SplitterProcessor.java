/*
 * Stores the split location of the shard each entry is written to, and on commit sends that
 * location on the "MsgShardSplitter" queue. Because process overwrites the stored value and commit
 * consumes it, commit announces the location from the last entry process saw.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.seek.common.entry.Entry;

import org.apache.log4j.Logger;

public class SplitterProcessor extends ProcessorChainTransactional {
	private static final Logger LOGGER = Logger.getLogger(SplitterProcessor.class);

	private final String path;

	/**
	 * Set by process, then read and reset by commit; null means there is nothing to announce.
	 */
	private String shardLocation = null;	

	public SplitterProcessor(final Processor nextProcessor, final String path) {

		super(nextProcessor);
		this.path = path;
	}

	@Override
	public void commit() throws ProcessorException {
		
		// The parent commit runs first. If it throws, no splitter message is sent and the stored
		// location is kept.
		super.commit();
		if (shardLocation == null) {
			return;
		}
		
		//notify the ShardSplitter that it needs to perform splitting on the current shard
		try {
						
			final Message message = new Message("MsgShardSplitter", shardLocation);
			message.send();
			LOGGER.info("shard splitter called on '" + shardLocation + "'.");
		}catch (Exception e) {
			
			LOGGER.error("message could not be sent to shard splitter for '" + shardLocation + "'.");
			throw new ProcessorException(e);
		} finally {
			// Cleared even when sending fails, so each stored location is announced at most once.
			shardLocation = null;
		}
	}
	
	public com.evrinex.framework.pipeline.message.Message process(final com.evrinex.framework.pipeline.message.Message message) throws ProcessorException {
		
		if(message instanceof MapMessage) {
			
			final Entry entry = (Entry)((MapMessage)message).getValue("ENTRY_OBJECT");
			if(entry != null) {
				
				try {
					// Built from path, "/", the encoded feed id and the filename part of the
					// entry's INPUT_LOCATION, with no separator between the last two.
					shardLocation = path + "/" + EntryEncoder.encodeFeed(entry.getFeedId(), true) + 
					IOUtils.extractFilename((String)((MapMessage)message).getValue("INPUT_LOCATION"));
				} catch (EncodingException e) {
					LOGGER.error("feed id could not be encoded: '" + entry.getFeedId() + "'.", e);					
					throw new ProcessorException(e);
				}
				
			}
		
		}
		
		if (getNextProcessor() != null) {
			
			return getNextProcessor().process(message);
		}
		return message;
	}
	
}
