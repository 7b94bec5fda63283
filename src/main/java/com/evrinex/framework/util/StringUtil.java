package com.evrinex.framework.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Static string helpers. Most treat null, blank and the literal text "null" alike, through
 * isEmpty.
 */
public final class StringUtil {

	static Logger logger = Logger.getLogger(StringUtil.class);

	private StringUtil() {
	}

	/**
	 * This method returns true when
	 *         1. string == null OR
	 *         2. trimmed string has length = 0 OR
	 *         3. string ignore case equals "null"
	 *
	 * @param string
	 * @return
	 */
	public static boolean isEmpty(final String string) {
		// Whitespace-only text and "null" in any case count as empty. Every helper that calls this
		// therefore leaves such input unchanged or returns null.
		return (string == null || string.trim().length() == 0 || string.equalsIgnoreCase("null"));
	}

	public static boolean isValidEmail(String email)
	{
		// matches() must cover the whole string, and the last label must be lowercase letters
		// only. A null email throws.
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	public static boolean isValidUSZip(String zip)
	{
		// Five digits, then an optional punctuation character, an optional whitespace character
		// and optional four digits. For example "12345", "12345-6789" and "12345 6789" all match.
		Pattern p = Pattern.compile("^\\d{5}\\p{Punct}?\\s?(?:\\d{4})?$");
		Matcher m = p.matcher(zip);
		return m.matches();
	}

	public static String trim(String string)
	{
	    if (string == null)
	        return string;
	        
		return string.trim();
	}

	/**
	 * Any character that sorts before 'a', such as an uppercase letter, a digit or a space, makes
	 * this return true. An empty string returns false.
	 */
	public static boolean containsNonAplhabet(String str)
	{
		for(int i=0; i<str.length(); i++)
		{
			int result = str.charAt(i) - 'a';
			if(result< 0 || result > 25)
				return true;
		}
		return false;
	}

	/**
	 * Tokens come from Lucene's StandardAnalyzer, so they are lowercased and English stop words
	 * are dropped before the optional letter filter.
	 */
	public static  List<String> tokenize(String str, boolean ignoreNonAlphabet)
	{
		List<String> list = new ArrayList<String>();
		StandardAnalyzer analyzer = new StandardAnalyzer();
		TokenStream tokens = analyzer.tokenStream("default", new StringReader(str));
		Token token = null;
		try
		{
			while((token = tokens.next()) !=null)
			{
				String text = token.termText();
				if(ignoreNonAlphabet)
				{
					if(!containsNonAplhabet(text))
					{
						list.add(text);
					}
				}
				else
				{
					list.add(text);
				}
			}
		}
		catch(Exception e)
		{
			// On failure, only a log entry is written, and the tokens gathered so far are
			// returned.
			logger.error("Error parking the token "+((token == null)?"null":token.termText()));
		}
		return list;
	}

	/**
	 * This method suppresses <code>null</code> and converts null object to empty String "".
	 * For non-null subject, it retuns the subject as it is.
	 *
	 * @param value
	 * @return
	 */
	public static String supressNull(final String value) {
		String suppressedString = value;
		if(value == null) {
			suppressedString = "";
		}
		return suppressedString;
	}

	/**
	 * It returns a String with word characters only.<br>
	 * Backspace characters are replaced with dash.
	 *
	 * @param string
	 * @return
	 */
	public static String getAlphaChars(String string) {
		// Keeps only [A-Za-z0-9_]. Empty, blank or "null" input is returned unchanged.
		if(!isEmpty(string)) {
			string = string.replaceAll("[^\\w]", "");
			string = string.replaceAll("\b", "-");
		}
		return string;
	}

	/**
	 * It returns the trimmed String with whitespace replaced by dash and
	 * all other non-word characters removed.
	 *
	 * @param string
	 * @return
	 */
	public static String getCleanURLString(String string) {
		if(!isEmpty(string)) {
			string = string.trim();
			// The placeholder is made of word characters, so it survives the strip below. Example:
			// " a b!c " becomes "azzzzb!c", then "azzzzbc", then "a-bc". Text that already
			// contains zzzz also turns into a dash.
			string = string.replaceAll("[\\s]", "zzzz");
			string = string.replaceAll("[^\\w]", "");
			string = string.replaceAll("zzzz", "-");
			string = string.replaceAll("-{2,}", "-");
		}
		return string;
	}

	/**
	 * It returns a String with valid file system.
	 *
	 * @param string
	 * @return
	 */
	public static String uriToFS(String string) {
		if(!isEmpty(string)) {
			// Separators are swapped for word-character placeholders so the non-word strip keeps
			// them. A backslash comes back as '/'. Example: "a\b c.txt" becomes "a/bc.txt".
			string = string.replaceAll("[/]", "3SLSH3");
			string = string.replaceAll("[\\\\]", "3SLSH3");
			string = string.replaceAll("[.]", "3DOT3");
			string = string.replaceAll("[-]", "3DASH3");
			string = string.replaceAll("[_]", "3UNDERS3");
			string = string.replaceAll("[^\\w]", "");
			string = string.replaceAll("3SLSH3", "/");
			string = string.replaceAll("3DOT3", ".");
			string = string.replaceAll("3DASH3", "-");
			string = string.replaceAll("3UNDERS3", "_");
		}else {
			return string;
		}
		return string;
	}

	/**
	 * This method splits the input string by delimitor string.
	 * If the input string is empty or delimitor string is empty it returns null.
	 *
	 * e.g.
	 * 			1. input = null; delimitor = anything; returns null
	 * 			2. input = ""; delimitor = anything; returns null
	 * 			3. input = anything; delimitor = "" or null; returns null
	 * 			4. input = ",abc,,bb,c,"; delimitor = ","; returns array {"abc","bb","c"}
	 * 			5. input = "dksfj"; delimitor = ","; returns array {"dksfj"}
	 *
	 * @param string
	 * @param delimitor
	 * @return String array
	 */
	public static String[] stringToArray(final String string, final String delimitor) {
		// StringTokenizer treats each character of delimitor as a separator and skips empty
		// tokens. A blank delimitor such as " " counts as empty and yields null.
		if(!isEmpty(string) && !isEmpty(delimitor)) {
			StringTokenizer tok = new StringTokenizer(string, delimitor);
			String[] retVal = new String[tok.countTokens()];
			int ii = 0;
			while(tok.hasMoreTokens()) {
				retVal[ii++] = tok.nextToken();
			}
			return retVal;
		} else {
			return null;
		}
	}

	/**
	 * This method converts an String array to a String object.
	 * If the array is null or delimiter string is empty it returns null.
	 *
	 * e.g.
	 * 			1. array = null; delimiter = anything; returns null
	 * 			2. array = {}; delimiter = anything; returns null
	 * 			3. array = anything; delimiter = "" or null; returns null
	 * 			4. array = {"test1", "test2"}; delimiter = "..."; returns "test1...test2"
	 *
	 * @param array
	 * @param delimiter
	 * @return String
	 */
	public static String arrayToString(final String[] array, final String delimiter) {
		// Null elements are appended as "null". A blank delimiter such as " " returns null, while
		// ", " works.
		if(array == null || array.length == 0 || isEmpty(delimiter)) {
			return null;
		} else {
			StringBuffer buffer = new StringBuffer();
			for(String string : array) {
				buffer.append(string).append(delimiter);
			}
			// Drops the trailing delimiter. {"a","b"} with "..." gives "a...b...", which becomes
			// "a...b".
			buffer.delete(buffer.length() - delimiter.length(), buffer.length());

			return buffer.toString();
		}
	}

	/**
	 * This method converts a String to String Map.
	 * If the input string contains rowDelimitor string, it is first split by that
	 * then each of that is split again by columnDelimitor string.
	 *
	 * e.g.
	 *
	 * 			1.	string = "1|11\n2|22\n3|33\n5|54556";
	 * 				rowDelimitor = "\n";
	 * 				columnDelimitor = "|";
	 *
	 * 				Will give values
	 * 					(1,11)
	 * 					(2,22)
	 * 					(3,33)
	 * 					(5,54556)
	 *
	 * @param string
	 * @param rowDelimitor
	 * @param columnDelimitor
	 * @return Map
	 */
	public static Map<String, String> stringToMap(final String string,
			final String rowDelimitor, final String columnDelimitor) {
		// Both delimiters must be non-blank. stringToArray returns null for blank ones, and
		// rowArray is used without a check. Blank rows are skipped. A duplicate key keeps its last value.
		if(isEmpty(string)) {
			return null;
		} else {
			Map<String, String> map = new HashMap<String, String>();

			String[] rowArray = stringToArray(string, rowDelimitor);
			for(int i = 0 ; i < rowArray.length ; i++) {
				String[] column = stringToArray(rowArray[i], columnDelimitor);
				// Rows with more or fewer than two fields, such as "a|b|c" or "a|", are skipped.
				if(column != null && column.length == 2) {
					map.put(column[0], column[1]);
				}
			}
			return map;
		}
	}

	/**
	 * This will return a string, consisting of the words in the input
	 * sentence, separated by white spaces. However, the words
	 * in this string will appear in reverse order of the original.
	 *
	 * @param sentence
	 * @return the new string with the words reversed.
	 */
	public static String reverseWords(String sentence) {
		// Reverses the whole text, then each space-separated piece back. "one two three" gives
		// "eerht owt eno", which becomes "three two one". Null input throws.
		String revString = reverseString(sentence);
		StringBuffer buffer = new StringBuffer();
		String[] revWords = revString.split(" ");

		for (int i=0; i<revWords.length; i++) {
			buffer.append(reverseString(revWords[i]));
			if (i < revWords.length-1) {
				buffer.append(" ");
			}
		}
		return buffer.toString();
	}

	/**
	 * This will return a string that is the reverse of the input string.
	 * This is case-sensitive.
	 *
	 * @param str
	 */
	public static String reverseString(final String str) {
		int len = str.length();
		char[] array = new char[len];
		// (len+1)/2 also visits the middle character of an odd length, which is copied onto
		// itself. For len 5, i runs from 0 to 2.
		for (int i=0; i<(len+1)/2; i++) {
			char tmp = str.charAt(i);
			array[i] = str.charAt(len-1-i);
			array[len -1 - i] = tmp;
		}
		return new String(array);
	}

	/**
	 * Returns the same list instance when the list or the filter is null or empty. Otherwise it
	 * returns a new list without null or empty elements.
	 */
	public static List<String> filterList(List<String> listToBeFiltered,
			String filter, boolean isContained) {
		List<String> filteredList = new ArrayList<String>();
		if (listToBeFiltered == null || listToBeFiltered.isEmpty()) {
			return listToBeFiltered;

		} else {
			if ((filter == null)|| (filter.length()==0)) {
				return listToBeFiltered;
			} else {
				boolean isWildCard = false;
				String modifiedFilter = filter;
				// With '*', the filter is used as a regex over the whole string, so other regex
				// characters in it also take effect. Without '*', a plain substring test is used.
				if (modifiedFilter.contains("*")) {
					isWildCard = true;
					modifiedFilter = modifiedFilter.replace("*", "(.)*");
				}
				Iterator<String> itr = listToBeFiltered.iterator();
				while(itr.hasNext()) {
					boolean add = false;
					String currentString = itr.next();
					if (currentString != null && currentString.length() != 0) {
						if (isWildCard) {
							add = currentString.matches(modifiedFilter);
						} else {
							add = currentString.contains(modifiedFilter);
						}

						// Keeps matches when isContained is true, and non-matches when it is
						// false.
						if ((add && isContained)
								|| (!add && !isContained)) {
							filteredList.add(currentString);
						}
					}
				}
			}
		}
		return filteredList;
	}

	/**
	 * Check if "string" equals to one of the element in "array", ignoring case
	 */
	public static boolean equalsIgnoreCase(String string, String[] array) {

		// Two nulls count as equal. A null element never matches a non-null string.
		if( string == null && array == null ) {
			return true;
		}
		if (string == null || array == null) {
			return false;
		}

		for (String element : array) {
			if (string.equalsIgnoreCase(element)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * This method splits the string into the 2 parts. The function will check for word length,
	 * if it is less than given _max, then do nothing. in case string is having more than _max
	 * and than split it on sentence basis
	 *
	 * @param _text
	 * @param _max
	 * @param _growMax
	 * @return
	 */
	public static String[] split(String _text, int _max, int _growMax)
	{
		String[] texts = new String[2];
		// _text must not be null. texts[0] + texts[1] always equals _text.
		if (_text.length() <= _max)
		{
			texts[0] = _text;
			texts[1] = "";
			return texts;
		}

		String string1 = _text;
		String d = _text.substring(0, _max);
		// This looks for the last '.' at or before index _max + _growMax, and the cut keeps the
		// period. Example: with _max 60 and _growMax 10, a period at index 65 gives a first part
		// of 66 characters.
		if (_text.lastIndexOf(".", d.length() + _growMax) != -1) {
			string1 = _text.substring(0, _text.lastIndexOf(".", d.length() + _growMax) + 1);
		}
		else if (d.lastIndexOf(".", d.length()) != -1) {
			string1 = d.substring(0, d.lastIndexOf(".", d.length()));
		}
		else
		{
			// The cut falls before the last space within the first _max characters. With no space
			// there, the cut falls at _max.
			string1 = (d.lastIndexOf(" ") != -1) ? d.substring(0, d.lastIndexOf(" ")) : d;
		}

		texts[0] = string1;
		texts[1] = _text.substring(string1.length());

		return texts;
	}

	/**
	 * Check if the string is numeric or not
	 * @param string
	 * @return
	 */
	public static boolean isNumeric(String string){
		try {
			// parseDouble also accepts surrounding whitespace, "NaN", "Infinity" and suffixes like
			// "1d". Null throws NullPointerException, which is not caught here.
			Double.valueOf(Double.parseDouble(string));
			return true;
		} catch(NumberFormatException f) {
			return false;
		}
	}

	public static String prepareAsPropertyKey(String string){
		if (isEmpty(string)) {
			return string;
		}
		// ':' separates keys from values in java.util.Properties text, so it must not appear in a
		// key.
		return string.replace(":", "_");
	}



	/**
	 * For testing only
	 * @param argv
	 */
	public static void main(String[] argv) {
		System.out.println(arrayToString(new String[]{"test1"}, ","));
		System.out.println(arrayToString(new String[]{"test1"}, ", "));
		System.out.println(arrayToString(new String[]{"test1", "test2"}, ","));
		System.out.println(arrayToString(new String[]{"test1", "test2"}, ", "));
		System.out.println(arrayToString(new String[]{"test1", "test2"}, "..."));
		System.out.println(arrayToString(new String[]{"test1", "test2"}, ","));
		System.out.println(arrayToString(new String[]{}, "..."));

		System.out.println(isNumeric("12.0"));
		System.out.println(isNumeric("12.04"));
		System.out.println(isNumeric("110.053"));
		System.out.println(isNumeric("110.45 V"));
		System.out.println(isNumeric("hello"));
		System.out.println(isNumeric("12\""));

	}

}
