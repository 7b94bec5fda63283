/*
 * Fetches the attributes of a named SQS queue through a signed POST built from a configured query
 * template, and returns the raw XML response without parsing it. The template is read once, at
 * class load, and is the only thing that decides which attributes are requested.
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
 * <h1> GetQueueAttributes </h1> 
 * API's to get Queue Stats
 * 
 */
public class GetQueueAttributes {
	
	static String GetQueueAttributesAPI = PropertiesManager.getProperties().getProperty("com.evrinex.aws.api.getqueueattributes");
	static Logger LOGGER = Logger.getLogger(GetQueueAttributes.class);
	
	/**
	 * The token map stays empty, so the template goes to the signer with nothing substituted; only
	 * the queue path differs between calls.
	 */
	public String getURL(String queue) throws SignatureException {
		HashMap<String, String> replacableTokens = new HashMap<String,String>();

		return AmazonUtils.getAWSAuthenticatedURL(AWSConstants.URL_SQS + queue, AmazonUtils.tokenizeQueryParam(GetQueueAttributesAPI, replacableTokens));
	}
	
	/**
	 * Callers get the unparsed response text and must parse it themselves; an error response and a
	 * transport failure both end up as the same wrapped AWSException.
	 */
	public String getAttributes(String queue) throws AWSException {
		String response;
		try {
			response = new String(HttpUtils.postToServer(getURL(queue), null, (byte[])null));
			if(AmazonUtils.isErrorResponse(response)){
				throw new AWSException(response);
			}
			return response;
		}catch(Exception e) {
			throw new AWSException("Failed to the the Q  attributes  from Q " + queue + ": " + e.getMessage(), e);
		}
	}
	
	/**
	 * Prints the attributes of four fixed queues one after another, stopping at the first failure.
	 */
	public static void main(String[] argv) {
		try {
			System.out.println(new GetQueueAttributes().getAttributes("MsgRevitConversion-ec2-cv-prod"));
			System.out.println(new GetQueueAttributes().getAttributes("MsgAcadConversion-ec2-cv-prod"));
			System.out.println(new GetQueueAttributes().getAttributes("MsgGeneralConversion-ec2-cv-prod"));
			System.out.println(new GetQueueAttributes().getAttributes("MsgImageConversion-ec2-cv-prod"));
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
