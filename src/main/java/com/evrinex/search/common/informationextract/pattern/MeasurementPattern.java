/*
 * Finds a measurement, such as "12.5 kg" or a feet-and-inch value like 5' 3", in text and records
 * where it ends. Subclasses supply a compiled pattern and a name. match() runs that pattern, picks
 * out the measurement that closes the matched span, parses it through the shared measurement
 * framework, and stores the text, offsets and parse outcome on the instance. Call initialize()
 * before match, and run match before writeToAttributeTarget or the getters on the same instance.
 * getPatternList hands every caller the same instances, so this stored state carries over between
 * calls.
 */
package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.framework.MeasurementFrm;
import com.evrinex.seek.common.measurement.unit.Measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MeasurementPattern {
	protected static AttribNameRecognizer attribNameRecog;
	protected static MeasurementFrm measurementFrm;
	
	/**
	 * A number with optional comma groups of three digits, e.g. 1,250; doubleNum adds a decimal
	 * part such as 1,250.75.
	 */
	private static final String integer = "(\\d+(,\\d{3})*)";
	private static final String doubleNum = integer + "(\\.\\d+)?";
	private static final String fraction = "(\\d+/\\d+)";
	private static final String multiSpace = "\\s*";
	/**
	 * Accepts a mixed number like 5-1/2 or 5 1/2, a bare fraction, or a decimal, then optional
	 * spaces and the foot mark. segInch and degree differ only in the trailing mark.
	 */
	private static final String segFeet = "((" + integer + "(\\s*-\\s*|\\s+)(" + fraction + "))|" + fraction + "|(" + doubleNum + "))" + multiSpace + "'";
	private static final String segInch = "((" + integer + "(\\s*-\\s*|\\s+)(" + fraction + "))|" + fraction + "|(" + doubleNum + "))" + multiSpace + "\"";
	private static final String degree = "((" + integer + "(\\s*-\\s*|\\s+)(" + fraction + "))|" + fraction + "|(" + doubleNum + "))" + multiSpace + "\u00b0";
	
	/**
	 * An optional degree value, then feet and inches (optionally hyphen-joined), feet alone or
	 * inches alone, e.g. 6' 2" or 30° 4'.
	 */
	public static final String ftInchMeasurementRegex = "((" + degree + "\\s*)?" + "((" + segFeet + "\\s*" + "(-)?" + "\\s*" + segInch + ")|" + segFeet + "|" + segInch + "))";
	public static final String specialMeasurementRegex = "((" + degree + "\\s*(" + ftInchMeasurementRegex + "))|" + ftInchMeasurementRegex + ")";
	
	/**
	 * An optional plus and an integer, then an exponent decimal such as 1.5e-3, a plain decimal, a
	 * /denominator, or a space- or hyphen-separated fraction.
	 */
	public static final String valueRegex = "(\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?";
	/**
	 * A value followed by a unit word of letters, slash, dot, Å, µ or °, plus up to four more
	 * whitespace-separated words, so "100 cubic feet" matches as one piece.
	 */
	public static final String ordinaryMeasurementRegex = valueRegex + "\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}";
	public static final String measurementRegex = "((" + specialMeasurementRegex + ")|(" + ordinaryMeasurementRegex + "))"; 
	
	/**
	 * Anchored at the end so match() can pick out the measurement that closes a longer matched
	 * span.
	 */
	private static final String lastMeasmRegex = measurementRegex + "$";
	
	private static Pattern lastMeasmPattern = Pattern.compile(lastMeasmRegex);
	private static Pattern valuePattern = Pattern.compile(valueRegex);
	
	
	private static ArrayList<MeasurementPattern> measmPatternList;
	/**
	 * The fallback pattern matches one measurement anchored at the start of the text.
	 */
	private static MeasurementPattern singleMeasurementPattern = new MeasurementPattern(){
		{
			pattern = Pattern.compile("^" + measurementRegex);
		}
		
		@Override
		public void writeToAttributeTarget(AttributeTarget attribTarg, String attribName) {
			attribTarg.createSingleAttrib(attribName, measmStr);
		}
		
		public String name() {
			return "singleMeasurementPattern";
		}
		
		public boolean isMeasmExist() {
			if(isLastMeasmExist) {
				return true;
			}
			
			return false;
		}

	};
	
	/**
	 * Set by match() to the matched text, possibly with its last measurement replaced by the
	 * parsed measurement's toString().
	 */
	protected String measmStr;
	protected int startPos;
	/**
	 * Offset in the match() input just past the recognised measurement or bare value.
	 */
	protected int postPos;
	protected int lastMeasmStartpos;

	
	protected Pattern speicalMeasurementPattern = Pattern.compile("^" + specialMeasurementRegex);
	protected Pattern pattern;
	
	/**
	 * Stays true until a match finds a last measurement that fails to parse or is absent.
	 */
	protected boolean isLastMeasmExist = true;
	
	/**
	 * MeasurementFrm.initialize() runs on every call. A MeasurementException is only printed, so
	 * measurementFrm stays null if it was never obtained.
	 */
	public static void initialize() {
		if (attribNameRecog == null) {
			attribNameRecog = new AttribNameRecognizer();
		}
		
		try {
			MeasurementFrm.initialize();
			if (measurementFrm == null) {
				measurementFrm = MeasurementFrm.getInstance();
			}
		} catch (MeasurementException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMeasmExist() {
		if(isLastMeasmExist) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Built once on the first call; later calls return the same list and instances, in this fixed
	 * order.
	 */
	public static List<MeasurementPattern> getPatternList() {
		if (measmPatternList==null) {
			measmPatternList = new ArrayList<>();
			measmPatternList.add(new MultipleMeasurementPattern());
			measmPatternList.add(new RangeMeasurementListPattern());
			measmPatternList.add(new MeasurementListPattern());
			measmPatternList.add(new SingleRangeMeasurementPattern());
			measmPatternList.add(singleMeasurementPattern);
		}
		
		return measmPatternList;
	}
	
	public int getPostPos() {
		return postPos;
	}

	
	public boolean match(String extractContext) {
		Matcher m = pattern.matcher(extractContext);
		
		if (m.find()) {
			int contextStart = m.start();
			measmStr = m.group();
			
			// find() takes the leftmost start that can still reach the end of measmStr.
			Matcher lastMatcher = lastMeasmPattern.matcher(measmStr);
			
			if(lastMatcher.find()) {
				int measmStart = lastMatcher.start();
				String lastMeasmStr = lastMatcher.group();
				// indexOf gives the first occurrence of the matched text, which differs from
				// contextStart if the same text appears earlier.
				startPos = extractContext.indexOf(measmStr);
				lastMeasmStartpos = contextStart + measmStart;
				
				Matcher ftInchMatcher = speicalMeasurementPattern.matcher(lastMeasmStr);
				Measurement measm = null;
				
				if (!ftInchMatcher.find()) {
					try {
						measm = measurementFrm.getMeasurement(lastMeasmStr);
						
						String realLastMeasmStr = measm.toString();
						
						// The == test works because name() returns a string literal, and equal
						// Java literals share one interned instance.
						if(name() != "multipleMeasurementPattern") {
							measmStr = measmStr.replace(measmStr.substring(lastMeasmStartpos), realLastMeasmStr);
						}

						String unitLastWord = measm.getUnit().getRealUnitStrLastWord();
						String lsUnitLastWord = unitLastWord.toLowerCase();
						String lsLastMeasmStr = lastMeasmStr.toLowerCase();
						int unitLastWordPos = lsLastMeasmStr.indexOf(lsUnitLastWord);
						// Ends just after the unit's last word: with lastMeasmStartpos 10 and "kg"
						// at index 5 of the last measurement, postPos is 10 + 5 + 2 = 17.
						postPos = lastMeasmStartpos + unitLastWordPos + unitLastWord.length();
						isLastMeasmExist = true;
					} catch (MeasurementException e) {
						// When parsing fails, the end falls after the number alone. If no number
						// is found, postPos keeps its earlier value.
						isLastMeasmExist = false;
						
						Matcher valMatcher = valuePattern.matcher(lastMeasmStr);
						
						if(valMatcher.find()) {
							String valStr = valMatcher.group();
							int valStartPos = valMatcher.start();
							
							postPos = lastMeasmStartpos + valStartPos + valStr.length();
						}
					}
				} else {
					// Feet, inch and degree forms skip parsing, and the whole matched span counts.
					postPos = startPos + measmStr.length();
					isLastMeasmExist = true; 
				}
			} else {
				if(name() == "multipleMeasurementPattern") {
					isLastMeasmExist = true;
					postPos = startPos + measmStr.length();
				}
				else {
					// This branch does not assign startPos or lastMeasmStartpos, so both hold
					// values from an earlier call.
					isLastMeasmExist = false;
					measmStr = measmStr.replace(measmStr.substring(lastMeasmStartpos), " ");
					postPos = startPos + measmStr.length();
				}
			}
		
			return true;
		}
		
		Matcher valMatcher = valuePattern.matcher(extractContext);
		
		// Only the single pattern, on a failed match, records the end of the first bare number so
		// callers can skip past it. The method still returns false.
		if(name() == "singleMeasurementPattern" && valMatcher.find()) {
			String valStr = valMatcher.group();
			int valStartPos = extractContext.indexOf(valStr);
			
			postPos = valStartPos + valStr.length();
			isLastMeasmExist = false;
		}

		return false;
	}
	
	abstract public void writeToAttributeTarget(AttributeTarget attribTarg, String attribName);
	abstract public String name();
	
	/**
	 * Prints each ordinary-measurement match in a sample string, followed by "!!".
	 */
	public static void main (String[] args ) {
		String input = "angle is 100\u00b0C";
		
		String valueRegex = "(\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)(\\d+/\\d+)))?";
		String ordinaryMeasurementRegex = valueRegex + "\\s*" + "([a-zA-Z/\u00c5\u00b5\u00b0\\.])+" + "(\\s+" + "([a-zA-Z/\u00c5\u00b5\u00b0\\.])+" + "){0,4}";
		
		Pattern p = Pattern.compile(ordinaryMeasurementRegex);
		Matcher m = p.matcher(input);
		
		while (m.find()) {
			System.out.println(m.group() + "!!");
		}
		 
		System.out.println("Done!");
	}

}
