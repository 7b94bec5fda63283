/*
 * Pipeline step that runs native CAD extraction on the text of a StringMessage and forwards the
 * resulting XML, as an XMLMessage, to the next processor. Messages of other types pass back
 * unchanged. So does the input when the chain has no next processor, or when extraction reports an
 * error.
 */
package com.evrinex.search.cadcontentextractor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.pipeline.message.StringMessage;
import com.evrinex.framework.pipeline.message.XMLMessage;
import com.evrinex.jni.Holder;
import com.evrinex.jni.TestMain;

import org.apache.log4j.Logger;

public class CADContentExtraction extends ProcessorChain{
	
	/** Logger */
    private static final Logger LOGGER = Logger.getLogger(CADContentExtraction.class);
	
	@SuppressWarnings("unchecked")
	public CADContentExtraction(Processor nextProcessor) {
		super(nextProcessor);		
	}
	
        
    @Override
    public Message process(Message message) throws ProcessorException {
    	if (message instanceof StringMessage && getNextProcessor() != null) {
    		TestMain extractor = new TestMain();
    		Holder holder = new Holder();
    		extractor.extract(((StringMessage)message).getMessage(), holder);
			// The Holder is filled in by extract(). A status of 0 is the only case that forwards;
			// any other value is logged.
			if(holder.getErrorStatus() == 0){
				return getNextProcessor().process(new  XMLMessage(holder.getXml()));
			} else {
				LOGGER.error("Error parsing this file '" + ((StringMessage)message).getMessage() + "'. Error status is: '" + holder.getErrorStatus() + "'.");
			}
    	}
    	return message;
    }
}
