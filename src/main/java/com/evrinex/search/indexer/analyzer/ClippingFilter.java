/*
 * Drains the wrapped stream in the constructor, keeps a limited number of leading terms on a stack
 * and then replays them from next(). The terms come out in reverse order. An empty or failing
 * source only logs a message and leaves the stack empty.
 */
package com.evrinex.search.indexer.analyzer;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

public class ClippingFilter extends TokenFilter {
  private Stack<String> tokens;
  private int wordCount;
  private static Logger logger = Logger.getLogger(ClippingAnalyzer.class);

  public ClippingFilter(String fieldName, TokenStream in, int numClipWords) {
    super(in);
    tokens = new Stack<String>();
    wordCount = 0;
    try {
      Token token = in.next();
      if (token == null) {
        logger.info("The '" + fieldName + "' field value is empty");
      } else {
        while (true) {
          String term = token.termText();
          // The count is raised before the check, so the term that reaches numClipWords is
          // dropped. With numClipWords = 3, terms one and two are kept and the third ends the
          // loop. A value of 0 or 1 keeps nothing, and -1 keeps every term.
          if ((numClipWords != -1) && (++wordCount >= numClipWords)) {
            break;
          } else {
            tokens.push(term);
          }
          token = in.next();
          if (token == null) {
            break;
          }
        }
      }
    } catch (Exception e) {
      logger.info("The '" + fieldName + "' field value could not be tokenized");
    }
  }

  public final Token next() throws IOException {
    try {
      String token = tokens.pop();
      // Returns null once the stack is empty, which ends the stream.
      return new Token(token, 0, token.length());
    } catch (EmptyStackException e) {
      return null;
    }
  }
}
