/*
 * Receives queued messages whose body is XStream XML, turns each into a KeyValueMessage and passes
 * it to the processor registered as the "simpleExtractor" Spring bean, returning whether the
 * message was handed on.
 */
package com.evrinex.search.generalcontentextractor.dispatchers;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.pipeline.message.EntryLinkMessage;

import org.apache.log4j.Logger;

public class GeneralDispatcher implements IMessageDispatcher {
	
	/**
	 * Registers the XML element names once, when the class loads, so fromXML can map them back to
	 * these classes for every later message.
	 */
	static
	{
		XStream.alias("Message", Message.class);
		XStream.alias("KeyValueMessage", KeyValueMessage.class);
		XStream.alias("EntryLinkMessage", EntryLinkMessage.class);
	}
	public static String TOPIC_GENERAL_CONTENT = "generalcontent";
	private static final Logger LOGGER = Logger.getLogger(GeneralDispatcher.class);
	
	@Override
	public boolean process(com.evrinex.framework.queue.Message message)
	{
		KeyValueMessage kvm = null;
		try {
			// A parse error or a failed cast lands in the catch below, so the method returns false
			// instead of throwing.
			kvm = (KeyValueMessage)XStream.getXStream().fromXML(message.getMessage());
			if (null != kvm) {
				Processor processor = (Processor)Spring.getBean("simpleExtractor");
				processor.process(kvm);
				return true;
			}
			else
				LOGGER.warn("The key value message is null. The original message is: '" + message.getMessage() + "'.");
		} catch (Exception e) {
			LOGGER.warn("Error in processing a message. The message is: '" + message.getMessage() + "'.", e);
		}
		return false;
	}
}
