package com.evrinex.seek.search.engine.filters;

import com.evrinex.framework.util.Pair;
import com.evrinex.seek.common.measurement.unit.Measurement;

import java.util.List;

/**
 * Bucketizer that splits the range between the smallest and the largest value
 * into equally sized intervals.
 *
 */
public class DefaultBucketizer extends BaseBucketizer {
	@Override
	protected double getRangeSize(final List<Pair<Measurement, String>> sortedNumericValues, final int binSize, 
			final double minNumber, final double maxNumber) {
		
		 // For example 0..20 with 7 bins gives 20 / 7 = 2.86. BaseBucketizer always passes a bin
		 // above zero here.
		 return (maxNumber - minNumber) / binSize;
	}
}
