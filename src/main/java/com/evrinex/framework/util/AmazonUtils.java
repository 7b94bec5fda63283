package com.evrinex.framework.util;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.auth.amazon.AWSSignatureGenerator;

import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Helpers that sign S3 header requests and query-string requests with the account keys held in
 * AWSConstants.
 */
public class AmazonUtils {

	static Logger LOGGER = Logger.getLogger(AmazonUtils.class);
	
	public static final String COPY_AMZON_HEADER = "x-amz-copy-source";
	
	public static final String AMZON_ACL_HEADER = "x-amz-acl";
	
	/**
	 * Only these x-amz- headers enter the string to sign. They are written in this list's order,
	 * not sorted.
	 */
	private static List<String> amazonHeaders = new ArrayList<String>();
	
	// Initializing the Amazon S3 headers this code is geared towards. Add to this
	// if needed.
	static {
		amazonHeaders.add(AMZON_ACL_HEADER);
		amazonHeaders.add(COPY_AMZON_HEADER);
		
	}
	
	public static String getAccessID() {
		return AWSConstants.ACCESS_ID;
	}
	
	/**
	 * Calls the AWSSignatureGenerator to create a signature from the query string
	 * @param queryString
	 * @param bUrlEncode
	 * @return
	 * @throws SignatureException
	 */
	public static String getSignature(String queryString, boolean bUrlEncode) throws SignatureException {
		return AWSSignatureGenerator.getSignature(queryString, AWSConstants.SECRET_ACCESS_KEY, bUrlEncode);
	}
	
	/**
	 * This will create a string from a passed in query string It will sort the
	 * query params in the passed in query String and concatinate the key and
	 * value params together. It will also exclude the "signature" param in the
	 * list if it is part of the query string.
	 * 
	 * @param url
	 * @return
	 */
	public static String getStrippedSortedQueryString(String url) {
		StringBuilder stringBuilder = new StringBuilder();

		// grab the querystring from the url (if it exists) and build a map of
		// the query string name value pairs...
		int index = url.indexOf("?");

		if (index != -1) {
			url = url.substring(index + 1, url.length());

			// Keys compare case-insensitively, so a later key differing only in case is dropped
			// from the set. For a repeated key, the HashMap keeps the last value.
			Set<String> sortedKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			HashMap paramMap = new HashMap();

			StringTokenizer tokens = new StringTokenizer(url, "&");
			while (tokens.hasMoreTokens()) {
				String param = tokens.nextToken();
				int start = param.indexOf("=");

				if (start == -1)
					throw new RuntimeException("Error Parsing Query String. Invalid Param: " + param);

				String key = param.substring(0, start);
				String value = param.substring(start + 1, param.length());

				sortedKeys.add(key);
				paramMap.put(key, value);

			}
			// Signature param must be removed from the list
			sortedKeys.remove("Signature");

			for (String key : sortedKeys) {
				stringBuilder.append(key);
				stringBuilder.append(paramMap.get(key));

			}
		}
		return stringBuilder.toString();

	}

	/**
	 * Same concatenation as the URL form, but nothing is stripped, so call it before Signature is
	 * added. A null value is appended as "null".
	 */
	public static String getStrippedSortedQueryString(Map<String, String> queryParams) {
		StringBuilder stringBuilder = new StringBuilder();
		Set<String> sortedKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		for(String key: queryParams.keySet()) {
			sortedKeys.add(key);
		}
		
	
		for (String key : sortedKeys) {
			stringBuilder.append(key);
			stringBuilder.append(queryParams.get(key));
		}

		
		return stringBuilder.toString();

	}
	
	
	/**
	 * This will take a Amazon url, request headers, key location and built the AWS
	 * "Authorization" header to be used with the amazon request. It will use the 
	 * actual Amazon url, minus query string, to build the signed header. 
	 * 
	 * @param URI amazon URI, without query string
	 * @param httpRequestVerb the Http request verb, POST DELETE PUT GET
	 * @param requestHeaders key value pairs in hashtable that represent the http request headers
	 * to generate the signature with
	 * @return Signature for Amazon Http Request Header
	 * @throws SignatureException
	 */
	public static String getAWSAuthenticatedHeader(
			String URI, 
			String httpRequestVerb, 
			Map reqHeaders) throws SignatureException {
		
		// Produces "AWS <accessId>:<signature>". The signature is not URL-encoded because it
		// travels in a header.
		return "AWS " + AmazonUtils.getAccessID() + ":" + 
			AmazonUtils.getSignature(
					AmazonUtils.getS3StringToSign(URI, httpRequestVerb, reqHeaders), false);
				
	}
	
