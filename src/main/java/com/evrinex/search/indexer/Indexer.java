/*
 * Starts the indexing message-queue service. main builds an Indexer, runs BaseMQ's init, then
 * creates an AutoIndexer kept in a static field. The two overrides extend the base maps, binding
 * command names and message topics to their handlers.
 */
package com.evrinex.search.indexer;

import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.search.indexer.dispatchers.DispatcherIndexEntry;
import com.evrinex.search.indexer.dispatchers.IndexerDispatcher;
import com.evrinex.search.indexer.dispatchers.StartIndexerDispatcher;
import com.evrinex.search.indexer.handlers.CmdHandlerDelete;
import com.evrinex.search.indexer.handlers.CmdHandlerIndex;
import com.evrinex.search.indexer.handlers.CmdHandlerOptimize;
import com.evrinex.search.indexer.message.MsgIndexEntry;
import com.evrinex.seek.indexer.handlers.AttribCount;
import com.evrinex.seek.indexer.handlers.CommandIndex;

import org.apache.log4j.Logger;

public class Indexer extends BaseMQ {
	private final static Logger LOGGER = Logger.getLogger(Indexer.class);
    private static AutoIndexer periodicIndexer = null;

    public static final void main(String[] args) throws Exception {
    	// A startup failure is printed and rethrown, so no AutoIndexer is created.
    	try {
    		Indexer indexer = new Indexer();
    		indexer.init();
            periodicIndexer = new AutoIndexer();
    	} catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
    }

	@Override
	public void initCommandMap() {
		super.initCommandMap();
		registerCommand("IndexOld", new CmdHandlerIndex());
		registerCommand("Optimize", new CmdHandlerOptimize());
		registerCommand("delete", new CmdHandlerDelete());
		registerCommand("Index", new CommandIndex());
		registerCommand("attribs", new AttribCount());		
	}

	@Override
	public void initDispatcherMap() {
		super.initDispatcherMap();
		registerDispatcher(IndexerDispatcher.TOPIC_INDEX, new IndexerDispatcher());
		registerDispatcher(MsgIndexEntry.TOPIC_INDEX_ENTRY, new DispatcherIndexEntry());
		registerDispatcher("StartIndexer", new StartIndexerDispatcher());
	}
}
