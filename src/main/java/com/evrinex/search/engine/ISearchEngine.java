package com.evrinex.search.engine;

import com.evrinex.framework.util.Pair;
import com.evrinex.search.common.index.IndexStatistics;
import com.evrinex.search.engine.result.IResultCollector;
import com.evrinex.seek.histogram.AttributeInfo;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;

/**
 * A search engine over the current index. LuceneSearchEngine.getInstance() hands out the shared one.
 */
public interface ISearchEngine {

	/**
	 * Runs a keyword query (old query format) and returns the collected hits and counts.
	 */
	public IResultCollector search(SearchQuery query);

	/**
	 * Statistics of the loaded index.
	 */
	public IndexStatistics getStatistics();

	/**
	 * Runs a ready-made Lucene query (new query format).
	 */
	public Hits searchNew(Query q);

	/**
	 * Runs a ready-made Lucene query, handing every hit to the collector.
	 */
	public void searchNew(HitCollector c, Query q);

	/**
	 * Counts the searched documents (id, score) per value of the given attribute.
	 */
	public Collection<AttributeInfo> getAttributeInfoSet(String term, List<Pair<Integer, Float>> searchedDocs);

	/**
	 * The builder that turns terms, a category and filters into engine queries.
	 */
	public IQueryBuilder getQueryBuilder();
}