	/**
	 * This method generates the String that will be signed with the 
	 * AWS Secret Key
	 * @param URI
	 * @param reqHeaders
	 * @return
	 */
	public static String getS3StringToSign(String URI,String httpVerb, Map reqHeaders) {
		
		// Example: PUT with only Date and x-amz-acl=public-read, and URI "bucket/key", gives
		// "PUT\n\n\n<date>\nx-amz-acl:public-read\n/bucket/key".
		StringBuilder buf = new StringBuilder();
		buf.append(httpVerb); //HTTP-Verb 
		buf.append("\n");
		buf.append(getRequestHeadersForSignature(reqHeaders));
		buf.append(getCanonicalizedAmzHeadersForSignature(reqHeaders));
		buf.append(getCanonicalizedResourcesForSignature(URI));
		
		return buf.toString();
	}
	
	
	
	/**
	 * This returns the request headers that will be used in generating the Amazon AWS signature
	 * This should be formated as follows 
	 * HTTP-Verb + \n + Content-MD5 + \n + Content-Type + \n + Date + \n + 
	 * CanonicalizedAmzHeaders + CanonicalizedResource; 
	 */
	private static String getRequestHeadersForSignature(Map requestHeaders) {
		StringBuffer buf = new StringBuffer();
		// requestHeaders must be non-null here. A missing header still emits its newline, so
		// Content-MD5, Content-Type and Date keep fixed positions.
		if(requestHeaders.containsKey("Content-MD5"))
			buf.append(requestHeaders.get("Content-MD5"));
		
		buf.append("\n");
		
		if(requestHeaders.containsKey("Content-Type"))
			buf.append(requestHeaders.get("Content-Type"));
		buf.append("\n");
		
		if(requestHeaders.containsKey("Date"))
			buf.append(requestHeaders.get("Date"));
		buf.append("\n");
		
		return buf.toString();
		
	}
	
	/**
	 * This extracts the Amazon S3 Headers from the request and formats them to be hashed.
	 * @param requestHeaders
	 * @return
	 */
	private static String getCanonicalizedAmzHeadersForSignature(Map requestHeaders) {
		StringBuffer buf = new StringBuffer();
		
		buf.append("");
		if (requestHeaders == null || requestHeaders.size() <= 0)
			return buf.toString();
		
	
		for(String amazonHeader: amazonHeaders) {
			if(requestHeaders.containsKey(amazonHeader)) {
				buf.append(amazonHeader);
				buf.append(":");
				buf.append(requestHeaders.get(amazonHeader));
				buf.append("\n");
			}
		}
		
		return buf.toString();
	}

	/**
	 * Returns the canonicalized resource: the given URI prefixed with '/'.
	 * @param URI Amazon url location
	 * @return
	 */
	private static String getCanonicalizedResourcesForSignature(String URI) {
		
		StringBuilder sb = new StringBuilder();
		
		// URI is expected without a leading slash: "bucket/key" becomes "/bucket/key".
		sb.append("/");
		
		sb.append(URI);
		
		return sb.toString();
	}
	
