package com.evrinex.framework.api.amazon.response;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Error reply of an SQS action: ErrorResponse › Error › Type, Code, Message. Other elements
 * (Detail, RequestId) are skipped.
 */
public class ErrorResponse {
	public Err Error;

	public static class Err {
		public String Type;
		/**
		 * For example AWS.SimpleQueueService.NonExistentQueue.
		 */
		public String Code;
		public String Message;
	}

	private static XStream xstream = new XStream(new DomDriver());

	static {
		xstream.allowTypes(new Class[] { ErrorResponse.class, Err.class });
		xstream.ignoreUnknownElements();
		xstream.alias("ErrorResponse", ErrorResponse.class);
	}

	public static ErrorResponse fromXML(String xml) {
		return (ErrorResponse) xstream.fromXML(xml);
	}
}
