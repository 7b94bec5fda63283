/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.evrinex.search.common.s3;

public class S3Exception extends Exception {

	public S3Exception(String message) {
		super(message);
	}

	public S3Exception(Throwable cause) {
		super(cause);
	}

}
