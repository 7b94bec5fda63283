/*
 * Creates an SQS queue. It fills a configured query template with the queue name and a configured
 * default visibility timeout, signs the result into a URL and posts it with no body. The template
 * and the timeout are read from the properties once, when the class loads, so changing them needs
 * a restart. Error responses and transport failures both reach the caller as AWSException.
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
 * <h1> CreateQueue </h1> 
 * API to Create a SQS queue
 * 
 */
public class CreateQueue { 
	static String CreatQAPI = PropertiesManager.getProperties().getProperty("com.evrinex.aws.api.createqueue");
	static String DefaultVisibilityTimeout = PropertiesManager.getProperties().getProperty("com.evrinex.aws.sqs.queue.visibilitytimeout");
	static Logger LOGGER = Logger.getLogger(CreateQueue.class);
	
	/**
	 * The base is the SQS endpoint alone, with no queue path, because the queue does not exist yet
	 * and its name travels only as a query token.
	 */
	public String getURL(String queueName) throws SignatureException{
		HashMap<String, String> replacableTokens = new HashMap<String,String>();
		replacableTokens.put("queueName", queueName);
		replacableTokens.put("defaultVisibilityTimeout", DefaultVisibilityTimeout);
		return AmazonUtils.getAWSAuthenticatedURL(AWSConstants.URL_SQS, AmazonUtils.tokenizeQueryParam(CreatQAPI, replacableTokens));
	}
	
	/**
	 * The AWSException thrown for an error response is caught by the catch below and wrapped
	 * again, so callers see the "Failed to create Q" prefix followed by the service response.
	 */
	public void create(String queueName) throws AWSException {
		try {
			// The response bytes are decoded with the platform default charset.
			String response = new String(HttpUtils.postToServer(getURL(queueName), null, (byte[])null));
			LOGGER.info(response);
			if(AmazonUtils.isErrorResponse(response)){
				throw new AWSException(response);
			}
		}catch(Exception e) {
			throw new AWSException("Failed to create Q: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Manual runner that creates four fixed queues in order; one catch covers all four, so the
	 * first failure skips the rest.
	 */
	public static void main(String[] argv) {
		try {
			new CreateQueue().create("MsgRevitConversion-ec2-cv-prod");
			new CreateQueue().create("MsgImageConversion-ec2-cv-prod");
			new CreateQueue().create("MsgGeneralConversion-ec2-cv-prod");
			new CreateQueue().create("MsgAcadConversion-ec2-cv-prod");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
