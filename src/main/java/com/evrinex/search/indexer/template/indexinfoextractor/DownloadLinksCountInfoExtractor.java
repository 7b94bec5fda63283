package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.seek.common.entry.Entry;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/*
 * Download links count extractor; currently provides no value.
 * 
 * 
 */
public class DownloadLinksCountInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		// Always returns null, whatever the entry; no count is computed.
		return null;

	}
}
