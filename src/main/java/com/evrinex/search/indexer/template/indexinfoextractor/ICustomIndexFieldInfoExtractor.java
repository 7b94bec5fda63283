package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.seek.common.entry.Entry;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * Custom index field information extractor.
 * 
 * 
 */
public interface ICustomIndexFieldInfoExtractor {

	/**
	 * Extracts the value of a custom index field.
	 * 
	 * @param entry
	 *            feed entry.
	 * @param analyzer
	 *            analyzer to analyze fields.
	 * @return field value.
	 */
	String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer);
}
