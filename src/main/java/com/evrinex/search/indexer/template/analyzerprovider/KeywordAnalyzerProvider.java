/*
 * Provides a new Lucene KeywordAnalyzer on each call, which keeps each value as one token.
 */
package com.evrinex.search.indexer.template.analyzerprovider;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;

public class KeywordAnalyzerProvider implements IAnalyzerProvider {
	public Analyzer getAnalyzer() {
		return new KeywordAnalyzer();
	}
}
