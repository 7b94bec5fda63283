package com.evrinex.seek.search.engine.filters;

import java.util.Map;

/**
 * Interface which provides the method for bucketizing a list of filters.
 *
 */
public interface IBucketizer {
	/**
	 * This literal token sits between the lower and upper bound in range names, so consumers split
	 * on it.
	 */
	String RANGE_SEPARATOR = "RANGE_SEPARATOR";
	
    /**
	 * Method that bucketizes a filter, categorizes the filter values into buckets.
	 * @param filters The filters to be bucketized.
	 * @param bin The number of buckets for numeric values, zero or less for the default.
	 * @param includeCount Include the count of docs in the filter values? If true than the filter values are appened with
	 * the doc count eg. Milky(10)
	 * @param spreadCutOff Filters with a spread below this value will not be part of the response.
	 * @return filters.
	 */
	Map<String, Filter> bucketize(Map<String, Filter> filters, int bin, boolean includeCount, final int spreadCutOff);
}
