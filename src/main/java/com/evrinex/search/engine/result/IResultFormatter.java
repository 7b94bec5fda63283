/*
 * Turns a start-to-end slice of the collector's results into one ISearchResult.
 */
package com.evrinex.search.engine.result;

public interface IResultFormatter {
	public ISearchResult format(IResultCollector collector, int start, int end);
}
