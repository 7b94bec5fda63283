/*
 * Deletes one message from a named SQS queue. It puts the receipt handle into a configured query
 * template, signs it against the queue's path under the SQS endpoint and posts it with no body.
 * Error responses and failures are raised as AWSException naming both the handle and the queue.
 */
package com.evrinex.framework.api.amazon.queue;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.util.AmazonUtils;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;

import java.security.SignatureException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * <h1> DeleteMessage </h1> 
 * API to Delete a SQS Message
 * 
 */
public class DeleteMessage {
	static String DeleteMessageAPI = PropertiesManager.getProperties().getProperty("com.evrinex.aws.api.deletemessage");
	static Logger LOGGER = Logger.getLogger(DeleteMessage.class);
	
	/**
	 * The queue string is joined directly onto the SQS endpoint, so any separator it needs must
	 * already be in one of the two.
	 */
	public String getURL(String queue, String receiptHandle) throws SignatureException{
		HashMap<String, String> replacableTokens = new HashMap<String,String>();
		replacableTokens.put("receiptHandle", receiptHandle);
		return AmazonUtils.getAWSAuthenticatedURL(AWSConstants.URL_SQS + queue, AmazonUtils.tokenizeQueryParam(DeleteMessageAPI, replacableTokens));
	}
	
	/**
	 * The handle is the ReceiptHandle taken from a message returned by ReceiveMessage.receive; an
	 * error response is rethrown and then wrapped by the catch below.
	 */
	public void delete(String queue, String receiptHandle) throws AWSException {
		try {
			String response = new String(HttpUtils.postToServer(getURL(queue, receiptHandle), null, (byte[])null));
			if(AmazonUtils.isErrorResponse(response)){
				throw new AWSException(response);
			}
		}catch(Exception e) {
			throw new AWSException("Failed to delete message " + receiptHandle + " from Q " + queue + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * Manual runner with a fixed queue name and handle.
	 */
	public static void main(String[] argv) {
		try {
			new DeleteMessage().delete("test5", "ewerwer");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
