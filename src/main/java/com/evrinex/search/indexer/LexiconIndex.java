/*
 * Builds a spell-checker word index in a second directory from the terms of the summarykeywords
 * and documentkeywords fields of an existing index.
 */
package com.evrinex.search.indexer;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.spell.SpellChecker;
import org.apache.lucene.store.Directory;

public class LexiconIndex {

	public void generate(Directory index, Directory lexiconIndex) throws IOException {
		IndexReader reader = null;
		try {
			// The reader is closed in the finally block even when indexing throws.
			reader = IndexReader.open(index);
			Dictionary summary = new LuceneDictionary(reader, "summarykeywords");
			Dictionary document = new LuceneDictionary(reader,"documentkeywords");
			SpellChecker checker = new SpellChecker(lexiconIndex);
			// Both fields feed the same spell index, so words from either one can be suggested.
			checker.indexDictionary(summary);
			checker.indexDictionary(document);
			
		} finally {
			if(reader != null){
                reader.close();
            }
		}

	}
}
