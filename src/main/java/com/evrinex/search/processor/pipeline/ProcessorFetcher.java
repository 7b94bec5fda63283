package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.pipeline.message.MetricsMessage;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.search.common.util.ShardUtil;
import com.evrinex.search.precrawler.PreCrawlerConstants;
import com.evrinex.seek.common.entry.Entry;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The fetch processor. Reads the entries of an input location and fetches them
 * one at the time, sending them down the processing chain.
 */
public class ProcessorFetcher extends ProcessorChainTransactional {

	private static final Logger LOGGER = Logger.getLogger(ProcessorFetcher.class);

	/**
	 * Constructor
	 */
	public ProcessorFetcher(final Processor nextProcessor) {
		super(nextProcessor);
	}

	/**
	 * Process the input location message.
	 * 
	 * @param message 	the message containing the input location to be fetched.
	 */
	public Message process(final Message message) throws ProcessorException {
		
		XMLEntryReader entriesReader = null;
		
		final MetricsMessage metricsMessage = new MetricsMessage();
		String lastFetchedEntryId = null;
		String lastProcessedEntryId = null;
		String folderLocation = null;
		String feedID = "";
		String feedFolder = "";
		String shardName = "";
		boolean isShard = true;
		
		if(message != null && message instanceof MapMessage) {
			
			folderLocation = (String)((MapMessage)message).getValue("INPUT_LOCATION");			
			feedID = (String)((MapMessage)message).getValue("FEED_ID_KEY");

			if(!StringUtil.isEmpty(feedID)) {
				try {
					feedFolder = EntryEncoder.encodeFeed(feedID, true);
				} catch (EncodingException e) {
					LOGGER.error(e);
					feedFolder = "";
				}	
			}
			shardName =  folderLocation.substring( folderLocation.lastIndexOf("/") + 1);
			
			//start global transaction
			startTransaction();
			
			try {
				String toLocation = null;
				
				//let's calculate here the processed files 
				if(!StringUtil.isEmpty(feedFolder) && !StringUtil.isEmpty(shardName) ) {
					
					toLocation = PropertiesManager.getProperties().getProperty("processed.entry.dir") + "/" + feedFolder + shardName;
					isShard = true;
				} else {
					
					toLocation = "";
					isShard = false;
				}
				
				entriesReader = new XMLEntryReader( folderLocation);
				Entry entry = null;
				String currentFeedID = "";
				String lastFeedID = "";
				int nEntries = 0;
				String currentFeedFolder = null;				
				while ((entry = entriesReader.readEntry()) != null) {					
					nEntries++;
					
					currentFeedID = entry.getFeedId();					
					if(lastFeedID.length() <= 0) {
						
						lastFeedID = new String(currentFeedID);
					}
					
					lastFetchedEntryId = entry.getId();
					
					//check if there is anything next in the processing chain
					//if not, just read the entry in memory
					if(getNextProcessor() != null) {
						
						try {
						
							//a shard needs to be saved... let's compose the shard name							
							if(!isShard && (nEntries > PreCrawlerConstants.SHARD_MAX_CAPACITY || lastFeedID.compareTo(currentFeedID) != 0)) {
								
								try {
									nEntries = 1;									
									//close & commit the shard
									commit();
									
								}finally {
									
									//calculate the new feed folder
									if(lastFeedID.compareTo(currentFeedID) != 0) {
										
										lastFeedID = new String(currentFeedID);									
									}
									
									currentFeedFolder = EntryEncoder.encodeFeed(currentFeedID, true);
									toLocation = PropertiesManager.getProperties().getProperty("processed.entry.dir") + "/" + 
									currentFeedFolder + ShardUtil.getNewShardName(new Date(), null);
									
									startTransaction();
									
								}
							}
							
							if(StringUtil.isEmpty(toLocation)) {
								
								currentFeedFolder = EntryEncoder.encodeFeed(currentFeedID, true);
								toLocation = PropertiesManager.getProperties().getProperty("processed.entry.dir") + "/" + 
									currentFeedFolder + ShardUtil.getNewShardName(new Date(), null);							
							}
							
							if(StringUtil.isEmpty(toLocation)) {
								
								throw new ProcessorException("Cannot determine save location for shard");
							}
							
							//Send the entry to be processed down the chain.							
							final MapMessage processorMapMessage = new MapMessage();
							processorMapMessage.setValue("ENTRY_OBJECT", entry);
							processorMapMessage.setValue("INPUT_LOCATION", toLocation);
							
							//TODO check return value /error management
							getNextProcessor().process(processorMapMessage);
														
						}catch(Exception e) {
							
							//we do nothing in case of error, just log and go to the next entry
							LOGGER.error("Error. Entry id: " + entry.getId() + " threw an error", e);
						}
						
					}
					
					lastProcessedEntryId = entry.getId();					
					metricsMessage.addToMessageCounter();
					LOGGER.info("Fetching entry number: " + metricsMessage.getMessageCounter() + ".");
					LOGGER.info("Entry id " + entry.getId() + "' processed.");
				}

			} catch (Exception e) {
				LOGGER.error("Error reading the new entry. \n" + 
						"Last fetched entry id is: '" + lastFetchedEntryId + "'\n" +
						"Last processed entry id is: '" + lastProcessedEntryId + "'.");

				LOGGER.error("error thrown while processing entries.", e);
				
				//roll back the shard and stop processing
				rollback();
				
				return metricsMessage;
			} finally {
				
				if (entriesReader != null){
					
					try {
						
						entriesReader.close();
					} catch (Exception e) {}
				}
				
				//commit the shard
				commit();
			}
		}
		else {
			
			metricsMessage.setMessage("empty process message.");
			LOGGER.warn("empty process message.");
		}
		
		return metricsMessage;
	}
}
