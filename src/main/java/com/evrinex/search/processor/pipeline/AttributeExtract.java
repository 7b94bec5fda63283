/*
 * Runs attribute extraction on each incoming entry and forwards a new EntryMessage with the
 * enriched entry to the next processor. It then cleans the extractor's target and returns the
 * incoming message unchanged.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.search.common.informationextract.attributeextract.AttributeExtractor;
import com.evrinex.search.common.pipeline.message.EntryMessage;
import com.evrinex.seek.common.entry.Entry;

import org.apache.log4j.Logger;

public class AttributeExtract extends ProcessorChain {
	private static final Logger LOGGER = Logger.getLogger(AttributeExtract.class);

	private AttributeExtractor attribExtractor;

	public AttributeExtract(Processor nextProcessor) {
		super(nextProcessor);
		this.attribExtractor = new AttributeExtractor();
	}

	@Override
	public Message process(Message message) throws ProcessorException {
		// Assumes every message is an EntryMessage; any other type fails this cast.
		Entry entry = ((EntryMessage) message).getEntry();
		Entry entryWithAttrib =  null;
		try {
			entryWithAttrib = attribExtractor.extract(entry);
		} catch (Exception e) {
			LOGGER.warn("an exception has been thrown when extracting attributes. entryId: '" +
					entry.getId() + "'.");
			// Falling back to the original entry lets the chain go on even when extraction fails.
			entryWithAttrib = entry;			
		}
		
		try {
			if(getNextProcessor() != null)
				getNextProcessor().process(new EntryMessage(entryWithAttrib));
		} finally {
			// Cleanup runs after the downstream chain has returned, also when that chain
			// throws.
			attribExtractor.getTarget().clean(); // teardown etc
		}
		return message;
	}
}
