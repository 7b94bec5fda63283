/*
 * Runs a pattern processor chain, fetched from the Spring bean "preProcessor", over an entry's
 * summary, id and each content text, and gathers what it finds in a fresh AttributeTarget. It then
 * stores those attributes on the entry's item, creating a Part when the entry has none. The
 * getters for title, id and summary read the entry from the most recent extract call, so they need
 * extract to have run first.
 */
package com.evrinex.search.common.informationextract.attributeextract;

import com.evrinex.framework.InitializerException;
import com.evrinex.framework.spring.Spring;
import com.evrinex.search.common.informationextract.pattern.PatternProcessorChain;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.Part;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Used to extract Attributes from entry
 */
public class AttributeExtractor {
    
    private static final Logger LOGGER = Logger.getLogger(AttributeExtractor.class);
    /**
     * Replaced at the start of each extract call, so attributes from earlier calls do not carry
     * over.
     */
    private AttributeTarget attribTarg = new AttributeTarget();
    
    /**
     * Set by extract and kept after it returns; the string getters read from it.
     */
    private Entry inputEntry;
    
    /**
     * Fetched from Spring again on each extract call; if that lookup fails, only a warning is
     * logged and the chain from the previous call stays in place.
     */
    private PatternProcessorChain firstPattern;
    
    public String getTitleStr(){
        return inputEntry.getTitle();
    }
    
    public String getIdStr(){
        return inputEntry.getId();
    }
    
    public String getSumStr(){
        return inputEntry.getSummary();
    }
    
    public Category getCategory(){
        return null;
    }
    
    public Entry getEntry(){
        return null;
    }
    
    public AttributeTarget getTarget(){
    	return attribTarg;
    }
    
    public void getTaxonomy(){
    }
    
    public void getUnits(){
    }
        
    public Entry extract(Entry entry){
    	inputEntry = entry;
    	// A new target per call keeps attributes from one entry out of the next, even though this
    	// extractor instance is reused.
    	attribTarg = new AttributeTarget();
    	 try {
             firstPattern = (PatternProcessorChain)Spring.getBean("preProcessor");
         } catch (InitializerException e) {
             LOGGER.warn("an exception has been thrown when getting Bean");
         }
    	
    	String summStr = entry.getSummary();    	    	
    	String idStr = entry.getId();

    	
    	Collection<Content> conStrList = entry.getContents();
    	// Each source has its own try block, so a failure while processing the summary still lets
    	// the id and contents be processed; all of them add to the same target.
    	try{
    		if(summStr!=null){
        		firstPattern.process(attribTarg,summStr);
    		}
    	} catch (Exception e){
    		LOGGER.warn("an exception has been thrown when extracting summStr");
    	}
    		
    		
    	try{
    		if(idStr!=null){
    			firstPattern.process(attribTarg,idStr);
    		}	
    	} catch (Exception e){
    		LOGGER.warn("an exception has been thrown when extracting idStr");
    	}
    	
    	try{
	    	if(conStrList!=null&&conStrList.size()>0)
	    	{
	    		Iterator<Content> it = conStrList.iterator();
	    		while(it.hasNext()){			
	    			String contentStr = it.next().getContent();
	    			if(contentStr!=null){
						firstPattern.process(attribTarg,contentStr);	
	    			}
	    		}
	    		
	    	}
    	} catch (Exception e){
    		LOGGER.warn("an exception has been thrown when extracting contentStr");
    	}
    	
    	Item item = entry.getItem();
    	if (item == null) {
    		entry.setItem(new Part());
    		item = entry.getItem();
    	}
    	// Worked example: an item with 3 attributes and a target with 5 gets its set replaced by
    	// the 5; an item with 6 and a target with 2 ends up with 8. When the counts are equal, the
    	// set is replaced.
    	int oldAttributesCount = item.getPrimitiveAttributes()!=null? item.getPrimitiveAttributes().size() : 0;
    	int newAttributesCount = attribTarg.getPrimitiveAttributes()!=null?attribTarg.getPrimitiveAttributes().size() :0;
    	// the larger attribute set wins; otherwise the new ones are merged in
    	if(oldAttributesCount<=newAttributesCount)
    		item.setPrimitiveAttributes(attribTarg.getPrimitiveAttributes());
    	else
    		item.addAllPrimitiveAttributes(attribTarg.getPrimitiveAttributes());
    	
    	return entry;
    }
}
