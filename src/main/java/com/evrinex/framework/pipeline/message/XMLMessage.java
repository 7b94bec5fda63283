package com.evrinex.framework.pipeline.message;

import java.io.Reader;
import java.io.StringReader;

/**
 * Defines message as an xml object.  Extends StringMessage.
 * @see StringMessage
 */
public class XMLMessage extends StringMessage {
	public XMLMessage(String xmlMessage) {
		super(xmlMessage);
	}
	public String getXMLMessage() {
		return this.getMessage();
	}
	/**
	 * Returns a fresh reader each call, starting at the beginning; a null message throws
	 * NullPointerException.
	 */
	public Reader getXMLMessageReader() {
		return new StringReader(this.getMessage());
	}
}
