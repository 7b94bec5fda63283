/*
 * Checked exception with no fields; every constructor only forwards its message and/or cause to
 * Exception.
 */
package com.evrinex.search.indexer;

public class IndexerGeneralException extends java.lang.Exception {
	public IndexerGeneralException() {
		super();
	}

	public IndexerGeneralException(String message) {
		super(message);
	}

	public IndexerGeneralException(String message, Throwable cause) {
		super(message, cause);
	}

	public IndexerGeneralException(Throwable cause) {
		super(cause);
	}
}
