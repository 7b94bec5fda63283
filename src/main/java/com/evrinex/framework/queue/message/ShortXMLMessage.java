/*
 * Message subtype that adds no behaviour: both constructors pass the topic and either a JMS
 * message or a string straight to Message.
 */
package com.evrinex.framework.queue.message;

import com.evrinex.framework.queue.Message;

import javax.jms.JMSException;

public class ShortXMLMessage extends Message {

	public ShortXMLMessage(String topic, javax.jms.Message msg) throws JMSException {
		super(topic,msg);
	}

	public ShortXMLMessage(String topic, String string) {
		super(topic,string);
	}

}
