/*
 * Loads a file of popular queries into a Patricia trie once per process and answers prefix lookups
 * for query suggestions. Every line is stored as a value under each lowercased space-separated
 * word it contains, so a line like "wifi router,3" is filed under both "wifi" and "router,3".
 * getPopularRelevantQueriesPrefixedBy looks up the first term as a prefix and keeps lines that
 * contain every other term, ignoring case. It parses each kept line as "query,frequency" and
 * returns the query names by descending frequency. Load errors are logged, and the trie keeps
 * whatever was read before the error.
 */
package com.evrinex.seek.common;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.util.collection.PatriciaTrie;
import com.evrinex.search.common.util.collection.StringKeyAnalyzer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PopularSearchQueriesManager {

	/**
	 * The path comes from configuration and falls back to the built-in default when the property
	 * is unset.
	 */
	private static final String POPULAR_SEARCH_QUERIES_FILE = PropertiesManager.getProperties().getProperty("com.evrinex.seek.common.popularQueries.file",

	"/data/mining/popularqueries.txt");
	private static final Logger LOGGER = Logger.getLogger(PopularSearchQueriesManager.class);
	private static PopularSearchQueriesManager singleton = null;
	private static volatile boolean isInitialized = false;
	private PatriciaTrie<String, List<String>> topSearchesPatriciaTrie = null;

	private PopularSearchQueriesManager() {
		this.topSearchesPatriciaTrie = new PatriciaTrie<String, List<String>>(new StringKeyAnalyzer());
		loadTopSearchesPatriciaTrie();
	}

	public static PopularSearchQueriesManager getInstance() {
		// The flag is checked again inside the lock, so the constructor and the file load run only
		// once.
		if (!PopularSearchQueriesManager.isInitialized) {
			synchronized (PopularSearchQueriesManager.class) {
				if (!PopularSearchQueriesManager.isInitialized) {
					PopularSearchQueriesManager.singleton = new PopularSearchQueriesManager();
					PopularSearchQueriesManager.isInitialized = true;
				}
			}
		}
		return PopularSearchQueriesManager.singleton;

	}

	public List<String> getPopularRelevantQueriesPrefixedBy(String[] terms) {
		// Null or empty terms give null. A null first term skips matching and gives an empty list.
		if (terms == null || terms.length <= 0) {
			return null;
		}

		HashMap<String, Float> relevantAssist = new HashMap<String, Float>();
		Map<String, List<String>> matches;
		if (terms != null && terms[0] != null) {

			matches = getPopularQueriesPrefixedBy(terms[0]);

			// An unmatched prefix gives null, not an empty list.
			if (matches == null || matches.isEmpty()) {
				return null;
			}

			/* keep only queries which also 
			 * contain all other search strings */
			if (terms.length > 1) {

				for (Map.Entry<String, List<String>> e : matches.entrySet()) {
					for (String matchValue : e.getValue()) {
						boolean foundMatch = true;
						for (int i = 1; i < terms.length; i++) {
							if (!matchValue.toLowerCase().contains(terms[i].toLowerCase())) {
								foundMatch = false;
								break;
							}
						}
						if (foundMatch) {
							// "wifi router,3" gives name "wifi router" and frequency 3. Lines
							// without exactly one comma are skipped.
							String[] nv = matchValue.split(",");
							if (nv != null && nv.length == 2) {
								// A line filed under several matching keys is collected more than
								// once; the map keeps one entry per query name, with the last
								// frequency seen.
								relevantAssist.put(nv[0], Float.parseFloat(nv[1]));
							}
						}
					}
				}

			} else { /* just take the query name and relative search frequency */
				for (Map.Entry<String, List<String>> e : matches.entrySet()) {
					for (String matchValue : e.getValue()) {
						String[] nv = matchValue.split(",");
						if (nv != null && nv.length == 2) {
							relevantAssist.put(nv[0], Float.parseFloat(nv[1]));
						}
					}
				}
			}

		}
		/*  makes decreasing sorted arraylist of queries based on frequency*/
		List<Map.Entry<String, Float>> sortedRelevantAssist = new ArrayList<Map.Entry<String, Float>>(relevantAssist.entrySet());
		// Sorts by descending frequency.
		Collections.sort(sortedRelevantAssist, new Comparator<Map.Entry<String, Float>>() {
			public int compare(Map.Entry<String, Float> lhs, Map.Entry<String, Float> rhs) {
				// Arguments are reversed to sort descending. Ties keep HashMap iteration order,
				// which is unspecified.
				return Float.compare(rhs.getValue(), lhs.getValue());
			}
		});

		
		ArrayList<String> results = new ArrayList<String>();
		for (Map.Entry<String, Float> e : sortedRelevantAssist) {
			results.add(e.getKey());
		}

		return results;

	}

	public Map<String, List<String>> getPopularQueriesPrefixedBy(String query) {
		if (StringUtil.isEmpty(query))
			return null;
		// Keys are stored lowercased, so the lookup is lowercased to match.
		return topSearchesPatriciaTrie.getPrefixedBy(query.toLowerCase());
	}

	private void loadTopSearchesPatriciaTrie() {
		IFileDownloader fileDownloader = null;
		BufferedReader reader = null;
		InputStream inStream = null;
		try {
			fileDownloader = FileFactory.getDownloaderInstance();
			inStream = fileDownloader.downloadAsStream(POPULAR_SEARCH_QUERIES_FILE);
			// No charset is given, so the platform default encoding decodes the file.
			reader = new BufferedReader(new InputStreamReader(inStream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				updateTrieWithNewEntry(line);
			}
		} catch (PersistenceException e) {
			LOGGER.error(e);
			// The trie is not cleared, so lines read before the failure remain searchable.
			return;
		} catch (IOException e) {
			LOGGER.error(e);
			return;
		} finally {
			IOUtils.close(inStream);
			IOUtils.close(reader);
		}
	}

	private void updateTrieWithNewEntry(String line) {
		// A line without spaces is filed only under itself.
		if (!line.contains(" ")) {
			updateValuesInTrie(line, line);
			return;
		}
		String lineStrings[] = line.split(" ");
		for (String str : lineStrings) {
			updateValuesInTrie(str, line);
		}
	}

	private void updateValuesInTrie(String strKey, String value) {
		// Interning shares one String instance for keys that repeat across many lines.
		String key = strKey.toLowerCase().intern();
		List<String> values = topSearchesPatriciaTrie.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			topSearchesPatriciaTrie.put(key, values);
		}
		// Values are appended without a duplicate check, so repeated file lines appear repeatedly.
		values.add(value);
	}

	/**
	 * Command-line check: prints the raw prefix map for a query taken from the arguments or typed
	 * on stdin, with "wi" as the initial value.
	 */
	public static void main(String args[]) {
		String query = "wi";
		if (args == null || args.length <= 0) {
			System.out.println("Enter query\n");
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			try {
				args = reader.readLine().split("[ ]");
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		if (args != null || args.length == 1)
			query = args[0];
		Map<String, List<String>> test = getInstance().getPopularQueriesPrefixedBy(query);
		System.out.println(test.toString());

	}
}
