/*
 * Declares the single callback through which an Operator switches load testing off.
 */
package com.evrinex.search.common.loadtest;

public interface OperationsController {
	public void setProceedTesting(boolean proceedTesting);
}
