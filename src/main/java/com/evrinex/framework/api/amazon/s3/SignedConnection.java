package com.evrinex.framework.api.amazon.s3;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.util.AmazonUtils;
import com.evrinex.framework.util.DateUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SignatureException;
import java.util.Map;

/**
 * The path-style S3 REST connection of GetHead, GetObject and PutObject: protocol +
 * com.evrinex.aws.s3.url + /resource, with today's Date added to the headers given, all of them set,
 * and signed with the header scheme of AmazonUtils.
 */
final class SignedConnection {

	private SignedConnection() {
	}

	static HttpURLConnection open(String method, String resource, Map<String, String> headers) throws IOException, SignatureException {
		headers.put("Date", DateUtil.getAmazonAWSTodaysDate());
		HttpURLConnection connection = (HttpURLConnection) new URL(AWSConstants.URL_S3_PROTOCOL + AWSConstants.URL_S3 + "/" + resource).openConnection();
		connection.setRequestMethod(method);
		for (Map.Entry<String, String> header : headers.entrySet())
			connection.setRequestProperty(header.getKey(), header.getValue());
		connection.setRequestProperty("Authorization", AmazonUtils.getAWSAuthenticatedHeader(resource, method, headers));
		return connection;
	}
}
