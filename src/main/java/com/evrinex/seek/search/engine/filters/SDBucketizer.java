package com.evrinex.seek.search.engine.filters;

import com.evrinex.framework.util.Pair;
import com.evrinex.seek.common.measurement.unit.Measurement;

import java.util.List;

/**
 * Bucketizer that uses the standard deviation of the values as the interval size.
 *
 */
public class SDBucketizer extends BaseBucketizer {
	@Override
	protected double getRangeSize(final List<Pair<Measurement, String>> sortedNumericValues, final int binSize, 
			final double minNumber, final double maxNumber) {
	    
	    //find the average of all values
	    double sum = 0;
	    for (Pair<Measurement, String> pair : sortedNumericValues) {
            sum += pair.getKey().getValue();
        }
	    double mean = sum / sortedNumericValues.size();
	    
	    //find sum of squares of deviations from mean
	    double meanDeviationSqrd = 0;
	    for (Pair<Measurement, String> pair : sortedNumericValues) {
	        meanDeviationSqrd += Math.pow((pair.getKey().getValue() - mean), 2);
        }
	    
	    //the sd = square root of sum of squares of deviations from mean
	    return Math.sqrt(meanDeviationSqrd / sortedNumericValues.size());
	}
}
