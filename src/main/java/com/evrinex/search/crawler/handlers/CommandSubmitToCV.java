package com.evrinex.search.crawler.handlers;

import com.evrinex.cv.extractor.dispatchers.ParallelSchedulerDispatcher;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileActionExtensionFilter;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.PropertiesManager;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;

/**
 * Queue command handler that submits the xml files of a shard to the
 * parallel scheduler.
 */
public class CommandSubmitToCV implements INetServerCommandHandler {
    private static final Logger LOGGER = Logger.getLogger(CommandSubmitToCV.class);
    public static final String COMMAND_SUBMIT_TO_CV = "SubmitToCV";
    public static final String COMMAND_CRAWL_SYNC = "sync";

    @Override
    public String usage() {
	return COMMAND_SUBMIT_TO_CV + " < path to shard >";
    }

    /**
     * One pool of 30 threads is shared by every execution of this command, so large shards queue
     * behind one another.
     */
    static ThreadPool pool = new ThreadPool(30);
    
    @Override
    public void execute(String[] params, DataOutputStream ds) throws IOException {
        	
    	try {
    		
    		// params[0] is the location listed. Only objects ending in ".xml" reach the action,
    		// and each one is handed to the pool. The command therefore returns before any
    		// dispatch has finished.
    		// listed in the storage the parallel scheduler reads them from (the configured one, default bucket)
    		FileFactory.getDownloaderInstance(FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER), PropertiesManager.getProperties().getProperty("com.evrinex.bucket")).getFileInfo(params[0] 
    				, new FileAction(new FileActionExtensionFilter(".xml")) {

					int count = 0;
						
				     
					@Override
					public void execute(S3Object object) {
						// a local key has lost the path's root slash; an S3 read drops it again
						pool.assign( new Multi("/" + object.getKey()));
					}
					
					});
			
    	} catch (Exception ex) {
    		LOGGER.error("Error submitting shard to CV", ex);
    		throw new IOException("Error submitting shard to CV", ex);
    	}
    	
    }
    
    public static void main (String [] argv) {
    	try {
    		
    		String [] p = new String [1];
    		p[0] = "/data/partatom/crawled/C53B/67DA/";
    		// A null stream works here because execute never writes to ds.
    		new CommandSubmitToCV().execute(p, null);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static class Multi implements Runnable {
    	String file;
    	
    	public Multi(final String file) {
    		this.file = file;
    	}
    	
		@Override
		public void run() {
			
            ParallelSchedulerDispatcher.MsgParallelScheduler cvMessage = null; 
    		String bucket = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");

			try {
                // The 50000 here is fixed. ConversionServiceProcessor passes
                // com.evrinex.precrawler.shard.maxcapacity in this position instead.
                cvMessage = new ParallelSchedulerDispatcher.MsgParallelScheduler(file, 0, 50000, false, bucket);
    	        Message message = new Message(ParallelSchedulerDispatcher.Topic, cvMessage.toXML());
    	        ParallelSchedulerDispatcher dispatcher = new ParallelSchedulerDispatcher();
    	        // This handles the message directly on the pool thread rather than sending it to
    	        // the queue.
    	        dispatcher.process(message);
				
			} catch (Exception e) {
				e.printStackTrace();
				// cvMessage is still null if its constructor threw, so there is nothing to print.
				if (cvMessage != null) {
					System.err.println("Error sending this message: '" + cvMessage.toXML() + "'. ");
				}
			}
			
            
            
		}
		
    }
    
}
