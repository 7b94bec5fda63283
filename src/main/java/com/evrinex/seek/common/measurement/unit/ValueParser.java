/*
 * Turns measurement text into a double through a set of shared parser instances: a plain decimal
 * parser, a fraction parser, a degree–minute–second angle parser and a feet-and-inches parser.
 * Each subclass pairs valRegex, the pattern for its value text, with parseVal, which converts that
 * text. The angle, feet-and-inches and decimal parsers first search with their own pattern, while
 * the fraction parser uses the whole string. The compound parsers split the matched text at their
 * marks and hand each piece to parseFraction, which splits whole and fractional parts.
 */
package com.evrinex.seek.common.measurement.unit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ValueParser {

	private static ArrayList<ValueParser> allParser = null;

	/**
	 * Whatever the type, this returns the decimal parser.
	 */
	public static ValueParser getParser(String type) {
		return doubleParser;
	}

	/**
	 * This method returns a list of parsers. It always returns the same object.
	 * 
	 * @return List<ValueParser>
	 */
	public static List<ValueParser> allParsers() {
		// Built on first call, in a fixed order: angle, feet-and-inches, fraction, decimal.
		if (allParser == null) {
			allParser = new ArrayList<ValueParser>();
			allParser.add(angleParser);
			allParser.add(westBuildingParser);
			allParser.add(fractionParser);
			allParser.add(doubleParser);
		}
		return allParser;
	}

	public abstract double parseVal(String valStr) throws ValueParserException;

	public abstract String valRegex();// match the regular expression
										// with value

	private static ValueParser doubleParser = new ValueParser() {
		// Compiled in a field initializer; valRegex returns a literal, so it is ready at that
		// point.
		Pattern pDouble = Pattern.compile(valRegex());

		public String toString() {
			return "Double Parser";
		}

		// Only the first match counts. Thousands commas are removed before parsing, so "about
		// 1,234.5 kg" yields 1234.5. Number format errors are rethrown as ValueParserException.
		public double parseVal(String valStr) throws ValueParserException {
			try {
				Matcher m = pDouble.matcher(valStr);
				if (!m.find())
					throw new ValueParserException(
							"double value are bad formated.", valStr);
				valStr = m.group();
				valStr = valStr.replaceAll(",", "");
				return Double.parseDouble(valStr);
			} catch (NumberFormatException e) {
				throw new ValueParserException(e.getMessage(), valStr);
			}
		}

		public String valRegex() {
			return "(-|\\+)?\\d+(,\\d+)*(\\.\\d+)?((E|e)(\\+|-)?\\d+)?";
		}
	};
	
	/**
	 * Building blocks of the value regular expressions.
	 */
	private static final String SpaceRegex = "(((\\s*\\-\\s*)*)|(\\s*))";
	/**
	 * SpaceRegex lets spaces or dashes sit between the whole part and the fraction, so both "1
	 * 1/2" and "1 - 1/2" match. FractionRegex allows spaces around the slash.
	 */
	private static final String NumRegex = "(\\d+)(.\\d+)?";
	private static final String FractionRegex = "(\\d+\\s*/\\s*\\d+)";

	private static ValueParser fractionParser = new ValueParser() {

		@Override
		public double parseVal(String valStr) throws ValueParserException {
			// Hands the whole string to parseFraction without matching the regex.
			return parseFraction(valStr);
		}

		public String toString() {
			return "Fraction Parser";
		}
		
		// Matches either a whole part followed by a fraction, or a fraction alone, with trailing
		// spaces.
		String regex = "(\\s*(" 
			+ NumRegex 
			+ SpaceRegex
			+ FractionRegex
			+ ")|("
			+ FractionRegex
			+ "))"
			+ "\\s*";

		public String valRegex() {
				return regex;
		}
	};

	/**
	 * Every alternative in its pattern needs a minutes or seconds part after the degrees, so
	 * degrees alone do not match.
	 */
	private static ValueParser angleParser = new ValueParser() {

		@Override
		public double parseVal(String valStr) throws ValueParserException {
			Matcher m = pattern.matcher(valStr);
			if (!m.find())
				throw new ValueParserException("Anlge parse bad format ", valStr);
			valStr = m.group();
			String degSeg = "0";
			String minSeg = "0";
			String secSeg = "0";
			String left = valStr;
			
			int pos1 = 0;
			int pos2 = 0;
			
			// Each missing mark leaves its segment at "0". The minute and second text is taken
			// from what follows the previous mark.
			if(left.contains("\u00B0")) {
				pos1 = left.indexOf('\u00B0');
				degSeg = left.substring(0, pos1);
				degSeg = degSeg.trim();
				left = left.substring(pos1+1);
			}
				
			if(left.contains("'")) {
				pos2 = left.indexOf('\'');
				minSeg = left.substring(0,pos2);
				minSeg = minSeg.trim();
				left = left.substring(pos2+1);
			}
			if(left.contains("\"")) {
				pos2 = left.indexOf('\"');
				secSeg = left.substring(0, pos2);
				secSeg =  secSeg.trim();
			}
			
			// For example, 12°30'15" gives 12 + 30/60 + 15/3600 = 12.5041667.
			return parseFraction(degSeg) 
				 + parseFraction(minSeg) / 60 
				 + parseFraction(secSeg) / 3600 ;
		}
		
		// Declared before pattern, so it is still null when valRegex runs from pattern's
		// initializer.
		private String regex = null;
		
		public String valRegex() {
			if(regex == null) {
				regex = "("
					+ degPart
					+ "[\\s\\-]*"
					+ min 
					+ "[\\s\\-]*"
					+ sec 
					+ ")|("
					+ degPart
					+ "[\\s\\-]*"
					+ min 
					+ ")|("
					+ degPart
					+ "[\\s\\-]*"
					+ sec 
					+ ")";
			}
			return regex;
		}

		// After the degree sign, any characters except the letters C, F and K (either case) may
		// follow.
		private final static String deg = "\u00B0[^CFKcfk]*";
		private final static String min = "(\\s*(" 
			+ NumRegex 
			+ SpaceRegex
			+ FractionRegex
			+ ")|("
			+ FractionRegex
			+ ")|(" 
			+ NumRegex 
			+ "))\\s*\'";
		private final static String sec = "(\\s*("
			+ NumRegex 
			+ SpaceRegex
			+ FractionRegex
			+ ")|("
			+ FractionRegex
			+ ")|("
			+ NumRegex 
			+ "))\\s*\"";
		private final static String degPart = "(\\s*("
			+ NumRegex 
			+ SpaceRegex
			+ FractionRegex
			+ ")|("
			+ FractionRegex
			+ ")|("
			+ NumRegex 
			+ "))\\s*"
			+ deg;
		
		// The static pieces are compile-time constants, so they are filled in before this
		// initializer calls valRegex.
		Pattern pattern = Pattern.compile(valRegex());
	};

	/**
	 * Reads feet marked by ' and inches marked by ", either or both, and returns feet.
	 */
	private static ValueParser westBuildingParser = new ValueParser() {
		private String regex = null;
		// regex, declared above it, is still null here, so valRegex builds the pattern on this
		// first call.
		private Pattern pWhole = Pattern.compile(valRegex());

		@Override
		public double parseVal(String valStr) throws ValueParserException {
			Matcher mWhole = pWhole.matcher(valStr);
			if (!mWhole.find())
				throw new ValueParserException(
						"west-building value are bad formated.", valStr);
			valStr = mWhole.group();
			valStr = valStr.trim();
			String strFeet = "";
			String strInch = "";

			// A missing mark leaves its string empty, which parseFraction turns into 0.
			int posFeet = valStr.indexOf('\'');
			if(posFeet == -1) {
				strFeet = "";
			} else {
				strFeet = valStr.substring(0, posFeet);
				strFeet = strFeet.trim();
			}
				
			int posInch = valStr.indexOf('\"');
			if(posInch == -1) {
				strInch = "";
			} else {
				// The inch text starts at the first digit after the feet mark, or at the start
				// when there is no feet mark (posFeet is -1).
				int inchStart = posFeet + 1;
				while(!Character.isDigit(valStr.charAt(inchStart)))
					inchStart++;
				strInch = valStr.substring(inchStart, posInch);
			}
			double feet = parseFraction(strFeet);
			double inch = parseFraction(strInch);
			// For example, 5' 6 1/2" gives feet 5 and inches 6.5, so 5 + 6.5/12 = 5.5416667.
			return feet + inch / 12;
		}

		public String toString() {
			return "West Building Parser";
		}

		private static final String feetRegex = "(\\s*(" 
			+ NumRegex 
			+ SpaceRegex
			+ FractionRegex
			+ ")|("
			+ FractionRegex
			+ ")|(" 
			+ NumRegex 
			+ "))\\s*\'";
		private static final String inchRegex = "(\\s*("
			+ NumRegex 
			+ SpaceRegex
			+ FractionRegex
			+ ")|("
			+ FractionRegex
			+ ")|("
			+ NumRegex 
			+ "))\\s*\"";
		
		public String valRegex() {
			if(regex == null) {
				regex = "("		
					+ feetRegex
					+ "[\\s\\-]*"
					+ inchRegex
					+ ")|("
					+ feetRegex
					+ ")|("
					+ inchRegex
					+ ")";
			}
			return regex;
		}

	};

	public static ValueParser getDoubleParser() {
		return doubleParser;
	}

	public static ValueParser getFractionParser() {
		return fractionParser;
	}

	public static ValueParser getWestBuildingParser() {
		return westBuildingParser;
	}

	public static ValueParser getAngleParser() {
		return angleParser;
	}

	/**
	 * Returns the first segment of a fraction string, up to the first '-' or
	 * space. Also used by breakSecond.
	 * 
	 * @return String
	 */
	static String breakFirst(String sen) {
		// Stops at the first '-' or space, so "3-1/2" gives "3"; a leading '-' gives "".
		sen = sen.trim();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < sen.length() && sen.charAt(i) != '-' && sen.charAt(i) != ' ')
			sb.append(sen.charAt(i++));
		return sb.toString();
	}

	/**
	 * Returns the rest of a fraction string after the first segment, without
	 * spaces and '-'.
	 * 
	 * @return String
	 */
	static String breakSecond(String sen) {
		// Skips as many characters as the first segment holds, then drops spaces and dashes; "3 -
		// 1/2" gives "1/2".
		sen = sen.trim();
		String firstSeg = breakFirst(sen);
		StringBuffer secondSeg = new StringBuffer();
		for (int i = firstSeg.length(); i < sen.length(); i++)
			if (sen.charAt(i) != ' ' && sen.charAt(i) != '-')
				secondSeg.append(sen.charAt(i));
		return secondSeg.toString();
	}

	/**
	 * This is a utility method, which is called by other Parser objects.
	 * 
	 * @return double
	 */
	static double parseFraction(String inchStr) throws ValueParserException {
		// Spaces around the slash are removed first, so "2 3 / 4" becomes "2 3/4". Empty text
		// gives 0.
		inchStr = inchStr.trim().replaceAll("\\s*/\\s*", "/");
		if (inchStr.length() == 0)
			return 0;
		double inchVal = 0;
		int posSpace = -1;
		if (inchStr.contains(" "))
			posSpace = inchStr.lastIndexOf(' ');
		// The split point is the later of the last space and the first dash.
		if (inchStr.contains("-")) {
			int posSeg = inchStr.indexOf('-');
			if (posSeg > posSpace)
				posSpace = posSeg;
		}
		String seg1 = "";
		String seg2 = "";
		// Without a split point, text without a slash is a whole number ("7") and text with one is
		// a pure fraction ("3/4" gives 0.75). Otherwise "2 3/4" splits into "2" and "3/4", giving
		// 2.75.
		if (posSpace == -1 && !inchStr.contains("/"))
			seg1 = inchStr;
		else if (posSpace == -1 && inchStr.contains("/"))
			seg2 = inchStr;
		else {
			seg1 = breakFirst(inchStr);
			seg2 = breakSecond(inchStr);
		}
		try {
			if (seg1.length() != 0)
				inchVal = Double.parseDouble(seg1);
			inchVal += parseRealFraction(seg2);
		} catch (NumberFormatException e) {
			throw new ValueParserException(e.getMessage(), inchStr);
		}
		return inchVal;
	}

	/**
	 * This is a utility method, which is called by other Parser objects.
	 * 
	 * @return double
	 */
	private static double parseRealFraction(String valStr)
			throws ValueParserException {
		// Empty or null text means no fractional part and gives 0. Text without a slash throws.
		if (valStr == null || valStr.length() == 0)
			return 0;
		int pos = valStr.indexOf('/');
		if (pos == -1)
			throw new ValueParserException("fraction lack char '/'", valStr);
		String strFirst = valStr.substring(0, pos);
		String strSecond = valStr.substring(pos + 1);
		try {
			double valFirst = Double.parseDouble(strFirst);
			double valSecond = Double.parseDouble(strSecond);
			// This is double division, so a zero denominator gives Infinity or NaN instead of an
			// exception.
			return valFirst / valSecond;
		} catch (NumberFormatException e) {
			throw new ValueParserException(e.getMessage(), valStr);
		}
	}
}
