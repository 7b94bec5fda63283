/*
 * Maps the entry's lighthouse flag to one of two fixed tokens, "lighthouse" or "nolighthouse", so
 * both cases give a searchable value.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.seek.common.entry.Entry;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * Featured content information extractor. <br/>
 * <br/>
 * 
 * 
 */
public class FeaturedContentInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		return entry.isLighthouse() ? "lighthouse" : "nolighthouse";
	}
}
