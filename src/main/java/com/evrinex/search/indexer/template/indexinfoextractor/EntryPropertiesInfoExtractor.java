/*
 * Serializes the entry's property map to XML with the shared XMLIndexMarshaller instance and
 * returns it as the field value. An entry with no properties object gives an empty string.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.seek.common.entry.Entry;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * EntryProperties information extractor. <br/>
 * <br/>
 * <b>Property key/value information.</b>
 * 
 * 
 */
public class EntryPropertiesInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		return (entry.getEntryProperties() == null) ? "" : XMLIndexMarshaller.getInstance().toXML(
				entry.getEntryProperties().getProperties());
	}
}