	/**
	 * This will take in a Amazon url string, add in all the required Amazon security
	 * parameters and then finally sign the url. This method is basically creates a new
	 * query string with parameters required by Amazon and then signs this new url with the 
	 * just added Amazon parameters. The signature is added to the query string as the 
	 * parameter Signature. The name value pairs are sorted DURING the signature generation
	 * NOT on the actual URL string.
	 * @param url Amazon URL without security parameters. Query string if exists will be
	 * 	concatenated to the Amazon security params.
	 * @return Amazon URL with Security parameters added 
	 * @throws SignatureException
	 */
	public static String getAWSAuthenticatedURL(String url) throws SignatureException {
		
		//Append AWS Version *should* match the version specified in the AWSConstants.java
		url = url +  
			"&" + AWSConstants.PARAM_VERSION + "=" + AWSConstants.API_VERSION + "&" +
		//Append Amazon expiration date
			AWSConstants.PARAM_EXPIRES + "=" + DateUtil.getAmazonAWSExpirationDate() + "&" +
		//Appened Amazon Access ID
			AWSConstants.PARAM_AWS_ACCESS_KEY_ID + "=" + getAccessID() + "&" +
		//Appened Amazon Signature Version *should* match the version specified in the AWSConstants.java
			AWSConstants.PARAM_SIGNATURE_VERSION + "=" + AWSConstants.SIGNATURE_VERSION;
	
		
		// The security params are appended with a leading "&", so url must already contain "?".
		// Otherwise no query string is found and the signature covers "". The signature is
		// computed over the unencoded url and is itself URL-encoded. Only the returned url passes
		// through specialEncoder.
		return 
			HttpUtils.specialEncoder(url) +
		//This need to sign the newly created query string with the new Amazon security params	
			"&Signature=" +	getSignature(getStrippedSortedQueryString(url), true);
	}
	
