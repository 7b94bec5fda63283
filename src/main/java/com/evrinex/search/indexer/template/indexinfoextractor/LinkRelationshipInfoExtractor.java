/*
 * Hands the entry's link collection, exactly as the entry returns it, to LinkFormatter, which
 * turns it into the relationship field value.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.search.indexer.LinkFormatter;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.util.Collection;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * Implementation of link relationship information extractor.
 * 
 * 
 */
public class LinkRelationshipInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		final Collection<Link> links = entry.getLinks();
		return LinkFormatter.extractLinkRelationships(links);
	}
}
