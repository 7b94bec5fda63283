package com.evrinex.search.indexer.analyzer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Tokenizes a field with the standard tokenizer and keeps only its first terms, through
 * ClippingFilter (numClipWords -1 keeps them all).
 */
public class ClippingAnalyzer extends Analyzer {
  private int numClipWords;

  public ClippingAnalyzer(int numClipWords) {
    this.numClipWords = numClipWords;
  }

  public TokenStream tokenStream(String fieldName, Reader reader) {
    return new ClippingFilter(fieldName, new StandardTokenizer(reader), numClipWords);
  }
}
