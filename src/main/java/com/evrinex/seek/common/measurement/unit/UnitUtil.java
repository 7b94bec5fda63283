package com.evrinex.seek.common.measurement.unit;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

public class UnitUtil {
	private static String specialChars = "^$*?\\/.()";
	private static Random random = new Random();

	/**
	 * Joins the array with commas, skipping null or empty elements after the first.
	 * 
	 * @param as
	 *            the array to join
	 * @return String
	 */
	public static String Array2String(String[] as) {
		// Example: m, "", meter gives m,meter. A null or empty array gives an empty string, and an
		// empty first element still leaves the comma: "", a gives ,a.
		if (as == null || as.length == 0)
			return new String("");
		StringBuffer sb = new StringBuffer();
		if (as[0] != null)
			sb.append(as[0]);
		for (int i = 1; i < as.length; i++)
			if (as[i] != null && as[i].length() != 0) {
				sb.append(",");
				sb.append(as[i]);
			}
		return sb.toString();
	}
	
	/**
	 * Splits a comma separated string, skipping empty segments except the last one.
	 * 
	 * @param str
	 *            the string to split
	 * @return String[]
	 */
	public static String[] String2Array(String str) {
		ArrayList as = new ArrayList();
		// Example: a,,b, gives a, b and an empty last element; the tail after the last comma is
		// always added. str must not be null.
		int pre = 0, pos = str.indexOf(',');
		pre = -1;
		for (; pos != -1; pre = pos, pos = str.indexOf(',', pos + 1)) {
			String s = str.substring(pre + 1, pos);
			if (s == null || s.length() == 0)
				continue;
			as.add(s);
		}
		if (pos == -1) {
			as.add(str.substring(pre + 1, str.length()));
		}
		String[] ss = new String[as.size()];
		as.toArray(ss);
		return ss;
	}

	/**
	 * Returns the pattern flag for case-insensitive matching, or 0.
	 * 
	 * @param bCaseInsensitive
	 *            whether matching ignores case
	 * @return   int
	 */
	public static int toPatternCompileFlag(boolean bCaseInsensitive) {
		if (bCaseInsensitive)
			return Pattern.CASE_INSENSITIVE;
		return 0;
	}

	/**
	 * Hash code of the string form of an int.
	 * 
	 * @param i
	 *            the value
	 * @return   int
	 */
	public static int hashInt(int i) {
		return new Integer(i).toString().hashCode();
	}

	/**
	 * Hash code of the string form of a double.
	 * 
	 * @param d
	 *            the value
	 * @return   int
	 */
	public static int hashDouble(double d) {
		// Hashes the Double.toString form, so 0.0 and -0.0 hash differently.
		return new Double(d).toString().hashCode();
	}
	
	/**
	 * Hash code of a string.
	 * 
	 * @param str
	 *            the value
	 * @return   int
	 */
	public static int hashString(String str) {
		return str.hashCode();
	}

	/**
	 * Escapes regular expression special characters.
	 * 
	 * @param old
	 *            the string to escape
	 * @return   String
	 */
	public static String formatRegexStr(String old) {
		StringBuffer sb = new StringBuffer();
		// Only the characters in specialChars are escaped; others such as + or [ pass through.
		for (int pos = 0; pos != old.length(); pos++) {
			if (specialChars.indexOf(old.charAt(pos)) != -1)
				sb.append('\\');
			sb.append(old.charAt(pos));
		}
		return sb.toString();
	}
	
	/**
	 * Produces an asymmetrical random number: a value below part with a
	 * probability of (100 - part) percent, otherwise a value from part to 99.
	 * 
	 * @param part
	 *            the boundary value
	 * @return   int
	 */
	public static int genAsymmetryRandom(int part) {
		// r runs from 1 to 100, so part must be 1 to 99 or nextInt gets 0 and throws. Example:
		// part 30 gives 30 to 99 with a 30 percent chance, else 0 to 29.
		int r = random.nextInt(100) + 1;
		if (r > 100-part)
			return random.nextInt(100-part) + part;
		else
			return random.nextInt(part);
	}
}
