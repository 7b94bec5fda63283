/*
 * Runs the pre-crawl command on the raw text of a queued message, passing that text as the
 * command's only parameter. The command writes its response into an in-memory stream that is
 * closed without being read, so no next-stage message is sent from here.
 */
package com.evrinex.search.precrawler.dispatchers;

import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.search.precrawler.handlers.CommandPreCrawl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.apache.log4j.Logger;

/**
 * This is a non-ideal pipeline implementation of Pre-crawl. 
 * 
 *
 */
public class DispatcherPreCrawlBatch implements IMessageDispatcher {

    private static final Logger LOGGER = Logger.getLogger(DispatcherPreCrawlBatch.class);
    /**
     * Topic Name
     */
    public static final String TOPIC = "MsgPreCrawlBatch"; 
    
    
    /**
     * Construction of this object
     */
    public DispatcherPreCrawlBatch() {
        
    }
      
    /**
     * Process the message
     * @param message Message to be Processed
     * @return true if the message was processed
     */
	public boolean process(Message message) {
		
		// Any failure, including one from the command itself, leaves as a RuntimeException that
		// carries only the original exception's message text, not the exception as its cause.
		try {
	            LOGGER.info("### Precrawling " + message.getMessage());
	            DataOutputStream dataOutputStream = null;
	            CommandPreCrawl commandPreCrawl = null;
	            ByteArrayOutputStream byteOutputStream = null;
	            
	            try {
	            	
	                byteOutputStream = new ByteArrayOutputStream();
	                dataOutputStream = new DataOutputStream(byteOutputStream);
	                // The message body is passed on unchanged, whereas StartPreCrawlDispatcher
	                // first deserializes a WorkflowMessage and passes its file location.
	                final String[] precrawlCommandParams = new String[1];
	                precrawlCommandParams[0] = message.getMessage();
	                
	                commandPreCrawl = new CommandPreCrawl();
	                commandPreCrawl.execute(precrawlCommandParams, dataOutputStream);
	                LOGGER.info("##Successfully precrawled " + message.getMessage());

	            } finally {
	                // Errors while closing are only logged, so they never replace the command's
	                // own outcome.
	                try {
	                    if (byteOutputStream != null) {
	                        byteOutputStream.close();
	                        byteOutputStream = null;
	                    }
	                    if (dataOutputStream != null) {
	                        dataOutputStream.close();
	                        dataOutputStream = null;
	                    }
	                } catch (Exception log) {
	                    LOGGER.error(log);
	                }
	            }
        } catch (Exception e) {
        		throw new RuntimeException(e.getMessage());
        }
        // Reached only when the command returned normally.
        return true;
    }
}
