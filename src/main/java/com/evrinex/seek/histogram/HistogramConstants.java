/*
 * Holds the fixed histogram folder name, the two configurable histogram file names, and the
 * markers that lay out the count lines, name/value pairs and attribute index lists in those files.
 */
package com.evrinex.seek.histogram;

import com.evrinex.framework.util.PropertiesManager;

/**
 * Constants used by the histogram files.
 */
public final class HistogramConstants {

	public static final String HISTOGRAM_FOLDER = "histogram";
	
	/**
	 * Both file names are read from properties once, when the class loads, and fall back to
	 * "attrList" and "docList" when the keys are absent.
	 */
	public static final String HISTOGRAM_ATTRIBUTES_FILE_NAME =  PropertiesManager.getProperties().getProperty("com.evrinex.seek.histogram.filename", "attrList");
	public static final String HISTOGRAM_DOCUMENT_FILE_NAME =  PropertiesManager.getProperties().getProperty("com.evrinex.seek.histogram.docs.filename", "docList");

	//Attribute/Doc file information details
	public static final String COUNT_SPECIFIER_LINE_PREFIX = "#";
	/**
	 * A count line joins a marker to its count with this delimiter, after the "#" prefix.
	 */
	public static final String COUNT_SPECIFIER_LINE_DELIMETER = ":";
	public static final String ATTRIBUTE_COUNT_SPECIFIER = "Attributes";
	public static final String DOC_COUNT_SPECIFIER = "Docs";
	
	public static final String NAME_VALUE_SEPARATOR = ":";
	public static final String DOC_ATTRIBUTE_INDICES_DELIMETER = ";";
}
