/*
 * Makes every character a token character and lowercases it, so no character separates tokens and
 * the field value is not split into words; it is only lowercased.
 */
package com.evrinex.search.indexer.analyzer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.TokenStream;

public class NonTokenizingLowerCaseAnalyzer extends Analyzer {

  @Override
  public TokenStream tokenStream(String field, Reader reader) {
    return new CharTokenizer(reader) {
      @Override
      protected boolean isTokenChar(char c) {
        return true;
      }

      @Override
      protected char normalize(char c) {
        return Character.toLowerCase(c);
      }
    };
  }

}
