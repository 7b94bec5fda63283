/*
 * Turns a plain-text query value into a one-element list holding its stemmed form, built by the
 * lexicon with a standard Lucene analyzer; the attribute id plays no part.
 */
package com.evrinex.seek.common.queryparsers;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.lexicon.Lexicon;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Class to do the default query parsing for plain text query
 */
public class DefaultKeywordsParser implements IQueryParser {
	private final static Logger LOGGER = Logger.getLogger(DefaultKeywordsParser.class);

	public List<String> parse(String attrId, String origVal) {
		// Null or empty values skip stemming and are returned as they are, so the list can hold a
		// single null.
		if (StringUtil.isEmpty(origVal)) {
			return Arrays.asList(origVal);
		}
		try {
			return Arrays.asList(Lexicon.getStemmedValue(origVal, new StandardAnalyzer(), false));
		} catch (IOException e) {
			LOGGER.warn("Could not preparse query = " + origVal, e);
			return Arrays.asList(origVal);
		}
	}
}
