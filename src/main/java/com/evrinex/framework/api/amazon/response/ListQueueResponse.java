/*
 * Reads a ListQueues reply into public fields through one XStream instance, configured once in the
 * static block. fromXML only parses, and elements with no mapping are skipped.
 */
package com.evrinex.framework.api.amazon.response;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the SQS ListQueues action: ListQueuesResponse › ListQueuesResult › QueueUrl*, plus
 * ResponseMetadata › RequestId.
 */
public class ListQueueResponse {
	/**
	 * The queue URLs.
	 */
	public List<String> ListQueuesResult = new ArrayList<String>();
	public ResponseMetadata responseMetadata;

	public static class ResponseMetadata {
		public String RequestId;
	}

	private static XStream xstream = new XStream(new DomDriver());

	static {
		xstream.allowTypes(new Class[] { ListQueueResponse.class, ResponseMetadata.class });
		xstream.ignoreUnknownElements();
		xstream.alias("ListQueuesResponse", ListQueueResponse.class);
		// With QueueUrl aliased to String, each QueueUrl child of ListQueuesResult becomes one
		// entry of the list.
		xstream.alias("QueueUrl", String.class);
		// Maps the capitalised ResponseMetadata element onto the lower-case field.
		xstream.aliasField("ResponseMetadata", ListQueueResponse.class, "responseMetadata");
	}

	public static ListQueueResponse fromXML(String xml) {
		return (ListQueueResponse) xstream.fromXML(xml);
	}
}
