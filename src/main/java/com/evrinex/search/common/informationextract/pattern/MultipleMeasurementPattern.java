/*
 * Recognises text holding several measurements joined by a lowercase x, such as "10 cm x 5 cm",
 * and writes each measurement value into an AttributeTarget. The constructor installs an anchored
 * regex into the inherited pattern field. writeToAttributeTarget splits the inherited measmStr on
 * x and passes each part to getAttributeValue, which finds one measurement with singlePattern,
 * normalises it through measurementFrm unless speicalMeasurementPattern matches, and cuts it out
 * of the part. The text left in each part goes to attribNameRecog. Whether any part yields a known
 * name decides if the values are stored as separate attributes or as one list.
 */
package com.evrinex.search.common.informationextract.pattern;

import com.evrinex.search.common.informationextract.attributeextract.AttributeTarget;
import com.evrinex.seek.common.measurement.framework.MeasurementException;
import com.evrinex.seek.common.measurement.unit.Measurement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works on inherited state: measmStr must already hold the text to split, and attribNameRecog,
 * measurementFrm and speicalMeasurementPattern are used without null checks.
 */
public class MultipleMeasurementPattern extends MeasurementPattern {
	private static final String patternStr1 = "((((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))[a-zA-Z]*(\\s)*[x](\\s)*)+(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))[a-zA-Z]*";
	private static final String patternStr2 = "([a-zA-Z]*(\\s)(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))(\\s)*[x](\\s)*)+[a-zA-Z]*(\\s)*(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))";
	/**
	 * Anchored with ^ but not with $, so a match only has to begin at position 0. It has two
	 * alternatives. The first is one or more measurements, each followed by optional letters and
	 * an x, then a final measurement. The second, itself repeatable, puts letters and one
	 * whitespace character before each measurement, so a label can precede every value. For
	 * example, "10 cm x 5 cm" fits the first and "Length 10 cm x Width 5 cm" fits the second. A
	 * measurement is numbers marked with °, ' or ", or a number with an optional comma-grouped,
	 * decimal, exponent, fraction or whole-plus-fraction form followed by one to five words of
	 * unit characters.
	 */
	private static final String patternStr = "^((((((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))[a-zA-Z]*(\\s)*[x](\\s)*)+(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))[a-zA-Z]*)|(([a-zA-Z]*(\\s)(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))(\\s)*[x](\\s)*)+[a-zA-Z]*(\\s)*(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))))+";

	// matches one measurement of the multiple measurement string
	private static Pattern singlePattern = Pattern.compile("(((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*((((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\u00b0\\s*)?(((((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'\\s*(-)?\\s*(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\")|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*'|(((\\d+(,\\d{3})*)(\\s*-\\s*|\\s+)((\\d+/\\d+)))|(\\d+/\\d+)|((\\d+(,\\d{3})*)(\\.\\d+)?))\\s*\"))))|((\\+)?(\\d+(,\\d{3})*)(((\\.\\d+)((E|e)(\\+|-)?\\d+))|(\\.\\d+)|(/\\d+)|((\\s*-\\s*|\\s+)((\\d+/\\d+))))?\\s*([a-zA-Z/\u00c5\u00b5\u00b0\\.])+(\\s+([a-zA-Z/\u00c5\u00b5\u00b0\\.])+){0,4}))");
	/**
	 * Compiles patternStr only while the inherited pattern is still null, so a pattern that is
	 * already assigned is kept rather than recompiled.
	 */
	public MultipleMeasurementPattern(){
		if(pattern == null){
			pattern = Pattern.compile(patternStr);
		}
	}

