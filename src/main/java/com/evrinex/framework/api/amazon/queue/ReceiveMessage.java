/*
 * Receives a batch of messages from a named SQS queue through a signed POST and parses the XML
 * into a ReceiveMessageResponse. Each SQSMessage in it carries a Body and a ReceiptHandle.
 * Receiving does not remove a message, which is why the runner passes each handle to DeleteMessage
 * once the message has been handled.
 */
package com.evrinex.framework.api.amazon.queue;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.api.amazon.response.ReceiveMessageResponse;
import com.evrinex.framework.api.amazon.response.SQSMessage;
import com.evrinex.framework.util.AmazonUtils;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;

import java.security.SignatureException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * <h1> ReceiveMessage </h1> 
 * API to Receive messages from a queue
 * 
 */
public class ReceiveMessage {
	static String ReceiveMessageAPI = PropertiesManager.getProperties().getProperty("com.evrinex.aws.api.receivemessage");
	static Logger LOGGER = Logger.getLogger(ReceiveMessage.class);
	
	public String getURL(String queue) throws SignatureException{
		HashMap<String, String> replacableTokens = new HashMap<String,String>();
		// The batch size is the constant RECEIVE_MESSAGE_COUNT, turned into text and placed into
		// the maxMessage token of the configured template.
		replacableTokens.put("maxMessage", Integer.toString(AWSConstants.RECEIVE_MESSAGE_COUNT));
		return AmazonUtils.getAWSAuthenticatedURL(AWSConstants.URL_SQS + queue, AmazonUtils.tokenizeQueryParam(ReceiveMessageAPI, replacableTokens));
	}
	
	/**
	 * An error response is rethrown and then wrapped with the queue name by the catch below, so
	 * failures from parsing and failures from the service look alike to callers.
	 */
	public ReceiveMessageResponse receive(String queue) throws AWSException {
		try {
			String response = new String(HttpUtils.postToServer(getURL(queue), null, (byte[])null));
			if(AmazonUtils.isErrorResponse(response)){
				throw new AWSException(response);
			}
			return ReceiveMessageResponse.fromXML(response);
			
		}catch(Exception e) {
			throw new AWSException("Failed to Receive Message from Q " + queue + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * Prints each received body and then deletes that message by its handle, so SQS does not
	 * deliver it again after its visibility timeout. A failed delete ends the loop, and the
	 * remaining messages stay in the queue.
	 */
	public static void main(String[] argv) {
		try {
			ReceiveMessageResponse response = new ReceiveMessage().receive("foo12-local");
			for(SQSMessage message : response.ReceiveMessageResult){
				System.out.println(message.Body);
				new DeleteMessage().delete("foo12-local", message.ReceiptHandle);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
