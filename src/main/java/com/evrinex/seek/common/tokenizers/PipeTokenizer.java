/*
 * Splits the reader's whole text into lowercase terms at each occurrence of the first character of
 * IndexerConstants.FIELD_SEPARATOR, dropping configured invalid characters. All reading happens in
 * the constructor, which fills a stack; next() then pops it, so terms come out last-first.
 */
package com.evrinex.seek.common.tokenizers;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.indexer.IndexerConstants;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Tokenizer for text split by the indexer field separator.
 */
public class PipeTokenizer extends Tokenizer {

    private static final Logger LOGGER = Logger.getLogger(PipeTokenizer.class);

    private static final Set<Character> INVALID_CHARS = new HashSet<Character>();

    /**
     * Configured as one semicolon-separated string; the default yields six single-character
     * entries for round, curly and square brackets.
     */
    private static final String[] INVALID_CHARS_LIST = PropertiesManager.getProperties().getProperty("com.evrinex.seek.common.tokenizers.invalidchars", "(;);{;};[;]").split(";");

    static {
        for (String invalidChar : INVALID_CHARS_LIST) {
            // Only the first character of each entry is used.
            INVALID_CHARS.add(invalidChar.charAt(0));
        }
    }

    private Stack<String> terms = new Stack<String>();

    /**
     * Tokenizer for text split by <code>IndexerConstants.FIELD_SEPARATOR</code>.
     * 
     * @param input
     *            <code>Reader</code> with text to tokenize
     */
    public PipeTokenizer(Reader input) {
        super(input);
        this.terms = new Stack<String>();
        char separator = IndexerConstants.FIELD_SEPARATOR.charAt(0);
        try {
            CharArrayWriter w = new CharArrayWriter();
            int charRead = input.read();
            while (charRead != -1) {
                if (charRead == separator) {
                    // Two adjacent separators push an empty term. For example, text "A",
                    // separator, "b", separator, separator pushes "a", "b", "" and next() returns
                    // "", "b", "a".
                    terms.push(w.toString().toLowerCase());
                    w.reset();
                } else if (!INVALID_CHARS.contains((char) charRead)) {
                    w.append((char) charRead);
                }
                charRead = input.read();
            }
            // Keeps a final term that has no trailing separator, but skips an empty final segment.
            if (w.size() > 0) {
                terms.push(w.toString().toLowerCase());
            }

        } catch (IOException e) {
            // Terms pushed before the failure stay available; the error is only logged.
            LOGGER.error("ioexception while processing reader in PipeTokenizer:" + input.toString());
        }
    }

    /**
     * Returns the next token in the stream, or null at EOS.
     */
    @Override
    public Token next() throws IOException {
        try {
            String token = terms.pop();
            // Offsets always run from 0 to the term length, not the term's position in the input.
            return new Token(token, 0, token.length());
        } catch (EmptyStackException e) {
            // An empty stack ends the stream with null.
            return null;
        }
    }

}
