/*
 * Pipeline stage that adds words from an entry to the shared Lexicon. It adds the tokens of the
 * item's manufacturer, if there is one, and then the tokens of each of the entry's contents. The
 * message is returned unchanged, so the chain passes it on.
 */
package com.evrinex.search.indexer.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.pipeline.message.EntryMessage;
import com.evrinex.search.lexicon.Lexicon;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class AddToLexicon extends ProcessorChain {
	public AddToLexicon(Processor nextProcessor) throws IOException {
		super(nextProcessor);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Message process(Message message) throws ProcessorException {
		// The chain must deliver an EntryMessage here, because any other message type fails this
		// cast.
		Entry entry = ((EntryMessage)message).getEntry();
		String manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
		List<String> tokens = null;
		// An entry without a manufacturer still has its contents added.
		if(!StringUtil.isEmpty(manufacturer)) {
			tokens = StringUtil.tokenize(manufacturer, true);
			for(String token : tokens) {
				Lexicon.addWord(token);
			}
		}
		Iterator<Content> iterator = entry.getContents().iterator();
		while(iterator.hasNext()) {
			Content content = iterator.next();
			tokens = StringUtil.tokenize(content.getContent(), true);
			for(String token : tokens) {
				Lexicon.addWord(token);
			}
		}
		return message;
	}
}
