package com.evrinex.framework.api.amazon.response;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.List;

/**
 * Reply of the SQS ReceiveMessage action:
 * ReceiveMessageResponse › ReceiveMessageResult › Message*. Other elements are skipped.
 */
public class ReceiveMessageResponse {
	/**
	 * Empty when the queue had nothing to deliver; null when the reply has no result element.
	 */
	public List<SQSMessage> ReceiveMessageResult;

	private static XStream xstream = new XStream(new DomDriver());

	static {
		xstream.allowTypes(new Class[] { ReceiveMessageResponse.class, SQSMessage.class });
		xstream.ignoreUnknownElements();
		xstream.alias("ReceiveMessageResponse", ReceiveMessageResponse.class);
		xstream.alias("Message", SQSMessage.class);
	}

	public static ReceiveMessageResponse fromXML(String xml) {
		return (ReceiveMessageResponse) xstream.fromXML(xml);
	}
}
