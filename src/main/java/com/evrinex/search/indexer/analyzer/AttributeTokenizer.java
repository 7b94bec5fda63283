/*
 * Reads the whole Reader in the constructor, splits the text on single spaces and keeps the pieces
 * on a stack. Calls to next() then pop them, so tokens come out in reverse order, and the Reader
 * is never read again.
 */
package com.evrinex.search.indexer.analyzer;

import java.io.IOException;
import java.io.Reader;
import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

public class AttributeTokenizer extends Tokenizer {
  private static final int DEFAULT_BUFFER_SIZE = 512;
  private Stack<String> _tokenStack;
  private final char[] buffer;

  public AttributeTokenizer(Reader input) {
    super(input);
    _tokenStack = new Stack<String>();
    buffer = new char[DEFAULT_BUFFER_SIZE];
    StringBuffer tokens = new StringBuffer();
    int length = -1;
    while (true) {
      try {
        length = input.read(buffer);
      } catch (Exception e) {
        // A read failure is treated like end of input, so whatever was read before it is still
        // tokenized.
        length = -1;
      }
      if (length == -1) {
        break;
      }
      tokens.append(buffer, 0, length);
    }
    // Only single spaces separate tokens. Runs of spaces yield empty tokens, and empty input
    // yields one empty token, because "".split(" ") returns [""].
    String[] attribValues = tokens.toString().trim().split(" ");
    for (String attrib : attribValues) {
      _tokenStack.push(attrib);
    }
  }

  public Token next() throws IOException {
    try {
      String token = _tokenStack.pop();
      // Offsets always run from 0 to the term length; they do not point into the source text.
      return new Token(token, 0, token.length());
    } catch (EmptyStackException e) {
      return null;
    }
  }
}
