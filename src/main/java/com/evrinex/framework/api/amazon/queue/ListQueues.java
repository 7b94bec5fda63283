/*
 * Lists SQS queues by posting a signed, configured query to the SQS endpoint and parsing the XML
 * into a ListQueueResponse. listByEnv calls list once and copies into a new response only the
 * queue URLs that end with the given suffix. Both methods report error responses and failures as
 * AWSException.
 */
package com.evrinex.framework.api.amazon.queue;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.api.amazon.response.ListQueueResponse;
import com.evrinex.framework.util.AmazonUtils;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;

import java.security.SignatureException;

import org.apache.log4j.Logger;

/**
 * 
 * <h1> ListQueues </h1>
 * API to get the list of SQS queues
 * 
 */
public class ListQueues {
	
	static String ListQueuesAPI = PropertiesManager.getProperties().getProperty("com.evrinex.aws.api.listqueues");
	static Logger LOGGER = Logger.getLogger(CreateQueue.class);
	
	/**
	 * No tokens are substituted here: the configured string is appended to the endpoint as it
	 * stands and signed with the single-argument form.
	 */
	public String getURL() throws SignatureException { 
		return AmazonUtils.getAWSAuthenticatedURL(AWSConstants.URL_SQS + ListQueuesAPI); 
	}
	
	public ListQueueResponse list() throws AWSException {
		try {
			String response = new String(HttpUtils.postToServer(getURL(), null, (byte[])null));
			if(AmazonUtils.isErrorResponse(response)){
				throw new AWSException(response);
			}
			return ListQueueResponse.fromXML(response);
		}catch(Exception e) {
			throw new AWSException("Failed to List Q's: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Example: with env "-prod", the names "A-prod" and "A-dev" leave only "A-prod". The match is
	 * case-sensitive, and an empty env keeps every name because endsWith("") is always true. The
	 * metadata object is assigned to the new response, not rebuilt.
	 */
	public ListQueueResponse listByEnv(String env) throws AWSException {
		ListQueueResponse response = list();
		ListQueueResponse filteredResponse  = new ListQueueResponse();
		filteredResponse.responseMetadata = response.responseMetadata;
		for (String q: response.ListQueuesResult) {
			if (q.endsWith(env)) {
				filteredResponse.ListQueuesResult.add(q);
			}
		}
		return filteredResponse;
	}
	
	/**
	 * Prints each queue whose name ends with a fixed suffix.
	 */
	public static void main(String[] argv) {
		try {
			ListQueueResponse response = new  ListQueues().listByEnv("local-jdoe");
			for(String q : response.ListQueuesResult){
				System.out.println(q);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
