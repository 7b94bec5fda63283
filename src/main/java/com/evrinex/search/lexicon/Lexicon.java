package com.evrinex.search.lexicon;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.IndexerConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * Lexicon - A dictionary for Companion Search Engine
 * 
 * 1 How to construct - Provide a word list as an input file.
 * 2 How to serialze and deserialize.
 * 3 Some utility - similar word, getting words from a partial word,
 * 					checking if word is valid etc
 * 4 multithreading considerations - Any locking facility required.
 * 					how to provide read-only functionality.
 */
public class Lexicon {	

	public static final String LEXICON_FILE_NAME = "cs.lexicon";
	public static final String LEXICON_FOLDER_NAME = "lexicon";
	/**
	 * When true, save and load return at once and the lexicon lives only in memory.
	 */
	public static final Boolean LOAD_LEXICON_FROM_MEMORY = PropertiesManager.getProperties().getBooleanProperty(
			"com.evrinex.search.inmemory", false);

	static TextSpan base;	

	/**
	 * Edit budget for match; each '{' marker costs one, so at 0 any marker makes the lookup fail.
	 */
	static int MaxEditDistance = 0;
	static int DefaultType = 1;
	static float version = 1.0F;	
		
	private static final Logger LOGGER = Logger.getLogger(Lexicon.class);
	private static final HashMap<String, String> customPluralMap = new HashMap<String, String>();
	
	static {
		// Runs at class load; a plural entry without '=' throws at pair[1] and makes class
		// initialisation fail.
		init();
	}
	
	public static void init() {
		// Repeated calls keep the existing tree; only the plural map is refilled, overwriting
		// equal keys.
		if (base == null) {
			TextSpan.init();
			base = new TextSpan("init", 1, 1, 0);			
		}
		
		String[] customPlurals = PropertiesManager.getProperties().getProperty(
				"com.evrinex.search.indexer.plurals",
				"dgn=dgns,dwf=dwfs,dwg=dwgs,dxf=dxfs,gsm=gsms,lcf=lcfs,pdf=pdfs,rfa=rfas,rvg=rvgs,rvt=rvts,skp=skps,zip=zips").split(",");
		
		for(int i=0;i<customPlurals.length;i++) {
			String[] pair = customPlurals[i].split("=");
			customPluralMap.put(pair[0].toLowerCase(),pair[1].toLowerCase());
		}
	}
	
	public static int add(String elem, int type, int freq, int id) {
		if (base == null) {
			base = new TextSpan(elem, type, freq, id);
			return base.id;
		}
		return add(elem, base, type, freq, id);
	}

	static int add(String elem, TextSpan base, int type, int freq, int id) {
		char[] eachElem = elem.toCharArray();
		char[] mychars = base.getText().toCharArray();
		// j is the number of leading characters the word shares with this span's text.
		int j = base.findOverLap(elem);
		// if element in base is larger than overlap.
		if (j < mychars.length && j < elem.length()) {
			// The word leaves this span partway through its text, so the span is split at j and
			// the remainder attached there.
			return base.split(j, elem.substring(j), type, freq, id);
		}

		if (j == mychars.length) {
			// If Element size same as overlap
			if (j == eachElem.length) {
				// The span text and the word are the same: the count grows by freq, an id of 0 is
				// replaced by the given one, and the type is overwritten.
				base.incrementFrequency(freq);
				if (base.id == 0)
					base.setId(id);
				base.setType(type);
				return base.id;
			}

			TextSpan rests = base.append(elem.substring(j), type, freq, id);
			if (rests != null) {
				// The span is fully consumed but the word goes on; continue with the remainder in
				// the span append returns, or give 0 when it returns null.
				return add(elem.substring(j), rests, type, freq, id);
			}
		}
		if (j == elem.length()) {
			// The word ends inside the span, so the split uses an empty remainder to make the
			// word's end a node boundary.
			return base.split(j, "", type, freq, id);
		} else
			return 0;

	}
	
	/*
	 * Gets a Word by Retrieving it based on the string. - Finds the word in the
	 * Lexicon.
	 * 
	 * @param word - String to get the Word data.
	 *
	 * @returns - Word data for the String.
	 */
	public static Word getWord(String word) {
		word = word.toLowerCase();
		// match returns the span where the string runs out, so a mere prefix, or the empty string,
		// also yields a Word, whose count may be 0.
		TextSpan matching = match(word, MaxEditDistance, base);
		Word matchedWord = null;
		if (matching == null)
			return null;
		else {
			matchedWord = new Word(matching.id, word);
			matchedWord.setCount(matching.getFrequency());
			return matchedWord;
		}
	}
	
