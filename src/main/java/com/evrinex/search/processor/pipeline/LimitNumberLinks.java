package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.search.common.pipeline.message.EntryMessage;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class LimitNumberLinks extends ProcessorChain {
	private static final Logger LOGGER = 
		Logger.getLogger(LimitNumberLinks.class);
	
	/**
	 * A zero or negative limit disables trimming.
	 */
	private final int LIMIT;
	
	public LimitNumberLinks(Processor nextProcessor, int maxLinkLimit) {
		super(nextProcessor);
		LIMIT = maxLinkLimit;
	}
	
	@Override
	public Message process(Message message) throws ProcessorException {
		//Apply processor to entry messages but only if the link limit is positive
		if(message instanceof EntryMessage && LIMIT > 0) {					
			EntryMessage em = (EntryMessage) message;
			//Entry to be processed			
			Entry entry = em.getEntry();
			//Does the entry have more links than allowed?
			if(entry != null && entry.getLinks() != null && entry.getLinks().size() > LIMIT) {	
				List<Link> ln = getSortedLinks(entry.getLinks());	
				// Keeps the first LIMIT links of the sorted list; setLinks receives a subList view
				// of that list.
				entry.setLinks(ln.subList(0, LIMIT));
			}
		}

		//Pass the message to next processor
		if(getNextProcessor() != null) {
			return getNextProcessor().process(message);
		} else {
			return message;
		}
	}
	
	// Sort collection of links based on some rules.
	// 1: Hosted manufacturer logos and thumbnails (MANUFLOGOHOSTED, THUMBHOSTED)
	// 2: Sort file links, dwg first, pdf second and rest after
	private List<Link> getSortedLinks(Collection<Link> links) {
		// dwgFiles is the insert index for dwg links (the number of hosted links so far); pdfFiles
		// is the insert index for pdf links (hosted plus dwg). Inserting at the front of each
		// group reverses arrival order: pdf A, dwg B, thumb C, other D, dwg E gives C, E, B, A, D.
		int dwgFiles = 0, pdfFiles = 0;
		// List containing sorted links.
		List<Link> linksSorted = new ArrayList<Link>(links.size());
		for (Link l : links) {
			if(l.getRelationship() == Link.Relationship.MANUFLOGOHOSTED || l.getRelationship() == Link.Relationship.THUMBHOSTED) {
				linksSorted.add(0, l); // Add it to the beginning of the list
				dwgFiles++; // Sum one to increase offset 
				pdfFiles++; // Sum one to increase offset
			}
			else if(l.getHref() != null && l.getHref().toLowerCase().endsWith(".dwg")) {
				linksSorted.add(dwgFiles, l); // Add it after manuflogo and/or thumbnail
				pdfFiles++; // Sum one to increase offset
			}
			else if(l.getHref() != null && l.getHref().toLowerCase().endsWith(".pdf")) {
				linksSorted.add(pdfFiles, l); // Add it after manuflogo and/or thumbnail and after dwgs
			}
			else {
				linksSorted.add(l); // Basically any other type of link (url, video, image, thumbnail, ...)
			}
		}
			
		return linksSorted;
	}
}
