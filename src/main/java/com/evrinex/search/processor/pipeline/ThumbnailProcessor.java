/*
 * Gives the entry in a MapMessage a hosted thumbnail link when it has no thumbnail yet, then
 * forwards the message. isThumbnailPresent decides whether one is needed. Otherwise the first link
 * that carries a generated thumbnail file supplies the href for one new THUMBHOSTED link, which is
 * added both as a thumbnail link and as an ordinary link.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import org.apache.log4j.Logger;

/**
 * Adds a hosted thumbnail link to an entry that has none, using the first
 * generated thumbnail file found among its links.
 */
public class ThumbnailProcessor extends ProcessorChainTransactional {

    private static final Logger LOGGER = Logger.getLogger(ThumbnailProcessor.class);
    
    /**
     * Constructor
     */
    public ThumbnailProcessor(final Processor nextProcessor) {
        super(nextProcessor);
    }
    
    /**
     * Process the map message.
     * 
     * @param message   the message containing an entry to be processed.
     */
    public Message process(final Message message) throws ProcessorException {
        
        if(message instanceof MapMessage) { 
            
            final Entry entry = (Entry) ((MapMessage) message).getValue("ENTRY_OBJECT");
 
            if (entry != null && !isThumbnailPresent(entry)) {
                
                Link thumbLink = null;
                
                //check generated thumbnails 
               if( entry.getLinks() != null ) {
                  
                   // Links are scanned in collection order and the loop stops at the first match,
                   // so at most one thumbnail link is created even when several links have
                   // thumbnail files.
                   for (Link link : entry.getLinks()) {
                	   
                       if (link.getThumbnailFile() != null) {
                    	   
                           thumbLink = new Link();                        
                           thumbLink.setHref(link.getThumbnailFile());
                           thumbLink.setRelationship(Link.Relationship.THUMBHOSTED);
                           
                           break;
                       }//if
                   }//for
               }//if
               
               if(thumbLink != null) {
                   
                   // The link is added only after the loop ends, so the link collection is not
                   // changed while it is being iterated.
                   entry.addThumbnailLink(thumbLink);
                   entry.addLink(thumbLink);
               }
            }
            
            
        }
        
        if (getNextProcessor() != null) {
            
            return getNextProcessor().process(message);
        }
        return message;
    }
    
    private boolean isThumbnailPresent(Entry entry) {
        
    	// Any non-null thumbnail collection counts as present, even an empty one, so such an entry
    	// never gets a generated thumbnail.
    	if (entry.getThumbnailLinks() != null) {
    		return true;
    	}
    	
    	if (entry.getLinks() != null){

    		for (Link link : entry.getLinks()) {
    			// An existing THUMB or THUMBHOSTED link also counts, which stops a second pass
    			// from adding another hosted thumbnail.
    			if (link.getRelationship() == Link.Relationship.THUMB
    					|| link.getRelationship() == Link.Relationship.THUMBHOSTED
    			){
    				return true;
    			}
    		}
    	}
    	
    	return false;
    }
}
