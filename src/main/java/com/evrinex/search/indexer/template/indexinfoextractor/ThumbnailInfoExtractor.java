/*
 * Returns the entry's thumbnail URL at the 64 by 64 size, as EntryUtil works it out, for storing
 * in the index.
 */
package com.evrinex.search.indexer.template.indexinfoextractor;

import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.EntryUtil;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;

/*
 * Thumbnail information extractor.
 */
public class ThumbnailInfoExtractor implements ICustomIndexFieldInfoExtractor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String extract(final Entry entry, final PerFieldAnalyzerWrapper analyzer) {

		return EntryUtil.getThumbnailURL(entry, Link.ThumbSize.Size_64_64);
	}
}
