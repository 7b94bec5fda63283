/*
 * Indexes the id of the entry's taxonomy category, found through TemplateIndexEntryExtractor, or
 * null when no category is found.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.search.indexer.TemplateIndexEntryExtractor;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/*
 * Category information extractor.
 * 
 * 
 */

public class EntryCategoryInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		final TaxonomyCategory taxonomyCategory = TemplateIndexEntryExtractor.getTaxonomyCategory(entry);
		// The method returns null, not an empty string, when no category is found.
		if (taxonomyCategory != null) {
			return taxonomyCategory.getId();
		}

		return null;
	}
}
