/*
 * Carries the conversion mode and hint so each field gets an IEEE754Tokenizer built with the same
 * settings.
 */
package com.evrinex.search.indexer.analyzer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class IEEE754Analyzer extends Analyzer {
    private IEEE754Tokenizer.KNOBS _eKnobs;
    private String _conversionHint;

    public IEEE754Analyzer() {
        // With NONE and no hint, the tokenizer parses the whole field value as a plain float.
        _eKnobs = IEEE754Tokenizer.KNOBS.NONE;
        _conversionHint = null;
    }

    public IEEE754Analyzer(IEEE754Tokenizer.KNOBS eKnobs, String conversionHint) {
        _eKnobs = eKnobs;
        _conversionHint = conversionHint;
    }

    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new IEEE754Tokenizer(reader, _conversionHint, _eKnobs);
    }
}
