package com.evrinex.framework.api.amazon.s3;

import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.util.HttpUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * <h1> GetHead </h1>
 * Plain S3 REST HEAD of one object, to learn whether it exists. The request is path-style:
 * protocol + com.evrinex.aws.s3.url + /bucket/key.
 */
public class GetHead {

	/**
	 * @return the text "OK" when the object exists, the HTTP reason (e.g. "Not Found") when it does
	 *         not
	 * @throws AWSException for any other answer, or when S3 cannot be reached
	 */
	public byte[] get(String bucket, String key) throws AWSException {
		try {
			String resource = bucket + "/" + HttpUtils.specialEncoder(key);
			HttpURLConnection connection = SignedConnection.open("HEAD", resource, new HashMap<String, String>());
			int status = connection.getResponseCode();
			connection.disconnect();
			if (status == HttpURLConnection.HTTP_OK)
				return "OK".getBytes();
			if (status == HttpURLConnection.HTTP_NOT_FOUND)
				return String.valueOf(connection.getResponseMessage()).getBytes();
			throw new AWSException("HEAD " + resource + " failed (" + status + ")");
		} catch (AWSException e) {
			throw e;
		} catch (Exception e) {
			throw new AWSException("Failed to get the head of " + bucket + "/" + key + ": " + e.getMessage(), e);
		}
	}
}
