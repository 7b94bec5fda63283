/*
 * Orders a map of named filters by each filter's spread, highest first. The result is a new
 * TreeMap whose comparator looks each key's spread up in the map it was given.
 */
package com.evrinex.seek.search.engine.filters;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class SpreadSorter implements ISorter {

	@Override
	public TreeMap<String, Filter> sort(final Map<String, Filter> filters) {
		// Null or empty input yields null rather than an empty map, so callers must check for
		// null.
		if (filters == null || filters.isEmpty()) return null;

		TreeMap<String, Filter> spreadSortedMap = new TreeMap<String, Filter>(new Comparator<String>() {
			@Override
			public int compare(String key1, String key2) {
				Filter filter1 = filters.get(key1);
				Filter filter2 = filters.get(key2);
				// Keys missing from the map sort before any filter that is present.
				if(filter1 == null && filter2 == null) return 0;
				if(filter1 == null && filter2 != null) return -1;
				if(filter1 != null && filter2 == null) return 1;
				
				// descending by spread; equal spreads never compare as 0 so all filters are kept
				int spreadComp = new Integer(filter1.getSpread()).compareTo(new Integer(filter2.getSpread()));
				return spreadComp == 0 ? 1 : -1 * spreadComp;
			}
		});
		spreadSortedMap.putAll(filters);
		return spreadSortedMap;
	}
}
