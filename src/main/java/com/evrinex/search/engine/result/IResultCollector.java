/*
 * Gives formatters and DrillDownBuilder a search's hits, stored documents, counts, originating
 * query and value-count histograms.
 */
package com.evrinex.search.engine.result;

import com.evrinex.search.engine.SearchQuery;

import java.io.IOException;
import java.util.HashMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.search.ScoreDoc;

public interface IResultCollector {
	public ScoreDoc[] hits();
	
	public Document getDocument(int docid) throws CorruptIndexException, IOException ;
	
	public int getDocCount();

	public int totalHitCount();
	
	public SearchQuery getQuery();

	public HashMap<String, Integer> getHistogram(String fieldName) throws IOException;
	/**
	 * DrillDownBuilder reads the result as field name to value-to-hit-count map, passing topCount
	 * as the per-field limit.
	 */
	public HashMap<String, HashMap<String, Integer>> getHistogram(String[] fieldNames, int topCount) throws IOException;
}
