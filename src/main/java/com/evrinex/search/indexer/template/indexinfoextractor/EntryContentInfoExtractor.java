/*
 * Joins the text of every non-null content item of the entry, in collection order and with no
 * separator, into one field value.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;

import java.util.Collection;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * Content information extractor.
 * 
 * 
 */

public class EntryContentInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		final StringBuilder contentTxt = new StringBuilder();
		final Collection<Content> contents = entry.getContents();
		// No contents give an empty string. Items "abc" and "def" give "abcdef", so words at the
		// joins run together.
		if (contents != null) {
			for (final Content content : contents) {
				if (content != null) {
					contentTxt.append(content.getContent());
				}
			}
		}

		return contentTxt.toString();
	}
}
