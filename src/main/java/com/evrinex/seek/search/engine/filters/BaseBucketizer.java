/*
 * Turns the collected values of each filter into display strings. Non-numeric filters, and numeric
 * filters with few values when no bin count is given, become a sorted list of values; other
 * numeric filters become ranges. bucketize drops filters below the spread cut-off, bucketizeFilter
 * picks the path and parses indexed numbers with UnitFormatter, and getBuckets walks the ranges
 * from the smallest value to the largest. Subclasses supply only the range width through
 * getRangeSize. Results are stored back into each Filter, so the input filters are changed in
 * place.
 */
package com.evrinex.seek.search.engine.filters;

import com.evrinex.framework.util.Pair;
import com.evrinex.seek.common.formatting.FormatException;
import com.evrinex.seek.common.formatting.UnitFormatter;
import com.evrinex.seek.common.measurement.unit.Measurement;
import com.evrinex.seek.common.measurement.unit.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for bucketizing the values of a set of filters.
 * 
 * Numeric values are grouped into ranges, other values are listed as they are.
 *
 */
public abstract class BaseBucketizer implements IBucketizer {
    private static final Logger LOGGER = Logger.getLogger(BaseBucketizer.class); 
	/**
	 * Below this many values, a numeric filter is listed value by value when the caller asks for
	 * the default bin.
	 */
	private static final short MIN_BINNING_SIZE = 10;
	/**
	 * Bin count used when the caller passes zero or less and the filter has at least
	 * MIN_BINNING_SIZE values.
	 */
	private static final short DEFAULT_BIN = 7;
	
    @Override
    public final Map<String, Filter> bucketize(final Map<String, Filter> filters, 
			final int bin, final boolean includeCount, final int spreadCutOff) {
		// Null or empty input gives null rather than an empty map. The result is keyed by filter
		// name, not by the input key.
		if (filters == null || filters.isEmpty()) {
			return null;
		}
		
		Map<String, Filter> bucketizedFilters = new HashMap<String, Filter>();
		for (Map.Entry<String, Filter> filterEntry: filters.entrySet()) {
			Filter filter = filterEntry.getValue();
			// Spread is the whole percentage of hits carrying the filter, so a cut-off of 20 keeps
			// filters present in at least 20 percent of documents.
			if (filter.getSpread() < spreadCutOff) {
				continue;
			}
			bucketizeFilter(filter, bin, includeCount);
			bucketizedFilters.put(filter.getName(), filter);
		}
		return bucketizedFilters;
	}
	
	private void bucketizeFilter(final Filter filter, final int bin, final boolean includeCount) {
		Set<String> values = filter.getValues();
		// Such a filter keeps whatever bucketized values it already had, yet it is still put into
		// the result.
		if (values == null || values.isEmpty()) {
		    LOGGER.warn("A filter with no values found. Name = " + filter.getName());
			return;
		}

		boolean isNumeric = filter.isNumeric();
		// isNumeric inspects a single value, and the whole filter follows that result. For
		// example, bin 0 with 6 numeric values lists all 6, while bin 0 with 12 values takes the
		// range path with DEFAULT_BIN.
		if (!isNumeric || (bin <= 0 && values.size() < MIN_BINNING_SIZE)) {
			List<String> countedValues = new ArrayList<String>();
			for (String value: values) {
				String formattedValue;
				if (isNumeric) {
					try {
						formattedValue = UnitFormatter.fromIndexedValue(value).toString();
					} catch (FormatException e) {
						LOGGER.error("Could not get numeric value for Value = " + value, e);
						// An unparseable number is shown in its raw indexed form instead of being
						// dropped.
						formattedValue = value; 
					}
				} else {
					formattedValue = value;
				}
				countedValues.add(includeCount ?
						formattedValue + "(" + filter.getCountForValue(value) + ")"
 						:
						formattedValue);
			}
			// Sorting compares whole strings with any count appended, so a value starting with 10
			// sorts before one starting with 9.
			Collections.sort(countedValues);
			filter.setBucketizedValues(countedValues);
		} else {
			int effectiveBin = bin <= 0 ? DEFAULT_BIN : bin;
			
			List<Pair<Measurement, String>> numbers = new ArrayList<Pair<Measurement, String>>();
			for (String value: values) {
				try {
					numbers.add(new Pair<Measurement, String>(UnitFormatter.fromIndexedValue(value), value));
				} catch (FormatException e) {
					// A value that fails to parse is left out of the ranges, and the rest of the
					// filter is still bucketized.
					LOGGER.error("Could not get numeric value for Value = " + value, e);
				}
			}
			
			if (numbers.isEmpty()) {
			    LOGGER.warn("No numeric values found for attribute " + filter.getName());
				return;
			}
			// getBuckets takes the first and last entries as min and max and stops its counting
			// scan at the first value above a range, so the list must be in ascending order.
			if (numbers.size() > 1) {
				Collections.sort(numbers, new Comparator<Pair<Measurement, String>>() {
					@Override
					public int compare(final Pair<Measurement, String> pair1, final Pair<Measurement, String> pair2) {
						return Double.compare(pair1.getKey().getValue(), pair2.getKey().getValue());
					}});
			}
			
			filter.setBucketizedValues(getBuckets(filter, numbers, effectiveBin, includeCount));
		}
	}

