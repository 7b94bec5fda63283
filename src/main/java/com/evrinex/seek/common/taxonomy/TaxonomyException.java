/*
 * Checked exception built from a message, a wrapped cause, or both, so callers must handle it.
 */
package com.evrinex.seek.common.taxonomy;

public class TaxonomyException extends Exception {

	public TaxonomyException(String message) {
		super(message);
	}

	public TaxonomyException(String message, Throwable cause) {
		super(message, cause);
	}

	public TaxonomyException(Throwable cause) {
		super(cause);
	}

}
