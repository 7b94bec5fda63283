/*
 * Pipeline stage that publishes each entry it receives as an index-entry queue message, logs the
 * entry id, and returns the message unchanged.
 */
package com.evrinex.search.indexer.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.search.common.pipeline.message.EntryMessage;
import com.evrinex.search.indexer.message.MsgIndexEntry;

import java.io.IOException;

import org.apache.log4j.Logger;

public class BroadcastIndexEntryMessage extends ProcessorChain {
	public BroadcastIndexEntryMessage(Processor nextProcessor) throws IOException {
		super(nextProcessor);
	}

	@Override
	public Message process(Message message) throws ProcessorException {
		MsgIndexEntry msg = new MsgIndexEntry(((EntryMessage)message).getEntry());
		// broadcast logs its own failures instead of throwing them, so a failed publish does not
		// stop the chain, and the id is logged after it either way.
		msg.broadcast();
		Logger.getLogger(BroadcastIndexEntryMessage.class).info("Broadcasting " + (( EntryMessage )message).getEntry().getId());
		(( EntryMessage )message).getEntry();
		return message;
	}
}
