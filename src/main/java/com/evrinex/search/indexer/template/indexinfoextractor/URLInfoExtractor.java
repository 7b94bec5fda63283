/*
 * Uses ProductUtils to derive the display URL from the entry and returns it unchanged as the field
 * value.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.ProductUtils;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * URL information extractor.
 * 
 * 
 */

public class URLInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		return ProductUtils.getDisplayURLFromEntry(entry);

	}
}
