/*
 * Orders Lucene search hits into a sorted set of (document, hit position) pairs. With no filter
 * name, the order is the hit position Lucene returned. With a filter name, each document's docid
 * field is used to fetch its attribute strings from the Histogram singleton. The first attribute
 * containing the filter name is then compared as text. Documents without such a value go last in
 * both directions, and ties or lookup failures fall back to hit position.
 */
package com.evrinex.seek.search.engine.sorter;

import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.histogram.DocumentNotFoundException;
import com.evrinex.seek.histogram.Histogram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.search.Hits;

/**
 * A utility class with static methods to sort lucene search results
 */

public final class SearchResultsSorter {
	private static final Logger LOGGER = Logger.getLogger(SearchResultsSorter.class);
	
	/**
	 * Returns null, not an empty set, when there are no hits. The Integer in each pair is the hit
	 * index i, so 0 marks the first hit Lucene returned.
	 */
	public static SortedSet<Pair<Document, Integer>> sortSearchHits(Hits searchHits, String filterName, String sortOrder) throws IOException, CorruptIndexException {
		if (searchHits != null && searchHits.length() > 0) {
			List<Pair<Document, Integer>> sortedDocuments = new ArrayList<Pair<Document,Integer>>();
			for(int i=0;i<searchHits.length();i++) {
				sortedDocuments.add(new Pair<Document, Integer>(searchHits.doc(i), i));
			}
			
			return sortDocuments(filterName, sortedDocuments, sortOrder);
		}
		return null;
	}
	
	private static SortedSet<Pair<Document, Integer>> sortDocuments(final String filterName, Collection<Pair<Document, Integer>> documents, final String sortOrder) {
		if (documents == null || documents.isEmpty()) {
			return null;
		}
		
		// if no sort filter specified, sort by SearchEngine relevancy
		if (StringUtil.isEmpty(filterName)) {
			// Hit indexes are distinct, so no two pairs compare equal and the TreeSet drops none
			// of them.
			TreeSet<Pair<Document, Integer>> sortedDocsByScore = new TreeSet<Pair<Document,Integer>>(new Comparator<Pair<Document, Integer>>() {
				public int compare(Pair<Document, Integer> doc1,
						Pair<Document, Integer> doc2) {
					return doc1.getValue().compareTo(doc2.getValue());
				}
			});
			sortedDocsByScore.addAll(documents);
			return sortedDocsByScore;
		}
		
		//sort by filter
		SortedSet<Pair<Document, Integer>> sortedDocuments = new TreeSet<Pair<Document,Integer>>(new Comparator<Pair<Document, Integer>>() {
			public int compare(Pair<Document, Integer> doc1,
					Pair<Document, Integer> doc2) {
				int comp = 0;
				ComparisonResult compResult = new ComparisonResult(0, false);
				compResult = compareDocuments(doc1.getKey(), doc2.getKey(), filterName);
				comp = compResult.comp;
				// only reverse sort if values are non-null
				if (comp != 0) {
					// The check is case-sensitive: only the exact string "desc" reverses. A result
					// flagged isOneValueNull keeps its sign. For example, A has a value and B has
					// none: compareStrings gives -1, so A stays before B even in descending order.
					if (!StringUtil.isEmpty(sortOrder) && sortOrder.equals("desc") && !compResult.isOneValueNull) {
						comp = -1 * compResult.comp;
					}
				}
				else {
					// values compare equal. Sort by search relevancy. 
					comp = doc1.getValue().compareTo(doc2.getValue());
				}
				
				return comp;
			}
		});
		sortedDocuments.addAll(documents);
		
		return sortedDocuments;
	}
	
	/**
	 * "docId".toLowerCase() reads the field "docid". A missing field makes getField return null,
	 * and the NullPointerException is caught. Each caught failure returns 0, which makes the
	 * comparator fall back to hit order.
	 */
	private static ComparisonResult compareDocuments(Document doc1, Document doc2, final String filterName) {
		try {
			int docId1 = Integer.parseInt(doc1.getField("docId".toLowerCase()).stringValue());
			int docId2 = Integer.parseInt(doc2.getField("docId".toLowerCase()).stringValue());
		
			return compareLists(Histogram.getInstance().getAttributes(docId1), Histogram.getInstance().getAttributes(docId2), filterName);
		} catch (DocumentNotFoundException e) {
			LOGGER.error("Could not find doc id in histogram", e);
		} catch (NullPointerException e) {
			LOGGER.error("Could not get docid field in document");
		} catch (NumberFormatException e) {
			LOGGER.error("docid field in document is not a parsable integer value", e);
		}
		
		return new ComparisonResult(0, false);
	}
	
	/**
	 * A document with no attributes ranks after one that has some. For example, list1 empty and
	 * list2 not gives 1, so doc1 sorts after doc2. Two empty lists compare equal.
	 */
	private static ComparisonResult compareLists(List<String> list1, List<String> list2, final String filterName) {
		if ((list1 == null || list1.isEmpty()) && (list2 != null && !list2.isEmpty())) {
			return new ComparisonResult(1, true);
		}
		
		if ((list2 == null || list2.isEmpty()) && (list1 != null && !list1.isEmpty())) {
			return new ComparisonResult(-1, true);
		}
		
		if ((list1 == null || list1.isEmpty()) && (list2 == null || list2.isEmpty())) {
			return new ComparisonResult(0, false);
		}
		
		return compareStrings(getValueFromList(list1, filterName), getValueFromList(list2, filterName));
	}
	
	/**
	 * Matches by substring anywhere in the attribute string and takes the first non-empty match in
	 * list order. Returns null when nothing matches.
	 */
	private static String getValueFromList(List<String> list, final String filterName) {
		String value = null;
		for (String listValue : list) {
			if (!StringUtil.isEmpty(listValue) && listValue.contains(filterName)) {
				value = listValue;
				break;
			}
		}
		return value;
	}
	
	/**
	 * Applies the same last-place rule to missing values. Otherwise String.compareTo runs on the
	 * whole attribute strings, so the comparison is case-sensitive and includes the filter-name
	 * text itself.
	 */
	private static ComparisonResult compareStrings(String str1, String str2) {
		if (StringUtil.isEmpty(str1) && !StringUtil.isEmpty(str2)) {
			return new ComparisonResult(1, true);
		}
		
		if (!StringUtil.isEmpty(str1) && StringUtil.isEmpty(str2)) {
			return new ComparisonResult(-1, true);
		}
		
		if (StringUtil.isEmpty(str1) && StringUtil.isEmpty(str2)) {
			return new ComparisonResult(0, false);
		}
		
		return new ComparisonResult(str1.compareTo(str2), false);
	}
	
	/**
	 * comp carries only the sign of the comparison. isOneValueNull is true exactly when one side
	 * lacked a value, which tells the comparator not to reverse it.
	 */
	private static class ComparisonResult {
		private final int comp;
		private final boolean isOneValueNull;
		
		private ComparisonResult(int compResult, boolean isOneValueNull) {
			this.comp = compResult;
			this.isOneValueNull = isOneValueNull;
		}
	}
}
