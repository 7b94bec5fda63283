package com.evrinex.framework.api.amazon.s3;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.evrinex.framework.util.AmazonUtils;
import com.evrinex.framework.util.HttpUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * <h1> PutObject </h1>
 * Plain S3 REST PUT of one object, path-style (protocol + com.evrinex.aws.s3.url + /bucket/key).
 * The object is made public-read when com.evrinex.aws.s3.allowurlaccess is true, as
 * UploaderJetS3 does.
 */
public class PutObject {

	/**
	 * @return the URL of the stored object, in the form UploaderJetS3 returns
	 * @throws AWSException when S3 answers with an error or cannot be reached
	 */
	public String put(String bucket, String key, byte[] data) throws AWSException {
		try {
			String resource = bucket + "/" + HttpUtils.specialEncoder(key);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Content-Type", "application/octet-stream");
			if (AWSConstants.ALLOW_URL_ACCESS)
				headers.put(AmazonUtils.AMZON_ACL_HEADER, "public-read");

			HttpURLConnection connection = SignedConnection.open("PUT", resource, headers);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();

			int status = connection.getResponseCode();
			if (status >= 300) {
				InputStream err = connection.getErrorStream();
				String body = err == null ? "" : new String(IOUtils.toByteArray(err), "UTF-8");
				throw new AWSException("PUT " + resource + " failed (" + status + "): " + body);
			}
			connection.getInputStream().close();
			return Jets3tUtils.getAmazonS3ObjectUrl(bucket, key);
		} catch (AWSException e) {
			throw e;
		} catch (Exception e) {
			throw new AWSException("Failed to put " + bucket + "/" + key + ": " + e.getMessage(), e);
		}
	}
}
