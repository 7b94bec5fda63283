package com.evrinex.framework.api.amazon.s3;

import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.util.HttpUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * <h1> GetObject </h1>
 * Plain S3 REST GET of one object, signed with the header scheme of AmazonUtils. The request
 * is path-style: protocol + com.evrinex.aws.s3.url + /bucket/key.
 */
public class GetObject {

	/**
	 * @return the object's bytes
	 * @throws AWSException when S3 answers with an error or cannot be reached
	 */
	public byte[] get(String bucket, String key) throws AWSException {
		try {
			String resource = bucket + "/" + HttpUtils.specialEncoder(key);
			HttpURLConnection connection = SignedConnection.open("GET", resource, new HashMap<String, String>());
			int status = connection.getResponseCode();
			InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream();
			byte[] body = in == null ? new byte[0] : IOUtils.toByteArray(in);
			if (in != null)
				in.close();
			if (status >= 300)
				throw new AWSException("GET " + resource + " failed (" + status + "): " + new String(body, "UTF-8"));
			return body;
		} catch (AWSException e) {
			throw e;
		} catch (Exception e) {
			throw new AWSException("Failed to get " + bucket + "/" + key + ": " + e.getMessage(), e);
		}
	}
}
