/*
 * Carries one page of results: the hits from a formatter, the taxonomy path, a count set through
 * setResultCount, and query metadata that defaults to null or zero.
 */
package com.evrinex.search.engine.result;

import com.evrinex.search.engine.ISearchHit;

import org.apache.log4j.Logger;

public class SearchResults implements ISearchResult {

    static Logger logger = Logger.getLogger(SearchResults.class);
    public double executionTime = 0.0;
    public String didYouMean = null;
    public String queryString = null;
    public String decodedQuery = null;
    public int resultCount;

    /**
     * Stays null unless the formatter resolved the query's taxonomy category.
     */
    public String taxonomyHierarchy = null;
    public ISearchHit[] SearchHits;


    public void setResultCount(int count) {
        resultCount = count;
    }
}
