package com.evrinex.search.engine;

/**
 * One hit of a search result (see result.SearchHits).
 */
public interface ISearchHit {
}
