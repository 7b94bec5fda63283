/*
 * Supplies a Lucene Analyzer on request to its callers.
 */
package com.evrinex.search.indexer.template.analyzerprovider;

import org.apache.lucene.analysis.Analyzer;

public interface IAnalyzerProvider {
	public abstract Analyzer getAnalyzer();
}