	/**
	 * Stores one value per part of measmStr. split("x") breaks the string at every lowercase x,
	 * including one inside a unit or label word, while an uppercase X never splits; String.split
	 * also drops trailing empty parts. Each part's value is added to the target's temporary list,
	 * and the list is then flushed in one of two ways depending on whether names were found.
	 */
	@Override
	public void writeToAttributeTarget(
			AttributeTarget attribTarg, String attribName) {
		//split measmStr 
		//x perhaps is half part of this measurement
		String [] parts = measmStr.split("x");
		// Counts the parts whose leftover text produced a recognised attribute name; only this
		// count separates the two storage modes below.
		int hasAttribNameNum = 0;
		for(String part: parts){
			// Trimming strips the spaces left around each x, so a part starts at its label or its
			// number.
			part = part.trim();
			// A mutable builder lets getAttributeValue remove the measurement in place, leaving
			// only the surrounding words for name recognition.
			StringBuilder processStr = new StringBuilder(part);
			String attrValue = getAttributeValue(processStr);
			// Null means no measurement matched or parsing failed; such a part stores nothing and
			// is not counted.
			if(attrValue != null){
				// The recognizer is reset before every part, so the name it reports comes from
				// matching this part's remaining text.
				attribNameRecog.attribNameClean();
				attribNameRecog.matchAttributeName(processStr);
				String attrbNameInMeasmStr = attribNameRecog.getAttributeName();
				// Any result other than the literal "UnKnown" counts as a name. Both branches
				// store the value under whatever name was returned, so the counter is the only
				// difference.
				if(!"UnKnown".equals(attrbNameInMeasmStr)) {
					hasAttribNameNum++;
					attribTarg.putInTempList(attrbNameInMeasmStr, attrValue);
				}
				else{
					attribTarg.putInTempList(attrbNameInMeasmStr, attrValue);
				}
			}
		}
		// One recognised name is enough to choose singles for every stored part, including parts
		// filed under UnKnown. For example, "10 cm x 5 cm" leaves no label text, so no name is
		// counted and both values go into one list under attribName.
		if(hasAttribNameNum > 0){
			attribTarg.addTempAsSingles();
		}
		else{
			attribTarg.addTempAsList(attribName);
		}

	}

	/**
	 * Returns the value of the first measurement in processStr and replaces its span with a single
	 * space, or returns null and leaves processStr unchanged.
	 */
	private String getAttributeValue(StringBuilder processStr){
		Matcher m = singlePattern.matcher(processStr);
		Measurement measm = null;
		if(m.find()){
			String measmStr = m.group();
			// The cut starts at the first occurrence of the matched text in the builder.
			int startpos = processStr.indexOf(measmStr);
			Matcher ftInchMatcher = speicalMeasurementPattern.matcher(measmStr);

			// When the special pattern matches, the raw matched text is returned without parsing
			// and only the matched span is removed.
			if(ftInchMatcher.find()){
				processStr.replace(startpos, startpos+measmStr.length(), " ");
				return measmStr;
			}
			else{
				try {
					// The returned value is the parsed measurement's toString, so it can differ in
					// form from the text that matched.
					measm = measurementFrm.getMeasurement(measmStr);
					String realMeasmStr = measm.toString();

					String unitLastWord = measm.getUnit().getRealUnitStrLastWord();
					// The search starts at startpos, so a copy of the unit word in an earlier
					// label is not picked up.
					int unitLastWordPos = processStr.indexOf(unitLastWord, startpos);

					// Ends the cut after the unit's last word when that word is found, otherwise
					// at the end of the match. For example, if the regex took "cm wide" from "5 cm
					// wide" as unit words and the unit's last word is "cm", the cut stops after
					// "cm" and "wide" stays for the name recognizer.
					int finalPos = unitLastWordPos < 0 ? startpos+measmStr.length() : unitLastWordPos+unitLastWord.length();
					//replace with space
					processStr.replace(startpos, finalPos, " ");
					return realMeasmStr;
				} catch (MeasurementException e) {
					// A measurement the framework rejects yields null, and processStr keeps its
					// text.
					return null;
				}
			}
		}
		// No single measurement was found in this part.
		return null;
	}


	/**
	 * Identifier string reported for this pattern type.
	 */
	@Override
	public String name() {
		return "multipleMeasurementPattern";
	}

}
