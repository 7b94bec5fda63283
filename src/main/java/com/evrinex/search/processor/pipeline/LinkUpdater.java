/*
 * Rewrites the links of the entry in a MapMessage in place, then forwards the message. Via and
 * alternate relationships become related, and a link with an empty type gets one looked up in
 * configuration by the file extension of its href. Both changes are checked independently on each
 * link in a single pass.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Updates the links of an entry: via and alternate links become related links,
 * and links without a type get one from their file extension.
 */
public class LinkUpdater extends ProcessorChainTransactional {

	private static final Logger LOGGER = Logger.getLogger(LinkUpdater.class);
	
	/**
	 * Constructor
	 */
	public LinkUpdater(final Processor nextProcessor) {
		super(nextProcessor);
	}

	/**
	 * Process the entry message.
	 * 
	 * @param message 	the message containing the entry whose links are updated.
	 */
	public Message process(final Message message) throws ProcessorException {
		
		if(message instanceof MapMessage) {			
			final Entry entry = (Entry)((MapMessage)message).getValue("ENTRY_OBJECT");
			
			if(entry != null && entry.getLinks() != null && !entry.getLinks().isEmpty()) {					
				
				for (Iterator link = entry.getLinks().iterator(); link.hasNext();) {						
					Link currentLink = (Link) link.next();
					
					// Only these two relationships are rewritten, and every other relationship,
					// including related, is left as it is.
					if(Link.Relationship.VIA.equals(currentLink.getRelationship()) || Link.Relationship.ALTERNATE.equals(currentLink.getRelationship())) {
						
						currentLink.setRelationship(Link.Relationship.RELATED);
						LOGGER.info("This link: '" + currentLink.getHref() + "' relationship will be set to related.");						
					}
					
					if(StringUtil.isEmpty(currentLink.getType())) {
						
						// The empty-string default lets an href without an extension skip the
						// lookup below.
						String extension = IOUtils.getFileExtension(currentLink.getHref(), "");
						
						if(!StringUtil.isEmpty(extension)) {
							
							// The key uses the lowercased extension, so an extension of "PDF"
							// looks up "extension.pdf". A link that already has a type never
							// reaches this line.
							currentLink.setType(PropertiesManager.getProperties().getProperty("extension."+ extension.toLowerCase()));
							LOGGER.info("Added type '" + currentLink.getType() + "' for link '" + currentLink.getHref() + "'.");
						}
						
					}
					
				}	
			}
		}
		
		if (getNextProcessor() != null) {
			
			return getNextProcessor().process(message);
		}
		return message;
	}
}
