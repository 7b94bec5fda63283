package com.evrinex.search.processor.dispatchers;

import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.search.processor.util.Splitter;

import org.apache.log4j.Logger;

/**
 * Dispatcher is responsible for accepting the message to split a shard folder
 *
 */
public class ShardSplitterDispatcher implements IMessageDispatcher{
    /** This is the logger reference */
    private static final Logger LOGGER = Logger.getLogger(ShardSplitterDispatcher.class);
    
    public final static String TOPIC  = "MsgShardSplitter";
    
    /**
     * The message is the folder to split, see {@link Splitter}
     */
    @Override
    public boolean process(Message msg) {
        String shardFolder = msg.getMessage();
       try{
           Splitter.split(shardFolder);
           
           return true;
       }catch(Exception e){
           LOGGER.error("Exception when split folder:" + shardFolder);
           LOGGER.error(e);
       }
        return false;
    }

}
