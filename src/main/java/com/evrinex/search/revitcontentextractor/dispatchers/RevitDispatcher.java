/*
 * Turns queue messages on the "revit" topic into KeyValueMessage objects parsed from XML and
 * passes them to the revitExtractor processor bean. process returns true only when that call
 * completes; a null parse result or any exception is logged with the raw body and yields false.
 */
package com.evrinex.search.revitcontentextractor.dispatchers;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.pipeline.message.EntryLinkMessage;

import org.apache.log4j.Logger;

public class RevitDispatcher implements IMessageDispatcher {
	static {
		// Registered at class load so these XML element names map to the message classes.
		XStream.alias("Message", Message.class);
		XStream.alias("KeyValueMessage", KeyValueMessage.class);
		XStream.alias("EntryLinkMessage", EntryLinkMessage.class);
	}

	public static String TOPIC_REVIT = "revit";
	private static final Logger LOGGER = Logger.getLogger(RevitDispatcher.class);

	@Override
	public boolean process(com.evrinex.framework.queue.Message msg) {
		try {
			// A payload that parses to another type fails this cast and is handled by the catch
			// below.
			KeyValueMessage kv = (KeyValueMessage) XStream.getXStream().fromXML(msg.getMessage());
			if (kv != null) {
				Processor processor = (Processor)Spring.getBean("revitExtractor");
				processor.process(kv);
				return true;
			} else {
				LOGGER.warn("The key value message is null. The original message is: '" + msg.getMessage() + "'.");
			}
		} catch (Exception e) {
			LOGGER.warn("Error in processing the Revit message. The message is: '" + msg.getMessage() + "'.", e);
		}
		return false;
	}


}
