/*
 * Counts the links on an entry whose relationship is CONFIGURATOR and returns that count as a
 * decimal string for a custom index field.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/*
 * Determines the count of configurators for a given entry.
 * 
 * 
 */
public class ConfiguratorsInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		int count = 0;
		// A null entry or a null link collection gives "0", not null; three links with one
		// configurator among them give "1".
		if (entry != null && entry.getLinks() != null) {

			for (final Link link : entry.getLinks()) {
				if (link.getRelationship() == Link.Relationship.CONFIGURATOR) {
					count++;
				}
			}
		}

		return Integer.toString(count);
	}
}
