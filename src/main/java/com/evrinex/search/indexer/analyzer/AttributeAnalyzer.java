/*
 * Builds an AttributeTokenizer for every field, ignoring the field name, so each field value is
 * split into space-separated attribute tokens.
 */
package com.evrinex.search.indexer.analyzer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class AttributeAnalyzer extends Analyzer {
  public TokenStream tokenStream(String fieldName, Reader reader) {
    return new AttributeTokenizer(reader);
  }
}
