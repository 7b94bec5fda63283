package com.evrinex.seek.search.engine.filters;

import java.util.Map;
import java.util.TreeMap;

/**
 * Interface which provides the method for sorting a list of filters.
 *
 */
public interface ISorter {
	/**
	 * Method that sorts the passed filters.
	 * @param filters The filters to be sorted.
	 * @return The sorted filters.
	 */
	TreeMap<String, Filter> sort(Map<String, Filter> filters);
}
