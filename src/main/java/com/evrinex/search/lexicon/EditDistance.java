/*
 * Builds lowercase spelling candidates one edit away from a word: each single deletion, adjacent
 * swap, substitution by a letter a–z and insertion of a letter a–z. A second level applies the
 * same edits to every first-level candidate, and duplicates are kept.
 */
package com.evrinex.search.lexicon;

import com.evrinex.framework.util.StopWatch;

public class EditDistance {

	static char[] alphabets = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
			'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
			 'u', 'v', 'w', 'x', 'y', 'z' };

	/**
	 * 1. Deletion 2. Transposition 3. Alteration 4. Insertion
	 */
	public static String[] getAllCombination(String str) {
		str = str.toLowerCase();
		int len = str.length();
		// Sized exactly: len deletions, len-1 swaps, 26*len substitutions and 26*(len+1)
		// insertions, so for len 3 it holds 3+2+78+104 = 187.
		String[] results = new String[len * 54 + 25];

		// Deletion
		int index = 0;
		for (int i = 1; i < len; i++) {
			results[index++] = str.substring(0, i - 1)
					+ str.substring(i, len);
		}
		// Deletes the last character, which the loop skips; an empty word makes this substring
		// call throw.
		results[index++] = str.substring(0, len - 1);
		// Transpose
		for (int i = 0; i < len - 1; i++) {
			results[index++] = str.substring(0, i) + str.charAt(i + 1)
					+ str.charAt(i) + str.substring(i + 2, len);
		}
		// Alter
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < alphabets.length; j++) {
				if (i > 0) {
					results[index++] = str.substring(0, i) + alphabets[j]
							+ str.substring(i + 1, len);
				} else {
					results[index++] = alphabets[j]
							+ str.substring(i + 1, len);
				}
			}
		}
		// insert
		for (int j = 0; j < alphabets.length; j++) {
			results[index++] = alphabets[j] + str;
			results[index++] = str + alphabets[j];
		}
		for (int i = 1; i < len; i++) {
			for (int j = 0; j < alphabets.length; j++) {
				results[index++] = str.substring(0, i) + alphabets[j]
						+ str.substring(i, len);
			}
		}
		return results;
	}

	public static String[][] getAllCombination2(String str) {
		String[][] dist2 = new String[str.length() * 54 + 25][];
		String[] dist1 = getAllCombination(str);
		for (int i = 0; i < dist1.length; i++) {
			// Deleting from a one-letter word yields an empty string, which would throw, so it
			// gets no candidates.
			dist2[i] = dist1[i].length() > 0 ? getAllCombination(dist1[i])
					: new String[0];
		}
		return dist2;
	}

	public static void main(String argv[]) {
		StopWatch watch = new StopWatch();
		watch.start();
		String[] results = EditDistance
				.getAllCombination("noninterchangble");
		// Prints 889 for this 16-letter word.
		System.out.println(results.length);

		watch.stopNPrint();

		watch.start();
	}
}
