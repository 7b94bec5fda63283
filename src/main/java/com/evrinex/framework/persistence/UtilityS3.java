package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;

import java.io.IOException;

/**
 * The file utility FileFactory names for the plain S3 backend. The S3 REST classes only get, head
 * and put, so delete and copy are done by the JetS3 utility of the same bucket.
 */
public class UtilityS3 implements IFileUtility {

	private UtilityJetS3 utility;

	private UtilityS3(UtilityJetS3 utility) {
		this.utility = utility;
	}

	public static UtilityS3 getInstance() throws PersistenceException {
		return new UtilityS3(UtilityJetS3.getInstance());
	}

	public static UtilityS3 getInstance(String bucketName, boolean createBucket) throws PersistenceException {
		return new UtilityS3(UtilityJetS3.getInstance(bucketName, createBucket));
	}

	public void deleteFile(String key) throws IOException {
		utility.deleteFile(key);
	}

	public void deleteFileRecursive(String key) throws IOException {
		utility.deleteFileRecursive(key);
	}

	public void copy(String src, String dest) throws IOException {
		utility.copy(src, dest);
	}

	public void copy(String srcBucket, String srcKey, String dstBucket, String dstKey) throws IOException {
		utility.copy(srcBucket, srcKey, dstBucket, dstKey);
	}
}
