/*
 * Builds a sorted, space-separated list of the design file extensions found in an entry's links.
 * It keeps only the extensions that LinkFormatter reports as renderable for the entry's feed.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.search.indexer.LinkFormatter;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * Implementation of link file type information extractor.
 * 
 * 
 */
public class LinkFileTypeInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		String extensionList = "";
		final Collection<Link> links = entry.getLinks();
		final List<String> extensions = LinkFormatter.extractDesignFileExtensions(links);
		if (!extensions.isEmpty()) {
			// Sorting runs before filtering, so the output is alphabetical; the sort reorders the
			// list that LinkFormatter returned.
			Collections.sort(extensions);

			final StringBuilder extList = new StringBuilder();
			for (final String ext : extensions) {
				// The check uses the lower-cased extension, but the output keeps the original
				// case, so "DWG" passes when "dwg" is renderable and is written as "DWG".
				if (LinkFormatter.isRenderable(ext.toLowerCase(), entry.getFeedId())) {
					extList.append(ext).append(" ");
				}
			}

			// trim removes the trailing space; if nothing passes the filter, the result is an
			// empty string.
			extensionList = extList.toString().trim();
		}
		return extensionList;
	}
}
