// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb;

/**
 * A failed SimpleDB call, e.g. an unknown domain or a malformed query.
 */
public class AmazonSimpleDBException extends Exception {

	public AmazonSimpleDBException(String message) {
		super(message);
	}

	public AmazonSimpleDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
