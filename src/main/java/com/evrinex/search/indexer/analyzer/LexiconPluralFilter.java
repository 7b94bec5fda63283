/*
 * Replaces each term of the wrapped stream with a plural form, or keeps the term if no plural
 * applies, and buffers the results on a stack that next() pops in reverse order. Plurals come
 * first from the Lexicon. A configured map is the fallback, and then a consonant+y to "ies" rule.
 */
package com.evrinex.search.indexer.analyzer;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.lexicon.Lexicon;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

public class LexiconPluralFilter extends TokenFilter {
  static Logger logger = Logger.getLogger(LexiconPluralFilter.class);
  private Stack<String> _tokenStack;

  private static final HashMap<String, String> customPluralMap = new HashMap<String, String>();
  private static int extracted = 0;
  static {
    String[] customPlurals = PropertiesManager
        .getProperties()
        .getProperty(
            "com.evrinex.search.indexer.plurals",
            "dgn=dgns,dwf=dwfs,dwg=dwgs,dxf=dxfs,gsm=gsms,lcf=lcfs,pdf=pdfs,rfa=rfas,rvg=rvgs,rvt=rvts,skp=skps,zip=zips")
        .split(",");
    for (int i = 0; i < customPlurals.length; i++) {
      // Each comma-separated entry must have the form key=value. An entry without '=' throws here
      // and fails class initialisation. Keys are lowercased, so map lookups only succeed for
      // lowercase terms.
      String[] pair = customPlurals[i].split("=");
      customPluralMap.put(pair[0].toLowerCase(), pair[1].toLowerCase());
    }
  }

  public LexiconPluralFilter(String fieldName, TokenStream in) {
    super(in);
    this._tokenStack = new Stack<String>();
    try {
      Token token = in.next();
      if (token == null) {
        logger.info("The '" + fieldName + "' field value is empty");
      } else {
        do {
          String term = token.termText();

          String pluralOfTerm = null;
          try {
            pluralOfTerm = Lexicon.getPlural(term);
          } catch (Exception e) {
            // do nothing
          }
          // A Lexicon failure, null or blank result falls through to the custom map.
          if (pluralOfTerm == null || pluralOfTerm.trim().length() == 0) {
            pluralOfTerm = customPluralMap.get(term);
          }
          if (pluralOfTerm == null && term.endsWith("y")
              && (term.length() < 2 || "aeiouAEIOU".indexOf(term.charAt(term.length() - 2)) < 0)) {
            pluralOfTerm = term.substring(0, term.length() - 1) + "ies";
          }
          // Only one form is pushed per term. If the plural equals the term ignoring case, or is
          // already on the stack, the original term is pushed instead.
          if (pluralOfTerm != null
              && !pluralOfTerm.equalsIgnoreCase(term)
              && !_tokenStack.contains(pluralOfTerm)) {
            _tokenStack.push(pluralOfTerm);
          } else {
            _tokenStack.push(term);
          }
          token = in.next();
        } while (token != null);
      }
    } catch (Exception e) {
      logger.info("The '" + fieldName + "' field value could not be tokenized");
    }
  }

  public final Token next() throws IOException {
    try {
      String token = _tokenStack.pop();
      return new Token(token, 0, token.length());
    } catch (EmptyStackException e) {
      return null;
    }
  }
}
