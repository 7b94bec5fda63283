/*
 * Drops from the entry in a MapMessage every link whose href matches a line of an exclusion file,
 * then forwards the message to the next processor. The constructor loads the file once into a set;
 * process only reads that set, so the list is fixed for the processor's lifetime. A missing or
 * empty file, or an empty file name, leaves the set empty, and process then passes messages
 * through unchanged.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Removes from an entry the links whose href is listed in an exclusion file,
 * then passes the message down the processing chain.
 */
public class LinkRemoval extends ProcessorChainTransactional {

	private static final Logger LOGGER = Logger.getLogger(LinkRemoval.class);

	/**
	 * Holds trimmed lines from the exclusion file, and a blank line adds the empty string. Hrefs
	 * are matched exactly as stored on the link, so an href with surrounding spaces never matches.
	 */
	private final Collection excludedFiles = new HashSet();
	
	/**
	 * Reads the excluded links, one per line, from the given file.
	 */
	public LinkRemoval(final Processor nextProcessor, final String filename) {
		
		super(nextProcessor);
		if(!StringUtil.isEmpty(filename)) {
			
			File file = new File(filename);
			if(file.exists()) {
				
				LOGGER.info("File was found: " + filename);
				BufferedReader reader = null;
				
				try {
					
					reader = new BufferedReader(new FileReader(file));
					String excludeFile = null;
					
					while( (excludeFile = reader.readLine()) != null) {
						
						excludedFiles.add(excludeFile.trim());
						
					}
					
				} catch ( IOException e) {
				    // Lines read before the failure stay in the set, so a partly read file still
				    // excludes those links.
				    LOGGER.warn("Error reading from file: '" + filename + "'.", e);
				} finally {
					
					if(reader != null) {
						
						try {
							
							reader.close();
							
						} catch (Exception e) {}
						
					}
					
				}
			} else {
				
				LOGGER.warn("Exclusion file not found -- make sure it is in the classpath." + filename);
			}
		}
	}	

	/**
	 * Process the entry message.
	 * 
	 * @param message 	the message containing the entry whose links are checked.
	 */
	public Message process(final Message message) throws ProcessorException {
		
		if(message instanceof MapMessage) {
			
			if(!excludedFiles.isEmpty()) {
				
				final Entry entry = (Entry)((MapMessage)message).getValue("ENTRY_OBJECT");
				if(entry != null && entry.getLinks() != null && !entry.getLinks().isEmpty()) {
					
					// Matches are gathered first and removed after the loop, because removing from
					// the link collection while iterating it would break the iterator.
					Collection linksToBeRemoved = new HashSet();
					
					for (Iterator link = entry.getLinks().iterator(); link.hasNext();) {
						
						Link currentLink = (Link) link.next();
						if(excludedFiles.contains(currentLink.getHref())) {

							linksToBeRemoved.add(currentLink);
							LOGGER.info("This link: '" + currentLink.getHref() + "' will be removed.");
						}
					}
					
					entry.getLinks().removeAll(linksToBeRemoved);
				}
				
			}
			
		}
		
		// Non-map messages and entries without links arrive here unchanged, and the next
		// processor's result replaces the message when there is one.
		if (getNextProcessor() != null) {
			
			return getNextProcessor().process(message);
		}
		return message;
	}
}
