/*
 * Lucene analyzer that ignores the field name and tokenizes every field's text with a new
 * PipeTokenizer built over the given reader.
 */
package com.evrinex.seek.common.analyzers;

import com.evrinex.seek.common.tokenizers.PipeTokenizer;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public final class PipeAnalyzer extends Analyzer {

    @Override
    public TokenStream tokenStream(final String fieldName, final Reader reader) {
        return new PipeTokenizer(reader);
    }

}
