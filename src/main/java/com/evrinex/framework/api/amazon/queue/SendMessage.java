/*
 * Sends a text message to a named SQS queue and can create the queue when it is missing. send
 * makes up to three signed POSTs. If an attempt fails because the queue does not exist and
 * auto-create is on, it calls CreateQueue and tries again. Any other error is thrown at once, and
 * a successful attempt returns the raw response.
 */
package com.evrinex.framework.api.amazon.queue;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.api.amazon.response.ErrorResponse;
import com.evrinex.framework.util.AmazonUtils;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;

import java.security.SignatureException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * <h1> SendMessage </h1> 
 * API to Send a message to a specified SQS queue
 * 
 */
public class SendMessage {
	static String SendMessageAPI = PropertiesManager.getProperties().getProperty("com.evrinex.aws.api.sendmessage");
	static Logger LOGGER = Logger.getLogger(SendMessage.class);
	
	/**
	 * The message text fills the body token of the configured template, so its encoding depends on
	 * how tokenizeQueryParam handles it.
	 */
	public String getURL(String queue, String message) throws SignatureException{
		HashMap<String, String> replacableTokens = new HashMap<String,String>();
		replacableTokens.put("body", message);
		return AmazonUtils.getAWSAuthenticatedURL(AWSConstants.URL_SQS + queue, AmazonUtils.tokenizeQueryParam(SendMessageAPI, replacableTokens));
	}
	
	public String send(String queue, String message, boolean autoCreateQueue) throws AWSException {
		try {
			String response = null;
			// Example: attempt one reports a non-existent queue, the queue is created, and attempt
			// two succeeds and returns. If all three attempts report a missing queue, the loop
			// ends and the last response is thrown.
			for (int i = 0 ; i < 3 ; i++){
				// The URL is rebuilt, and so signed again, on every attempt.
				response = new String(HttpUtils.postToServer(getURL(queue, message), null, (byte[])null));
				LOGGER.info(response);
				if(AmazonUtils.isErrorResponse(response)){
					ErrorResponse errorResponse = ErrorResponse.fromXML(response);
					// When auto-create is off, or the error code is any other code, the method
					// gives up without retrying.
					if (autoCreateQueue && errorResponse.Error.Code.equalsIgnoreCase(AWSConstants.ERROR_SQS_NON_EXISTENT_QUEUE)) {
						LOGGER.info("Creating Q " + queue + "...");
						new CreateQueue().create(queue);
					}else {
						throw new AWSException(response);
					}
				}else {
					return response;
				}
			}
			throw new AWSException(response);
		}catch(Exception e) {
			throw new AWSException("Failed to send message to " + queue + ": " + e.getMessage(), e);
		}
	}
	
	public static void main(String[] argv){
		try {
			// Sends one numbered test message, with auto-create on.
			for(int i = 0; i < 1; i++ ){
				new SendMessage().send("test433", "this~isj usta test "+i, true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
