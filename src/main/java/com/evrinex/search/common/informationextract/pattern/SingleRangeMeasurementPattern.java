/*
 * Recognises a measurement range written as two measurement values joined by '>' and stores it as
 * a min/max range attribute. The constructor compiles the long regex into the inherited pattern
 * field. writeToAttributeTarget then reads the inherited measmStr field, splits it at the '>' and
 * passes the two halves to the target as a Pair.
 */
package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;
import com.evrinex.search.common.informationextract.attributeextract.Pair;

import java.util.regex.Pattern;

/**
 * In regex, each side of the '>' takes one of three forms. It can be a degree value followed by
 * minutes and seconds, or a feet and inches value marked with ' and ". It can also be a number
 * (optional leading '+', comma thousands groups, decimal, exponent, '/denominator' or mixed
 * fraction) followed by one to five unit words made of letters, '/', 'Å', 'µ', '°' or '.'. The
 * expression is anchored only at the start, so text after the second value still matches.
 */
public class SingleRangeMeasurementPattern extends MeasurementPattern {
	// two measurement values separated by ">"
	public static final String regex = "^\\s*(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))(\\s)*(>)(\\s)*(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))";
	public SingleRangeMeasurementPattern() {
		super();
		// Compiles only while the inherited pattern is still null, so a pattern that is already
		// compiled is left in place.
		if (pattern == null)
            pattern = Pattern.compile(regex);
	}
	
	@Override
	public 	void writeToAttributeTarget(AttributeTarget attribTarg, String attribName){
		String min = null;
		String max = null;
		Pair<String> p = null;
		// Splits measmStr at its first '>'. For "5 mm > 10 mm", i is 5, which gives min "5 mm" and
		// max "10 mm". When there is no '>', no attribute is written.
		int i = measmStr.indexOf(">");
		if(i!= -1){
			min = measmStr.substring(0, i).trim();
			max = measmStr.substring(i+1).trim();
			p = new Pair<String>(min,max);
			attribTarg.createRangeAttrib(attribName, p);
		}
	}

	@Override
	public String name() {
		return "singleRangeMeasurementPattern";
	}
	
	

}
