package com.evrinex.search.cadcontentextractor;

import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.search.cadcontentextractor.dispatchers.DWFDispatcher;
import com.evrinex.search.cadcontentextractor.dispatchers.DWGDispatcher;

/**
 * Message queue consumer that dispatches DWF and DWG messages to their extractors.
 *
 */
public class Extractor extends BaseMQ {
		
    /** Starts the extractor.
     *  
     * @param argv command line options
     */ 
    @SuppressWarnings("unchecked")
    public static final void main(String[] argv) throws Exception {
        try {
        	// Create and initialize the object
            Extractor extractor = new Extractor();
            extractor.init(argv);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Initializes the main process.
     *
     * @param argv command line options
     * 
     */
    @SuppressWarnings("unchecked")
	public void init(String[] argv) throws Exception {
        super.init();
    }  
    
    @Override
	public void initDispatcherMap() {
    	super.initDispatcherMap();
    	registerDispatcher(DWFDispatcher.TOPIC_DWF,new DWFDispatcher());
    	registerDispatcher(DWGDispatcher.TOPIC_DWG,new DWGDispatcher());
    }
}
