/*
 * Checked exception with no state of its own; each constructor hands its optional message and
 * cause straight to Exception.
 */
package com.evrinex.search.indexer;

public class IndexerEntryExclusionException extends java.lang.Exception {
	public IndexerEntryExclusionException(){
		super();
	}
	
	public IndexerEntryExclusionException(String message){
		super(message);
	}
	
	public IndexerEntryExclusionException(String message, Throwable cause){
		super(message, cause);
	}
	
	public IndexerEntryExclusionException(Throwable cause){
		super(cause);
	}
}
