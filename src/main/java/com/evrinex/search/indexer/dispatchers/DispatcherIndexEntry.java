/*
 * Indexes one entry per broadcast message: the payload becomes an Entry, is turned into a document
 * with the indexer's own analyzer, and is added to the index.
 */
package com.evrinex.search.indexer.dispatchers;

import com.evrinex.framework.queue.IBroadcastDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.search.indexer.IndexEntryExtractor;
import com.evrinex.search.indexer.IndexerEntryExclusionException;
import com.evrinex.search.indexer.LuceneIndexer;
import com.evrinex.seek.common.entry.Entry;

import org.apache.log4j.Logger;

public class DispatcherIndexEntry implements IBroadcastDispatcher {
	private static final Logger LOGGER = Logger.getLogger(DispatcherIndexEntry.class);
	private static int counter=0;		
		
	public boolean process(Message message) {	
		try {			
			LuceneIndexer indexer = LuceneIndexer.getInstance(false);
			Entry entry = new Entry(message.getMessage());			
			indexer.addToIndex(IndexEntryExtractor.extractDocument(entry, indexer.getAnalyzer()));
			LOGGER.info("Processed entry is: '" + entry.getId() + "'.");			
		} catch (IndexerEntryExclusionException e) {
			LOGGER.warn(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Failed to index the entry :'" + message.getMessage() + "'.",e);			
		}

		// True is returned in every case, including when indexing failed.
		return true;
	}
}
