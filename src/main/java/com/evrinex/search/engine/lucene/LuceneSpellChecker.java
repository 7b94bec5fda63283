/*
 * Lazily creates one Lucene SpellChecker over the lexicon folder of the search engine's current
 * index and gives one-word suggestions. A word already in the dictionary comes back unchanged.
 */
package com.evrinex.search.engine.lucene;

import com.evrinex.search.engine.ISpellChecker;
import com.evrinex.search.indexer.LuceneDirectory;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.search.spell.SpellChecker;

public class LuceneSpellChecker implements ISpellChecker {

	static Logger logger = Logger.getLogger(LuceneSpellChecker.class);
	static LuceneSpellChecker instance = null;
	/**
	 * Stays null if the lexicon could not be opened, and then suggest returns null.
	 */
	static SpellChecker checker = null;
	static volatile boolean initialized = false;

	private LuceneSpellChecker() {
	}

	public static LuceneSpellChecker getInstance() {

		if (!initialized) {
			synchronized (LuceneSpellChecker.class) {
				if (!initialized) {
					instance = new LuceneSpellChecker();
					instance.createSpellChecker();
					// The flag is set even when opening failed, so a failed open is never retried.
					initialized = true;
				}
			}
		}

		return instance;
	}

	public String[] suggest(String query) {

		if (checker == null)
			return null;

		String[] suggestions = null;
		try {
			// Returns at most one suggestion; on IOException, the null from above is returned.
			if (checker.exist(query)) {
				suggestions = new String[1];
				suggestions[0] = query;
			} else {
				suggestions = checker.suggestSimilar(query, 1);
			}
		} catch (IOException e) {
			logger.info("Unable to suggest similar word due to parsing error: "
					+ e.getMessage());
		}

		return suggestions;
	}

	private void createSpellChecker() {

		try {
			LuceneSearchEngine engine = (LuceneSearchEngine) LuceneSearchEngine
					.getInstance();
			// Depends on the search engine singleton, which is created here if needed; the lexicon
			// sits in the "lexicon" folder under its current directory.
			LuceneDirectory directory = new LuceneDirectory(engine.currentDirName
					+ "/lexicon");
			checker = new SpellChecker(directory.getDirectory());

		} catch (IOException e) {
			logger.error("Unable to open lexicon index: " + e.getMessage());
		}
	}
}
