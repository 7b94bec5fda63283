package com.evrinex.seek.search.engine.filters;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.formatting.UnitFormatter;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class that represents a method for slice and dice document set on some metadata.
 * 
 * This class currently keeps track of document ids only and is not representative of the data model 
 * that maybe returned to the clients.
 * 
 * This class has public methods to add a value mapping to a set of documents and also extract 
 * the set of values (unique) along with count of documents for a given value.
 * 
 * A filter may be provided a set of values out of which one is to be selected. The set contains count
 * of documents present with the value. The number of documents for which a filter is added is a useful
 * statistic to have. 
 * 
 * If there are say 10 documents in say 5 categories with only 1 ending up in the same category, then
 * the spread is low, ie. from 6 categories pick any, and you have 10% chance of choosing the filter
 * that has atleast one doc in the category. However, if there are 3 docs in the same category, then
 * apart from being a more meaningful slice-n-dice of documents, it is much more likely and less 
 * frustrating that if a user filters on this category, he/she would end up getting some results.
 * 
 * Having this metric will allow us to give higher priority to filters with more documents.
 *
 */
public class Filter {
	private final String name;
	private transient int totalDocCount;
	/**
	 * Percentage, truncated to an int, of totalDocCount documents that gave at least one value.
	 */
	private int spread = 0;
	private transient int docsWithName = 0;
	/**
	 * Raised once per addValueForDoc call for each value. A document giving the same value twice
	 * counts twice here, but only once in valueToDocIdMap.
	 */
	private final transient Map<String, Integer> valueToCountMap = new HashMap<String, Integer>();
	private Collection<String> bucketizedValues = null;
	/**
	 * Ensures each document raises docsWithName only once, however many values it adds.
	 */
	private Set<Integer> alreadyAddedDocs = new HashSet<Integer>();
	
	/**
	 * Map of value to ids of docs that have that value.
	 */
	private final Map<String, Set<Integer>> valueToDocIdMap = new HashMap<String, Set<Integer>>();
	
	/**
	 * Creates a filter with a total document count of zero.
	 * @param name The filter name
	 */
	public Filter(final String name) {
		// With a total of zero, float division gives infinity, so spread becomes Integer.MAX_VALUE
		// once any document is added.
		this(name, 0);
	}
	
	/**
	 * Creates a filter for a document set of the given size.
	 */
	Filter(final String name, final int totalDocCount) {
		this.name = name;
		this.totalDocCount = totalDocCount;
	}

	public int getSpread() {
		return this.spread;
	}
	
	/**
	 * Set spread.
	 * 
	 * @param spread The desired spread.
	 */
	public void setSpread(final int spread) {
		this.spread = spread;
	}
	
	/**
	 * Gets the name of the filter as a string.
	 * @return The name of the filter.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Gets the values for which this filter has been set. These values if selected in the filter will produce the corresponding set
	 * of documents.
	 * @return Unique values for which this filter is defined.
	 */
	public Set<String> getValues() {
	    // A read-only view of the live key set, so values added later show up in it.
	    return Collections.unmodifiableSet(this.valueToCountMap.keySet());
	}
	
	/**
	 * Convenience method to check if a filter contains numerical data
	 * @return True if the values of this filter are indexed numbers with a known unit.
	 */
	public boolean isNumeric() {
		//only the first value is inspected
		String firstValue = this.valueToCountMap.keySet().iterator().next();
		// The iterator above throws NoSuchElementException on a filter with no values.
		// bucketizeFilter checks for that first.
		if (StringUtil.isEmpty(firstValue)) {
			return false;
		}
		
		// The last SYMBOL_LENGTH characters, with underscores removed, must name a known unit, and
		// everything before them must parse as a long. A value no longer than the symbol is not
		// numeric.
		int symbolIndex = firstValue.length() - UnitFormatter.SYMBOL_LENGTH;
		if (symbolIndex <= 0) {
			return false;
		}
		
		String symbol = firstValue.substring(symbolIndex).replace("_", "");
		try {
			if (MeasurementFrm.getInstance().getUnitByName(symbol) == null) {
				return false;
			}
		} catch (MeasurementException ignore) {
			return false;
		}
		try {
			Long.parseLong(firstValue.substring(0, symbolIndex));
			return true;
		} catch (NumberFormatException ignore) {
			return false;
		}
	}

	/**
	 * Gets the number of documents that have a particular value for this filter.
	 * @param value The value for which the count is to be extracted. Value should be one of 
	 * the set of values in {@link Filter#getValues()}.
	 * @return The number of documents for which the filter has the provided value, zero if 
	 * no such document exists or the value does not belong to the set of values as described above. 
	 */
	public int getCountForValue(final String value) {
		Integer count = this.valueToCountMap.get(value);
		return count == null ? 0 : count;
	}

	/**
	 * Gets the ids of the documents that have a particular value for this filter
	 * @param value The value for which list of doc ids are needed to be returned, must be one of {@link Filter#getValues()}
	 * @return Ids of documents that have the provided value for this filter
	 */
	public Set<Integer> getDocIdsForValue(final String value) {
		// return a copy rather than actual set kept in the map
		return new HashSet<Integer>(this.valueToDocIdMap.get(value));
	}
	
	/**
	 * Method that returns values for this filter as set by a bucketizer. 
	 * 
	 * {@link IBucketizer}
	 * 
	 * @return The list of values for this filter that are suitable for UI elements. Null if the filter was not bucketized.
	 */
	public Collection<String> getBucketizedValues() {
	    if (this.bucketizedValues == null) {
	        return null;
	    }
	    
	    // A read-only view, not a copy, of the collection given to setBucketizedValues.
	    return Collections.unmodifiableCollection(this.bucketizedValues);
	}
	
	public void setBucketizedValues(final Collection<String> values) {
	    // The collection is kept as passed, not copied.
	    this.bucketizedValues = values;
	}
			
	/**
	 * Add a value for a document for this filter.
	 * @param docId The doc for which the value is added.
	 * @param value The value of the doc for this filter.
	 */
	void addValueForDoc(final int docId, final String value) {
		if (StringUtil.isEmpty(value)) {
			return;
		}
		
		// One value may hold several separated by '|', and each becomes its own filter value;
		// empty parts are skipped. A value made only of separators still counts the document
		// toward spread.
		String[] values = value.split("[|]");
		for (String splitValue: values) {
			if (StringUtil.isEmpty(splitValue)) {
				continue;
			}
			// map from value to number of docs present because of this value
			Integer count = this.valueToCountMap.get(splitValue);
			if (count == null) {
				count = new Integer(1);
				this.valueToCountMap.put(splitValue, count);
			} else {
				this.valueToCountMap.put(splitValue, count + 1);
			}
			
			// map from value to list of doc ids for which this value is present
			Set<Integer> docIds = this.valueToDocIdMap.get(splitValue);
			if (docIds == null) {
				docIds = new HashSet<Integer>();
				docIds.add(docId);
				this.valueToDocIdMap.put(splitValue, docIds);
			} else {
				docIds.add(docId);
			}
		}
		
		if (!alreadyAddedDocs.contains(docId)) {
			alreadyAddedDocs.add(docId);
			this.docsWithName++;
			// For example 3 of 10 documents give 30, and 1 of 3 gives 33 (33.3 truncated).
			this.spread = (int)(((float)docsWithName / (float)totalDocCount) * 100f);
		}
	}
}
