package com.evrinex.seek.search.engine.filters;

import java.util.Map;
import java.util.TreeMap;

/**
 * Class for sorting a set of filters by name.
 *
 */
public class NameSorter implements ISorter {
    public TreeMap<String, Filter> sort(final Map<String, Filter> filters) {
    	if (filters == null || filters.isEmpty()) {
    		return null;
    	}
    	// Null or empty input gives null. TreeMap orders names by String.compareTo, which is
    	// case-sensitive, so uppercase names come first.
    	return new TreeMap<String, Filter>(filters);
    }
}