	/**
	 * This will take in a Amazon url string, add in all the required Amazon security
	 * parameters (taken in hashmap) and then finally sign the url. This method is basically creates a new
	 * query string with parameters required by Amazon and then signs this new url with the 
	 * just added Amazon parameters. The signature is added to the query string as the 
	 * parameter Signature. The name value pairs are sorted DURING the signature generation
	 * NOT on the actual URL string.
	 * @param url Amazon URL without security parameters. Query string if exists will be
	 * 	concatenated to the Amazon security params.
	 * @param queryParams amazon specific query parameters needed
	 * @return Amazon URL with Security parameters added 
	 * @throws SignatureException
	 */
	public static String getAWSAuthenticatedURL(String url, Map<String, String> queryParams) throws SignatureException {
		//   	Append AWS Version *should* match the version specified in the AWSConstants.java
		queryParams.put(AWSConstants.PARAM_VERSION, AWSConstants.API_VERSION);

		//Append Amazon expiration date
		queryParams.put( AWSConstants.PARAM_EXPIRES, DateUtil.getAmazonAWSExpirationDate());
		
		//Appened Amazon Access ID
		queryParams.put(AWSConstants.PARAM_AWS_ACCESS_KEY_ID, getAccessID());
		
		//Appened Amazon Signature Version *should* match the version specified in the AWSConstants.javs
		queryParams.put(AWSConstants.PARAM_SIGNATURE_VERSION, AWSConstants.SIGNATURE_VERSION);
		
		// The caller's map now also holds the four security params. Every pair ends in "&", so
		// Signature can be appended directly.
		Map<String, String> signedParams = new HashMap<String, String>();
		int queryIndex = url.indexOf("?");
		if (queryIndex == -1) {
			url += "?";
		} else {
			StringTokenizer existing = new StringTokenizer(url.substring(queryIndex + 1), "&");
			while (existing.hasMoreTokens()) {
				String param = existing.nextToken();
				int start = param.indexOf("=");
				if (start != -1)
					signedParams.put(param.substring(0, start), param.substring(start + 1));
			}
			if (!url.endsWith("?") && !url.endsWith("&"))
				url += "&";
		}
		signedParams.putAll(queryParams);
		
		for (String key : queryParams.keySet()) {
			
			// Only values are encoded, using the platform default charset. Keys go in as given.
			// The signature covers the unencoded values.
			url += key + "=" + URLEncoder.encode(queryParams.get(key)) + "&";
			
		}
		
		//This need to sign the newly created query string with the new Amazon security params
		return 
			 url + "Signature=" +	getSignature(getStrippedSortedQueryString(signedParams), true);
	}
		
	
	/**
	 * Determine if the passed in response from Amazon is an error response.
	 * @param response the Amazon call response
	 * @return true if this response looks like an error response
	 */
	public static boolean isErrorResponse(String response) {
		// This is a plain substring test. Any response containing either marker counts as an
		// error, and null never does.
		if (response != null && response.indexOf("ErrorResponse") != -1)
			return true;
		
		if (response != null && response.indexOf("<Error>") != -1)
			return true;
		
		return false;
	}
	
	
	/**
	 * Converts the query params passed in (in the form {p1=$$replaceable, pv2=pv2} to 
	 * {p1=replaceValue, pv2=pv2}.
	 * @param qp
	 * @param replacebleTokens
	 * @return
	 */
	public static Map<String,String> tokenizeQueryParam(String qp, Map<String,String> replacebleTokens)
	{
		// Tokens alternate key, value. Example: "?a=$$x&b=2" with {x=7} gives {a=7, b=2}. A "$$"
		// value is replaced by the token named after the prefix, and an unknown name throws
		// RuntimeException.
		HashMap<String,String> queryParams = new HashMap<String,String>();
		StringTokenizer tokens = new StringTokenizer(qp, "?&=");
		
		while(tokens.hasMoreTokens()){
			String key = tokens.nextToken();
			String value = tokens.nextToken();
			if(value.startsWith("$$"))
			{
				value = replacebleTokens.get(value.substring(2, value.length()));
				if(value == null)
					throw new RuntimeException("Invalid Query Param: " + qp);
			}
			
			queryParams.put(key, value);
		}
		
		return queryParams;
	}

	
	/**
	 * Validate bucketname in Amazon S3.
	 * @param bucketName
	 * @return True name is valid.
	 * @throws AWSException
	 */
	public static boolean ValidateBucketName (String bucketName) throws AWSException {
		// Never returns false: each failed check throws AWSException. bucketName must be non-null.
		if (bucketName.length() > AWSConstants.MAX_BUCKETNAME_LENGTH)
			throw new AWSException(String.format("To conform with DNS restrictions, bucket " +
					"names can only be %d long.", AWSConstants.MAX_BUCKETNAME_LENGTH));

		if (bucketName.length() < AWSConstants.MIN_BUCKETNAME_LENGTH)
			throw new AWSException(String.format("To conform with DNS restrictions, bucket " +
					"names must be at least %d long.", AWSConstants.MIN_BUCKETNAME_LENGTH));

		// Names must not contain a dash next to a period, look like an IP address,
		// end with a dash or contain spaces.
		if (bucketName.contains(".-") || bucketName.contains("-."))
			throw new AWSException("To conform with DNS restrictions, bucket names cannot contain a dash " +
					"next to a period. For example my-.bucket.com or my.-bucket.com.");


		// Rejects names made of four groups of one to three digits, each group separated by a
		// single character.
		if (bucketName.matches("[0-9]{1,3}(.[0-9]{1,3}){3,3}"))
			throw new AWSException("bucketName cannot be in the format 192.168.254.122");

		if (bucketName.endsWith("-"))
			throw new AWSException("To conform with DNS restrictions, bucket names cannot end in a dash.");
		
		if (bucketName.contains(" "))
			throw new AWSException("bucketName cannot contain spaces.");
		
		return true;
	}
	
	
	
	public static void main(String argv[]) {
		try{
		System.out.println(getSignature("PUTMon, 02 Feb 2009 21:21:02 GMTx-amz-acl:public-readx" +
				"-amz-copy-source:/sample-content-bucket/data/content/share/uploaded/4cbcca7f-45a7-4f42-8c81-f1eeeab192ce/Electrical Panel.png" +
				"/sample-content-bucket/data/product/content/ugc/testuser/empty/8CEBF7EC/Electrical%20Panel.png", false));
		
	}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
