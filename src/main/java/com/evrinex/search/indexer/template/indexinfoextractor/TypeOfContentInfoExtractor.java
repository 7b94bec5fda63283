package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/**
 * Entry type information extractor. <br/>
 * Feed ID: in proper form starts with one of: ugc*, manuf*, agg* <br/>
 * Otherwise, the entry is of unknown type.
 * 
 * 
 */
public class TypeOfContentInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		String typeOfContent = "unknown";
		final String feedID = entry.getFeedId();
		// Prefixes are checked in order and are case-sensitive; an empty feed id or any other
		// prefix gives "unknown", e.g. "UGC1" gives "unknown".
		if (!StringUtil.isEmpty(feedID)) {
			typeOfContent =
			(feedID.startsWith("ugc")) ? "ugc" :
					(feedID.startsWith("manuf")) ? "manuf" :
							(feedID.startsWith("agg")) ? "agg" : "unknown";
		}

		return typeOfContent;
	}
}
