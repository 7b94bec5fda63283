package com.evrinex.search.engine;

/**
 * Suggests spellings for a search word.
 */
public interface ISpellChecker {

	/**
	 * @return the suggested words, or null when none can be given
	 */
	public String[] suggest(String query);
}