	private Collection<String> getBuckets(
			final Filter filter, final List<Pair<Measurement, String>> sortedNumericValues, 
			final int bin, final boolean includeCount) {
		
		double minNumber = sortedNumericValues.get(0).getKey().getValue();
		double maxNumber = sortedNumericValues.get(sortedNumericValues.size() - 1).getKey().getValue();
		double rangeSize = getRangeSize(sortedNumericValues, bin, minNumber, maxNumber);
		double total = minNumber;
		
		ArrayList<String> buckets = new ArrayList<String>();
		
		// not doing any slicing if there is a single value (that's probably the min and max as well), or
		// if we have a range size of 0 (eg. all non-zero values in sorted list are same)
		if (sortedNumericValues.size() == 1 || (int)rangeSize == 0) {
			for (Pair<Measurement, String> pair: sortedNumericValues) {
				String bucketName = pair.getKey().toString();
				if (includeCount) {
				    bucketName += "(" + filter.getCountForValue(pair.getValue()) + ")";
				}
				buckets.add(bucketName);
			}
		} else {
			double lastLower = total;
			int lastCount = -1;
			Unit unit = sortedNumericValues.get(0).getKey().getUnit();
			// Makes sure a document with several values in one range is counted once. The set is
			// cleared after each range, so a document can still count in more than one range.
			Set<Integer> alreadyCountedDocs = new HashSet<Integer>();
			// The width here is at least 1, so each pass moves upper up by at least 1 until it
			// reaches max. For example, values 0, 10 and 20 with 2 bins give a width of 10 and the
			// ranges 0-10 and 10-20. Both ends are inclusive, so documents with value 10 count in
			// both ranges.
			while (total < maxNumber) {
				double lowerNumber = Math.floor(total);
				double upperNumber = Math.ceil(total + rangeSize);
				upperNumber = upperNumber >= maxNumber ? maxNumber : upperNumber;
				total = upperNumber;
				
				//count the documents in this range, each document only once
				int count = 0;
				for (Pair<Measurement, String> pair: sortedNumericValues) {
					double sortedNumber = pair.getKey().getValue();
					if (sortedNumber > upperNumber) {
						break;
					} else if (sortedNumber >= lowerNumber) {
						Set<Integer> docsContainingValue = filter.getDocIdsForValue(pair.getValue());
						// getDocIdsForValue returns a copy, so removing ids here leaves the
						// filter's own map intact.
						docsContainingValue.removeAll(alreadyCountedDocs);
						if (docsContainingValue.size() > 0) {
							count += docsContainingValue.size();
						}
						
						alreadyCountedDocs.addAll(docsContainingValue);
					}
				}
				
				alreadyCountedDocs.clear();

				//	a range without entries is merged into the previous bucket
				String lower = formatNumber(lowerNumber, unit, true), upper = formatNumber(upperNumber, unit, false);				
				String bucketName = lower + RANGE_SEPARATOR + upper;
				// An empty range is merged into the previous bucket, which is removed and replaced
				// by one that starts at the last non-empty lower bound. The first range always
				// holds the smallest value, so a previous bucket exists here.
				if(count == 0) {
					bucketName = formatNumber(lastLower, unit, true) + RANGE_SEPARATOR + upper;
					buckets.remove(buckets.size() - 1);
				} else {
					lastLower = lowerNumber;
				}
				
				if (includeCount) {
				    // A merged bucket shows the count of the last non-empty range it absorbed.
				    if (count > 0) bucketName += "(" + count + ")";
				    else if (buckets != null && !buckets.isEmpty() && lastCount != -1) bucketName += "(" + lastCount + ")";
				}
				buckets.add(bucketName);
				if(count > 0) {
					lastCount = count;
				}
			}
		}
		return buckets;
	}
	
	/**
	 * Lower bounds round down and upper bounds round up, so the ranges are shown as whole numbers.
	 */
	private static String formatNumber(final double number, final Unit unit, final boolean floor) {
	    return new Measurement(floor ? Math.floor(number) : Math.ceil(number), unit).toString();
	}
	
	/**
	 * @param sortedNumericValues List of numbers sorted in ascending order
	 * @param binSize Size of the bin
	 * @param minNumber Number at position 0 of sortedNumericValues
	 * @param maxNumber Number at the last position of sortedNumericValues
	 * @return An interval value used to generate buckets
	 */
	protected abstract double getRangeSize(final List<Pair<Measurement, String>> sortedNumericValues, final int binSize, final double minNumber,
			final double maxNumber);
}
