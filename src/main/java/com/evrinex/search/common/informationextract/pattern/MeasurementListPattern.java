/*
 * Recognizes a list of two or more measurements joined by commas, "and" or "or", and records it as
 * one list attribute. The regex is anchored at the start and repeats a measurement, an optional
 * "*" and a joiner, then ends with one last measurement. A measurement is either a degree, foot or
 * inch form (°, ', ") or a number followed by one to five unit words. Numbers may have thousands
 * groups, decimals, simple fractions or mixed fractions such as "1-1/2", so "3 mm, 5 mm and 7 mm"
 * matches.
 */
package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class MeasurementListPattern extends MeasurementPattern {
	private static final String patternStr 	=	"^((\\s)*(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))(\\s)*(\\*)?(,|and|or))+(\\s)*(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))";
	
	public MeasurementListPattern(){
		// The pattern field is inherited and is compiled here only while it is still null.
		if(pattern == null)
			pattern = Pattern.compile(patternStr);
	}
	
	@Override
	public void writeToAttributeTarget(AttributeTarget attribTarg, String attribName){
		// A comma directly after a digit never splits, so "1,000" stays whole. "and" and "or"
		// split only as standalone words, so "mortar" is not split. For example, "1,000 ft, 2 ft
		// and 3 ft" becomes "1,000 ft", "2 ft" and "3 ft" after trimming.
		String []values = measmStr.split("(?<!\\d),|(?<![a-zA-Z])(and|or)(?![a-zA-Z])");
		List<String>list = new LinkedList<String>();
		for (String s : values){
			list.add(s.trim());
		}
		// All items go under the single attribute name picked for the value.
		attribTarg.createListAttrib(attribName, list);
	}
	
	@Override
	public String name(){
		// The processor compares this name string to tell pattern kinds apart.
		return "measurementListPattern";
	}
	
}
