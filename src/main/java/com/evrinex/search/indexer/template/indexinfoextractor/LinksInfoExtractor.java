/*
 * Formats an entry's links through LinkFormatter.format into the links field value.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.search.indexer.LinkFormatter;
import com.evrinex.seek.common.entry.Entry;

import java.io.UnsupportedEncodingException;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/*
 * Implementation of links information extractor.
 * 
 * 
 */
public class LinksInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		String xmlLinks = null;

		try {
			xmlLinks = LinkFormatter.format(entry);
		} catch (final UnsupportedEncodingException e) {
			// An encoding failure gives an empty string rather than null, so the field still gets
			// a value.
			xmlLinks = "";
		}

		return xmlLinks;
	}
}
