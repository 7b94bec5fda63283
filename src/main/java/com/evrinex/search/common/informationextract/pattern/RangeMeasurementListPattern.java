package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;
import com.evrinex.search.common.informationextract.attributeextract.Pair;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Matches a list of at least two ranges at the start of the text, separated by ",", "and" or "or".
 * Each range is two measurements separated by ">" as in SingleRangeMeasurementPattern. Example:
 * "2 ft > 5 ft, 6 ft > 9 ft".
 */
public class RangeMeasurementListPattern extends MeasurementPattern {
	/**
	 * One range, i.e. SingleRangeMeasurementPattern.regex without its leading "^\s*".
	 */
	private static final String rangeRegex = SingleRangeMeasurementPattern.regex.substring("^\\s*".length());
	private static final String patternStr = "^((\\s)*" + rangeRegex + "(\\s)*(\\*)?(,|and|or))+(\\s)*" + rangeRegex;

	public RangeMeasurementListPattern(){
		if(pattern == null)
			pattern = Pattern.compile(patternStr);
	}

	@Override
	public void writeToAttributeTarget(AttributeTarget attribTarg, String attribName){
		// Each item is split at its first ">" into min and max. "2 ft > 5 ft, 6 ft > 9 ft" gives
		// [("2 ft", "5 ft"), ("6 ft", "9 ft")]. Items without ">" are skipped.
		String []values = measmStr.split(",|and|or");
		ArrayList<Pair<String>> list = new ArrayList<Pair<String>>();
		for (String s : values){
			int i = s.indexOf(">");
			if(i != -1){
				list.add(new Pair<String>(s.substring(0, i).trim(), s.substring(i+1).trim()));
			}
		}
		attribTarg.createListAttrib(attribName, list);
	}

	@Override
	public String name(){
		return "rangeMeasurementListPattern";
	}

}
