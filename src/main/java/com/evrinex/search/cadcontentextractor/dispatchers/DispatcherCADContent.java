/*
 * Broadcast dispatcher that wraps each message's text in an HTTP FileMessage, passing the same
 * text as both of the first two arguments, and runs it through the Spring bean cadProcessorChain.
 */
package com.evrinex.search.cadcontentextractor.dispatchers;

import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.queue.IBroadcastDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.spring.Spring;

import org.apache.log4j.Logger;

public class DispatcherCADContent implements IBroadcastDispatcher {
	/** Log4j category definition */
	private static final Logger LOGGER = Logger.getLogger(DispatcherCADContent.class);
	
	@Override
	public boolean process(Message message) {
		ProcessorChain processor = null;
		try{
			processor = (ProcessorChain) Spring.getBean("cadProcessorChain");
			processor.process(new FileMessage(message.getMessage(),message.getMessage(),FileMessage.Protocol.HTTP));
			return true;
		}catch(Exception e){
			// Any failure is printed and reported as false rather than rethrown.
			e.printStackTrace();
			return false;
		}
	}

}