	/**
	 * Returns the stemmed value based on the passed in
	 * analyzer and update the lexicon as well. 
	 */
	public static String getStemmedValueAndUpdateLexicon(String value, Analyzer analyzer)  throws IOException{		
		return getStemmedValue(value, analyzer, true);	
	}
	
	public static String getStemmedValue(String value, Analyzer analyzer, boolean updateLexicon) throws IOException {
		if (!StringUtil.isEmpty(value) && analyzer != null) {			
			TokenStream tokenStream = analyzer.tokenStream(null,
					new StringReader(value));
			Token token = null;
			// The whole value is lowercased here, but returned unchanged when it is empty or the
			// analyzer is null.
			String stemmedValue = value.toLowerCase();
			try {
				while ((token = tokenStream.next()) != null) {
					String tokenValue = token.termText();
					if (StringUtil.isEmpty(tokenValue)) {
						continue;
					}					
					// The plural is looked up before the token is added below, so this lookup does
					// not yet count the token itself.
					stemmedValue = updateStemmedValue(tokenValue, stemmedValue);					
					if(updateLexicon) {
						try{
							Lexicon.addWord(tokenValue);
						} catch(RuntimeException e) {
							// A failure to add one token is logged and the remaining tokens are
							// still processed.
							LOGGER.warn("Could not add value to lexicon. Value = " +  tokenValue);
						}
					}					
				}
			} finally {
				if (tokenStream != null) {
					try {
						tokenStream.close();
					} catch (IOException e) {

					}
				}
			}
			return stemmedValue;
		}
		return value;
	}
	
	private static String updateStemmedValue(String tokenValue, String stemmedValue){
		String pluralWord = getPlural(tokenValue);			
		// Replace the whole word with its plural if one was found
		if (!StringUtil.isEmpty(pluralWord)) {									
			// Word boundaries keep part-words from being replaced, e.g. "door" inside "doorway";
			// quoting makes regex characters in the token literal.
			Pattern pattern = Pattern.compile("\\b" + Pattern.quote(tokenValue) + "\\b");
			Matcher matcher = pattern.matcher(stemmedValue);
			// quoteReplacement keeps '$' and '\' in the plural from being read as group
			// references.
			return matcher.replaceAll(Matcher.quoteReplacement(pluralWord));			
		}
		
		return stemmedValue;
	}
	

	/**
	 * Adds a word to the dictionary with the default type and a frequency of one.
	 * 
	 * @param word
	 *            - string to be added to the lexicon.
	 */
	public static void addWord(String word) {
		word = word.toLowerCase();
		add(word, DefaultType, 1, 0);
	}
	
	/**
	 * Adds a word to the Lexicon. This function 
	 * requires that the word structure to be filled with specific data. 
	 * Words added by this function should be pre-tagged. 
	 * @param word - Word to be added.
	 */
	public static void addWord(Word word) {
		String myword = word.getName().toLowerCase();
		add(myword, word.getType(), word.getCount(), word.getId());
	}

	static TextSpan match(String toMatch, int maxDist, TextSpan root) {
		if (toMatch.length() == 0)
			return root;

		// Only 'a' to '{' ('z'+1) are accepted; '{' marks a plural and maps to child index 26.
		if (toMatch.charAt(0) < 'a' || toMatch.charAt(0) > 'z' + 1) {
			Logger.getLogger(Lexicon.class).debug(
					"Bad Char " + (toMatch.charAt(0) + 0) + "Length "
							+ toMatch.length());
			return null;
		}
		if (maxDist < 0)
			return null;

		int pos = root.findOverLap(toMatch);
		// The string ends within this span, even partway through its text, and the span counts as
		// a match.
		if (pos == toMatch.length()) {
			return root;
		}

		if (toMatch.charAt(pos) < 'a' || toMatch.charAt(pos) > 'z' + 1) {
			Logger.getLogger(Lexicon.class).debug(
					"Bad Char " + (toMatch.charAt(0) + 0) + "Length "
							+ toMatch.length());
			return null;
		}
		// Descend only once this span's whole text is matched; the child is picked by the next
		// character, 0 to 26.
		if (pos < toMatch.length() && pos == root.getSize()) {
			TextSpan inter = root.getChild(toMatch.charAt(pos) - 'a');
			if (inter != null) {
				return match(toMatch.substring(pos), maxDist, inter);
			}
		}

		// The '{' is dropped and one unit of the edit budget is spent.
		if (toMatch.charAt(pos) == '{') // Handle plurals
			return match(toMatch.substring(0, pos)
					+ toMatch.substring(pos + 1), maxDist - 1, root);

		return null;
	}

