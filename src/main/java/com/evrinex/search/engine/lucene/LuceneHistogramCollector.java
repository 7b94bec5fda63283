/*
 * Collects Lucene hits for one search and builds term-frequency histograms over them. The search
 * constructor builds a field-sorted queue that holds at most maxResults entries. When the query
 * has parametric ranges, it also builds a bit set of allowed doc ids from the cache. collect drops
 * docs outside that set or at or below the score threshold, queues the rest and records each
 * accepted id. hits drains the queue, and the getHistogram methods count field values through the
 * cache, either over the recorded ids or, in histogram-only mode, over every non-deleted document.
 */
package com.evrinex.search.engine.lucene;

import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.result.IResultCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.FieldSortedHitQueue;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SortField;

public class LuceneHistogramCollector extends HitCollector implements
		IResultCollector {
	static Logger logger = Logger.getLogger(LuceneHistogramCollector.class);
	IndexSearcher _searcher = null;
	SearchQuery _query = null;
	FieldSortedHitQueue _sortedHitQueue = null;
	private float _scoreThreshold = 0f;
	private int _maxResults = 0;
	private int _totalHitCount = 0;
	private LuceneHistogramCache _cache = null;
	/**
	 * null means no parametric filter; a non-null set, even an empty one, limits collect to its
	 * set bits.
	 */
	private BitSet _mergedFieldRangesBitSet = null;
	/**
	 * Holds every accepted hit, not only the top maxResults kept by the queue, so histograms and
	 * _totalHitCount cover the full match set.
	 */
	private ArrayList<Integer> _resultDocIds = new ArrayList<Integer>();
	private boolean _traverseAllDocs = false;

	/**
	 * Histogram-only mode: getHistogram counts over every non-deleted doc id instead of collected
	 * hits. No query, hit queue or bit set is built.
	 */
	public LuceneHistogramCollector(IndexSearcher searcher,
			LuceneHistogramCache cache) {
		_searcher = searcher;
		_cache = cache;
		// We are in query all docs
		_traverseAllDocs = true;
	}

	public LuceneHistogramCollector(IndexSearcher searcher,
			LuceneHistogramCache cache, SearchQuery query, int maxResults,
			float scoreThreshold) {
		_searcher = searcher;
		_cache = cache;
		_query = query;
		_maxResults = maxResults;
		_scoreThreshold = scoreThreshold;
		_totalHitCount = 0;

		SortField sortField = buildSortCriteria(_query);
		try {
			// The queue keeps only the best maxResults entries by the chosen sort field; any
			// failure to build it is rethrown unchecked, so construction fails.
			_sortedHitQueue = new FieldSortedHitQueue(
					searcher.getIndexReader(), new SortField[] { sortField },
					_maxResults);
		} catch (Exception e) {
			logger.warn(e.getMessage());
			throw new IllegalStateException(e);
		}

		_mergedFieldRangesBitSet = buildParametricSearchTerms(_query);
	}

	public BitSet buildParametricSearchTerms(SearchQuery query) {

		if (query.getParametricQueries() == null
				|| query.getParametricQueries().size() == 0)
			return null;

		BitSet result = null;
		try {
			// Only part indices present for every queried attribute are tried, e.g. part counts 3
			// and 2 give parts 0 and 1; each queried name needs an entry in _attributeFieldCount,
			// since its count is unboxed here.
			int minDimension = Integer.MAX_VALUE;
			for (String name : query.getParametricQueries().keySet()) {
				minDimension = Math.min(minDimension, _cache._attributeFieldCount.get(name));
			}

			// If an attribute has zero parts, this loop never runs and an empty set is returned.
			for (int i = 0; i < minDimension; i++) {
				// For part i, each attribute maps to its name_part_i_normalized_val field with the
				// query's values, and the cache ANDs them, so one part must match all attributes
				// at once.
				HashMap<String, String[]> partAttributes = new HashMap<String, String[]>();
				for (String name : query.getParametricQueries().keySet()) {
					partAttributes.put(name + "_part_"
							+ Integer.toString(i).trim() + "_normalized_val",
							query.getParametricQueries().get(name));
				}

				if (result == null) {
					result = _cache.mergeFieldRanges(partAttributes,
							LuceneHistogramCache.OPERATION.AND);
				} else {
					// Parts are ORed together: a doc passes if any single part index satisfies
					// every attribute.
					result.or(_cache.mergeFieldRanges(partAttributes,
							LuceneHistogramCache.OPERATION.AND));
				}
			}
			// A non-null empty set makes collect reject every doc rather than skip filtering.
			if (result == null) {
				result = new BitSet();
			}
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw new IllegalStateException(e);
		}

		return result;
	}

	public static SortField buildSortCriteria(SearchQuery query) {
		// Falls back to relevance ordering when no sort key is given or the order is neither
		// ascending nor descending.
		if ((query.getSortKey() == null)
				|| (query.getSortOrder() != SearchQuery.SORT_ORDER.SORT_ASCENDING && query
						.getSortOrder() != SearchQuery.SORT_ORDER.SORT_DESCENDING)) {
			return SortField.FIELD_SCORE;
		}

		// Descending order is expressed as a reversed field sort.
		boolean bReverse = (query.getSortOrder() != SearchQuery.SORT_ORDER.SORT_ASCENDING);
		return LuceneFieldDisplayTransform.getSortField(query.getSortKey(),
				bReverse);
	}

	public SearchQuery getQuery() {
		return _query;
	}

	@Override
	public void collect(int doc, float score) {
		
		if (_mergedFieldRangesBitSet != null) {
			if (!_mergedFieldRangesBitSet.get(doc)) {
				return;
			}
		}
		
		// Strictly greater, so with the default threshold of 0, zero-score docs are dropped.
		if (score > _scoreThreshold) {
			_totalHitCount++;
			// The bounded queue may discard this doc if it doesn't rank in the top maxResults, but
			// the count and id list still include it.
			_sortedHitQueue.insert(new FieldDoc(doc, score));
			
			_resultDocIds.add(doc);
		}
	}

	@Override
	public int getDocCount() {
		return _totalHitCount;
	}

	@Override
	public ScoreDoc[] hits() {
		// Pops lowest-ranked entries first, so filling from the end yields best-first order;
		// popping empties the queue, so a second call returns an empty array.
		ScoreDoc[] scoreDocs = new ScoreDoc[_sortedHitQueue.size()];
		for (int i = _sortedHitQueue.size() - 1; i >= 0; i--)
			scoreDocs[i] = (ScoreDoc) _sortedHitQueue.pop();
		return scoreDocs;
	}

	@Override
	public Document getDocument(int id) throws CorruptIndexException,
			IOException {
		return _searcher.getIndexReader().document(id);
	}

	@Override
	public HashMap<String, Integer> getHistogram(String fieldName)
			throws IOException {

		HashMap<String, Integer> histogram = new HashMap<String, Integer>();

		if (_traverseAllDocs) {
			// Doc ids run from 0 to maxDoc-1 and include deleted slots, hence the isDeleted check.
			for (int doc = 0; doc < _searcher.getIndexReader().maxDoc(); doc++) {
				if (_searcher.getIndexReader().isDeleted(doc))
					continue;
				_cache.calculateFrequencies(doc, fieldName, histogram);
			}
		} else {
			// _resultDocIds is empty in histogram-only mode, so this branch only counts hits
			// gathered by collect.
			for (Integer doc : _resultDocIds) {
				_cache.calculateFrequencies(doc, fieldName, histogram);
			}
		}

		return histogram;
	}

	public HashMap<String, HashMap<String, Integer>> getHistogram(
			String[] histogramFields, final int topCount) throws IOException {
		HashMap<String, HashMap<String, Integer>> histogramCountSuperSet = new HashMap<String, HashMap<String, Integer>>();
		if (histogramFields != null) {
			for (int i = 0; i < histogramFields.length; i++) {
				HashMap<String, Integer> fieldHistogram = getHistogram(histogramFields[i]);
				// Fields with more distinct values than topCount are trimmed to their topCount
				// most frequent values, e.g. {a=5,b=3,c=3,d=1} with topCount 2 keeps a plus
				// whichever of b or c the map iterated first, since the sort is stable.
				if (fieldHistogram.size() > topCount) {
					List<Map.Entry<String, Integer>> fieldTermList = new ArrayList<Map.Entry<String, Integer>>(
							fieldHistogram.entrySet());
					Collections.sort(fieldTermList,
							new Comparator<Map.Entry<String, Integer>>() {
								public int compare(Map.Entry<String, Integer> lhs,
										Map.Entry<String, Integer> rhs) {
									// Returns -1 when lhs has the larger count, giving descending
									// order by count.
									return lhs.getValue().equals(
											rhs.getValue()) ? 0 : (lhs
											.getValue() < rhs.getValue()) ? 1 : -1;
								}
							});

					List<Map.Entry<String, Integer>> fieldTopTermList = fieldTermList
							.subList(0, topCount);

					HashMap<String, Integer> topTerms = new HashMap<String, Integer>();
					for (int j = 0; j < topCount; j++) {
						topTerms.put(fieldTopTermList.get(j).getKey(),
								fieldTopTermList.get(j).getValue());
					}

					histogramCountSuperSet.put(histogramFields[i], topTerms);
				} else {
					histogramCountSuperSet.put(histogramFields[i],
							getHistogram(histogramFields[i]));
				}
			}
		}
		return histogramCountSuperSet;
	}

	public HashMap<String, HashMap<String, Integer>> getHistogram(
			String[] histogramFields) throws IOException {
		// Same per-field histograms without trimming; a null field array yields an empty map.
		HashMap<String, HashMap<String, Integer>> histogramCountSuperSet = new HashMap<String, HashMap<String, Integer>>();
		if (histogramFields != null) {
			for (int i = 0; i < histogramFields.length; i++) {
				histogramCountSuperSet.put(histogramFields[i],
						getHistogram(histogramFields[i]));
			}
		}
		return histogramCountSuperSet;
	}

	@Override
	public int totalHitCount() {
		return _totalHitCount;
	}

}
