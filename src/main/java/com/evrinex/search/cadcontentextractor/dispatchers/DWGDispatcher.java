/*
 * Same flow as the DWF dispatcher, but for the dwg topic. The XML text of each queued message is
 * deserialized with XStream into a KeyValueMessage and processed by the Spring bean dwgExtractor,
 * which is looked up on every call. True means the processor finished without an exception.
 */
package com.evrinex.search.cadcontentextractor.dispatchers;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.pipeline.message.EntryLinkMessage;

import org.apache.log4j.Logger;

public class DWGDispatcher implements IMessageDispatcher{
	static {
		// The aliases are registered once at class load so that XML element names in the payload
		// map to the pipeline message classes.
		XStream.alias("Message", Message.class);
		XStream.alias("KeyValueMessage", KeyValueMessage.class);
		XStream.alias("EntryLinkMessage", EntryLinkMessage.class); 
	}
	
	/** topic value */
	public static String TOPIC_DWG = "dwg";
	
    // Log4j category definition
	private static final Logger LOGGER = Logger.getLogger(DWGDispatcher.class);
	
	/* (non-Javadoc)
	 * @see com.evrinex.framework.queue.IMessageDispatcher#process(com.evrinex.framework.queue.Message)
	 */
	@Override
	public boolean process(com.evrinex.framework.queue.Message message) {
		try {
			KeyValueMessage msg = (KeyValueMessage) XStream.getXStream().fromXML(message.getMessage());
			if(msg != null){
				Processor processor = (Processor) Spring.getBean("dwgExtractor");
				processor.process(msg);
				return true;
			} 
			// Reached when the XML deserializes to null; the message is reported as not handled.
			LOGGER.warn("The key value message is null. The original message is: '" + message.getMessage() + "'.");
		} catch (Exception e) {
			LOGGER.warn("Error in processing a DWG message. The message is: '" + message.getMessage() + "'.", e);
		}
		return false;
	}
	 

}
