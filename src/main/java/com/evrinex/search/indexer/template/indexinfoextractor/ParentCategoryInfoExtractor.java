/*
 * Finds the entry's taxonomy category and indexes the id of its parent, or null when there is no
 * category or no parent.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.search.indexer.TemplateIndexEntryExtractor;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * ParentCategory Information Extractor
 * 
 * 
 */
public class ParentCategoryInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		final TaxonomyCategory taxonomyCategory = TemplateIndexEntryExtractor.getTaxonomyCategory(entry);
		if (taxonomyCategory != null && taxonomyCategory.getParent() != null) {

			String parentCategory = null;
			// When the parent is the canonical taxonomy root, the category's own id is used
			// instead, so a top-level category stands as its own parent. For example, a category
			// whose parent id equals CANONICAL_TAXONOMY_NAME returns its own id.
			if (taxonomyCategory.getParent().getId().equals(TaxonomyUtil.CANONICAL_TAXONOMY_NAME)) {
				parentCategory = taxonomyCategory.getId();
			} else {
				parentCategory = taxonomyCategory.getParent().getId();
			}
			return parentCategory;
		}

		return null;
	}

}
