package com.evrinex.search.engine.result;

/**
 * Implemented by Details, which keeps the count in resultCount.
 */
public interface ISearchResult {

	/*
	 * This method sets the numbers of results the query has produced
	 */
	public void setResultCount(int count);
}
