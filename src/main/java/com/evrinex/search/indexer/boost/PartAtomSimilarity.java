/*
 * Makes scoring ignore field length and term repetition: lengthNorm and tf both return 1 for every
 * input, so five occurrences of a term score the same as one.
 */
package com.evrinex.search.indexer.boost;

import org.apache.lucene.search.DefaultSimilarity;

/**
 * Modify the similarity tf/lengthNorm behavior
 *
 */
public class PartAtomSimilarity extends DefaultSimilarity {

	@Override
	public float lengthNorm(String fieldName, int numTerms) {
		return 1;
	}
	
    @Override
    public float tf(float freq) {    	
        return 1;
    }
}