	public static int match(String toMatch) {
		TextSpan matching = match(toMatch, MaxEditDistance, base);
		// -1 means no match; a matched prefix may still report 0. The string is not lowercased
		// here.
		if (matching == null)
			return -1;

		return matching.getFrequency();
	}

	static void displayTree(TextSpan root, String prefix) {
		if (root == null) {
			root = base;
			prefix = "";
		}
		prefix += root.getText();

		// 27 children: 26 letters plus index 26 for '{'.
		for (int i = 0; i < 27; i++) {
			TextSpan ts = root.getChild(i);
			if (ts != null)
				displayTree(ts, prefix);
		}
		if (root.getFrequency() != 0)
			System.out.println(prefix + " " + root.getFrequency());

	}

	/**
	 * Saves the dictionary into a file. Function writes the word name, word id,
	 * frequency, and the type.
	 * 
	 */
	public static void save() {
		if(LOAD_LEXICON_FROM_MEMORY) {
			return;
		}
		
		save(getLexiconFileNameFromVersionFile());
	}

	/**
	 * Saves the lexicon to a file.
	 * 
	 * @param fname
	 *            - Name of the file to store the lexicon.
	 */
	public static void save(String fname) {
		if(LOAD_LEXICON_FROM_MEMORY) {
			return;
		}
		
		File parentDir = new File(fname).getParentFile();
		if (parentDir != null) {
			parentDir.mkdirs();
		}
		
		try {
			PrintWriter pw = new PrintWriter(fname + ".tmp");
			Logger.getLogger(Lexicon.class).info("!!Dumping lexicon in to file: " + fname);
			StopWatch watch = new StopWatch();
			watch.start();
			// Header lines: version number and the negated id counter.
			pw.print('#');
			// Writes the current version, then raises the in-memory value by one, e.g. writes 1.0
			// and leaves 2.0.
			pw.println(Float.toString(version++));
			pw.print('#');
			// Written as 0 minus currentId, the same figure loadLexiconFromFile logs as the word
			// total.
			pw.println(Integer.toString(0 - TextSpan.currentId.get()));
			saveTree(base, "", pw);
			pw.flush();
			pw.close();
			
			// The new file replaces the old only when it is at least as large; a missing old file
			// has length 0, so the first save always replaces it.
			if(new File(fname).length() <= new File(fname+ ".tmp").length()) {
				// The target is deleted first because File.renameTo may fail onto an existing
				// file.
				new File(fname).delete();
				new File(fname + ".new").delete();
				new File(fname + ".tmp").renameTo(new File(fname));
				Logger.getLogger(Lexicon.class).info("!!Dumped lexicon in : " + watch.getTimeElapsed() + " ms");
			} else {
				Logger.getLogger(Lexicon.class).info("Looks like lexicon is corrupt so not dumping: " + new File(fname+ ".tmp").length());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger(Lexicon.class).error("Unable to Dump the lexion:", e);
		}
	}

	private static void saveTree(TextSpan root, String prefix, PrintWriter pw) {
		if (root == null) {
			root = base;
			prefix = "";
		}
		prefix += root.getText();

		// Children are written before their node, and only spans with a nonzero frequency, one
		// "word id frequency type" line each, the format readFromFile parses.
		for (int i = 0; i < 27; i++) {
			TextSpan ts = root.getChild(i);
			if (ts != null)
				saveTree(ts, prefix, pw);
		}
		if (root.getFrequency() != 0)
			pw.println(prefix + " " + root.getId() + " " + root.getFrequency() +" "+ root.getType());
	}
	
	private static String getLexiconFileNameFromVersionFile()
	{
		try {
			// The version file's contents are used as-is as the path prefix, then
			// lexicon/cs.lexicon is appended; any failure returns the default path under the index
			// directory.
			return new StringBuilder().append(new String(FileUtil.readFromFile(
				new File(IndexerConstants.indexDirName + "/" + IndexerConstants.indexVersionFileName)))).append(LEXICON_FOLDER_NAME).append("/").append(LEXICON_FILE_NAME).toString();
		} catch (Exception e) {
			Logger.getLogger(Lexicon.class).error("Error reading lexicon version file ",e);
			return new StringBuilder().append(IndexerConstants.indexDirName).append("/").append(LEXICON_FOLDER_NAME).append("/").append(LEXICON_FILE_NAME).toString();
		}
	}
	
	public static synchronized void loadLexicon(){
		if (LOAD_LEXICON_FROM_MEMORY){
			return;
		}
		
		loadLexiconFromFile();
	}		
	
	private static synchronized void loadLexiconFromFile() {
		String lexiconFileName = null;
		try {
			lexiconFileName = getLexiconFileNameFromVersionFile();
		} catch (Exception e) {
			Logger.getLogger(Lexicon.class).error("Failed to load lexicon from file "+lexiconFileName+Lexicon.LEXICON_FILE_NAME, e);
			lexiconFileName = new StringBuilder().append(IndexerConstants.indexDirName).append("/").append(LEXICON_FOLDER_NAME).append("/").append(LEXICON_FILE_NAME).toString();
		}
		loadLexiconFromFile(lexiconFileName);
	}

	private static synchronized void loadLexiconFromFile(String fileName) {
		try {
			StopWatch watch = new StopWatch();
			watch.start();

			// Recover from an interrupted save: prefer a newer temporary file.
			File tmpFile = new File(fileName + ".tmp");
			// Recovery after an interrupted save: a .tmp newer than the lexicon replaces it, and a
			// lone .tmp becomes the lexicon.
			if (tmpFile.exists()) {
				File dictFile = new File(fileName);
				if (dictFile.exists()) {
					if (tmpFile.lastModified() > dictFile.lastModified()) {
						dictFile.delete();
						tmpFile.renameTo(dictFile);
					}
				} else {
					tmpFile.renameTo(dictFile);
				}
			}
						
			readFromFile(fileName);
			Logger.getLogger(Lexicon.class).info(
					"Loaded Lexicon in " + watch.getTimeElapsed() + " ms");
			Logger.getLogger(Lexicon.class).info(
					"Total Words: " + (0 - TextSpan.currentId.get()));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger(Lexicon.class).error("Unable to load the lexion:", e);
		}
	}

	/**
	 * Reads the lexicon entries from a file.
	 * @param fileName
	 */
	static void readFromFile(String fileName) {
		BufferedReader reader = null;
		try {
			Logger.getLogger(Lexicon.class).info("!!Loading lexicon from file: " + fileName);
			
			reader = new BufferedReader(new FileReader(fileName));
			String line = null;

			int count = 0;
			try {
				// Read the first element and get a version.
				line = reader.readLine();
				// Without the '#' header the exception skips the second read too, so only the
				// first entry is lost.
				version = Float.parseFloat(line.substring(1, line.length()));
				// Skip the second line holding the id counter
				reader.readLine();
			} catch (Exception e) {
				Logger.getLogger(Lexicon.class).error(
						"Looks like version is missing from lexicon.dict");
			}

			while ((line = reader.readLine()) != null) {
				StringTokenizer tokens = new StringTokenizer(line, " ");
				try {
					if (tokens.hasMoreTokens()) {
						Word word = new Word();
						word.name = tokens.nextToken();
						word.id = Integer.parseInt(tokens.nextToken().trim());
						word.count = Integer.parseInt(tokens.nextToken());
						word.setType(Integer.parseInt(tokens.nextToken()));
						// Entries are added onto the current tree without clearing it, so loading
						// again adds each stored count a second time.
						addWord(word);
					}
				} catch (Exception e) {
					// A line with too few tokens or a non-numeric field is logged and skipped.
					Logger.getLogger(Lexicon.class).error(
							"Failed to add " + line + " to the lexicon");
				}
			}
						
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getLogger(Lexicon.class).error("Unable to load the lexion:", e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (Exception e) {
				Logger.getLogger(Lexicon.class).error("Unable to close the lexion:", e);
			}			
		}
	}

	/**
	 * Finds the nearest match for a word starting from neighbors with 1
	 * subsitution.
	 * 
	 * @param word
	 *            - The word to suggest near by words.
	 * @return A Word contain a nearest matchi or null.
	 */
	public static Word findNearestMatch(String word) {
		String[] combos = EditDistance.getAllCombination(word);
		Word match = new Word();
		for (int i = 0; i < combos.length; i++) {
			Word find = getWord(combos[i]);
			// Using >= lets any found candidate, even one with count 0, replace the placeholder,
			// and ties go to the later candidate.
			if (find != null && find.count >= match.count)
				match = find;
		}
		// A null name means no candidate was found.
		if (match.getName() == null)
			return null;
		else {
			return match;
		}
	}

	/**
	 * Finds a nearest match in the lexicon for a word. Uses 2 interchanges to
	 * determine the nearest neighbors.
	 * 
	 * @param word
	 *            - word for which we need nearest neighbors.
	 * 
	 * @return A Word which is a nearer neighbour.
	 */
	public static Word findNearestMatch2(String word) {
		// Roughly 80,000 lookups for a five-letter word, with rows of 241, 295 or 349 candidates.
		String[][] combos = EditDistance.getAllCombination2(word);
		Word match = new Word();
		for (int i = 0; i < combos.length; i++) {
			for (int j = 0; j < combos[i].length; j++) {
				Word find = getWord(combos[i][j]);
				if (find != null && find.count >= match.count)
					match = find;
			}
		}
		// Returns the empty placeholder rather than null when nothing is found.
		return match;
	}

	/**
	 * Spell checks a query string
	 * 
	 * @param query -
	 *            Query string with one or more terms.
	 * @return Query string with corrected spellings.
	 */
	public static String spellCheck(String query) {
		List<String> tokens = StringUtil.tokenize(query, false);
		StringBuffer buffer = new StringBuffer();
		for (String token : tokens) {
			// An all-letter token that is not in the lexicon is replaced by its nearest match, or
			// dropped when none exists.
			if(!StringUtil.containsNonAplhabet(token) && getWord(token) == null)
			{
				Word word = findNearestMatch(token);				
					if (word != null) {
					buffer.append(word.getName());
					buffer.append(" ");
				}
			}
			else {
				buffer.append(token);
				buffer.append(" ");
			}
		}
		// Every kept token is followed by a space, so the result ends with one.
		return buffer.toString();
	}

	/**
	 * Converts singular forms to plural forms. Appends s, es or ies to
	 * singular to get plural form. If no such suffix is found, the custom
	 * plural mapping is used, which may return null.
	 * 
	 * @param word
	 *            - Word which needs to be converted to plural.
	 * 
	 * @return String containing the word followed by the plural suffix,
	 *         the custom plural, or null.
	 */
	public static String getPlural(String word) {
		// Find plural for a Word.
		Word matchedWord;
		word = word.toLowerCase();
		
		// strip a trailing y when an "ies" suffix is stored for the rest of the word
		if(word.endsWith("y")){
			TextSpan ies = match(word.substring(0,word.length()-1) + "ies", MaxEditDistance, base);
			// With the y removed, "property" can be found as "propert" plus an "ies" child, giving
			// "properties".
			if (ies != null && ies.getText().equals("ies"))
				word = word.substring(0,word.length()-1);
		}
		
		TextSpan matching = match(word, MaxEditDistance, base);
		matchedWord = null;
		if (matching == null) {
			;
		} else {
			for (int i = 0; i < 27; i++) {
				TextSpan ts = matching.getChild(i);
				if (ts == null)
					continue;
				String txt = ts.getText();
				if (!txt.equals("s") && !txt.equals("es") && !txt.equals("ies"))
					continue;
				// Only a child whose whole text is the suffix counts, so the word must end exactly
				// at a span boundary.
				if (match(word + txt, MaxEditDistance, base) == ts)
					return word + txt;
			}
		}
		
		//mapping for the unusual ones
		return customPluralMap.get(word);
	}

	void testInsertion() {
		Random ran = new Random();
		for (int cnt = 0; cnt < 1000000; cnt++) {
			int size = ran.nextInt(20);
			char[] str = new char[size];
			for (int i = 0; i < size; i++)
				str[i] = (char) ('a' + ran.nextInt(26));
			add(new String(str), 1, 1, 0);
		}
	}

	void testMatches() {
		Random ran = new Random();
		int total = 0;
		for (int cnt = 0; cnt < 1000000; cnt++) {
			int size = ran.nextInt(25);
			char[] str = new char[size];
			for (int i = 0; i < size; i++)
				str[i] = (char) ('a' + ran.nextInt(28));
			match(new String(str), 1, base);
		}
	}

	public static void main(String[] argv) {
		Initializer.init();
		String lexiconFile = "cs.lexicon";
		new Lexicon();

		Runtime rtime = Runtime.getRuntime();		
		System.out.println("Total Memory:" + rtime.totalMemory());
		System.out.println("Free memory: " + rtime.freeMemory());
		System.out.println("used memory: " + (rtime.totalMemory() - rtime.freeMemory()));
		loadLexiconFromFile();
		System.out.println(getPlural("property"));
		System.out.println(getPlural("glass"));
		System.out.println(getPlural("door"));
		System.out.println(getPlural("window"));
		System.out.println(findNearestMatch("widow").getName() + "-"
				+ findNearestMatch("wnidows").getName());
		StopWatch watch = new StopWatch();
		watch.start();
		Word wd = findNearestMatch("noninterchangable");
		if (wd != null)
			System.out.println(wd.getName() + " - " + wd.getCount());

		watch.stopNPrint();
		System.out.println(spellCheck("delte bronzS"));
	}

}
