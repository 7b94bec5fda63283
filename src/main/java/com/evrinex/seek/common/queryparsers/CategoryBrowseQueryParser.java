/*
 * Resolves a browse term to its canonical category terms through the pruned taxonomy cache, using
 * only the term.
 */
package com.evrinex.seek.common.queryparsers;

import com.evrinex.seek.common.taxonomy.PrunedTaxonomyCache;

import java.util.List;

public class CategoryBrowseQueryParser implements IQueryParser {

	public List<String> parse(String scheme, String term) {
		return PrunedTaxonomyCache.getInstance().getCanonicalCategoryTerms(term);
	}
}
