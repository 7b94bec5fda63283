/*
 * Holds the four parameters that start an indexer run and converts them to and from text made of
 * KEY=value pairs joined by semicolons. toString writes the pairs in a fixed order. parse splits
 * the text back into pairs and looks up each known key. The main method round-trips sample
 * messages.
 */
package com.evrinex.search.indexer.message;

import com.evrinex.framework.util.StringUtil;

public class StartIndexerMessage {
	public static final String PARAMETER_DELIMETER = ";";
	public static final String KEY_VALUE_DELIMETER = "=";
	public String inputDirectory = null;
	public String outputDirectory = null;
	public String taxonomy = null;
	public String templateFilePath = null;
	
	private static final String INPUT_DIRECTORY = "INPUT_DIRECTORY";
	private static final String OUTPUT_DIRECTORY = "OUTPUT_DIRECTORY";
	private static final String TAXONOMY = "TAXONOMY";
	private static final String TEMPLATE_FILE_PATH = "TEMPLATE_FILE_PATH";
	
	/**
	 * Returns null for text that StringUtil.isEmpty rejects, or when splitting yields no pairs.
	 * Otherwise every field is looked up, so a key absent from the text leaves its field null, and
	 * unknown keys are ignored.
	 */
	public static StartIndexerMessage parse(String xmlMessage) {
		if (! StringUtil.isEmpty(xmlMessage)) {
			String[] parameters = getParameterKeyValuePairs(xmlMessage);
			if (parameters != null && parameters.length > 0) {
				StartIndexerMessage indexerMessage = new StartIndexerMessage();
				indexerMessage.inputDirectory = getParameterValue(parameters, INPUT_DIRECTORY);
				indexerMessage.outputDirectory = getParameterValue(parameters, OUTPUT_DIRECTORY);
				indexerMessage.taxonomy = getParameterValue(parameters, TAXONOMY);
				indexerMessage.templateFilePath = getParameterValue(parameters, TEMPLATE_FILE_PATH);
				return indexerMessage;
			} else {
				return null;
			}
			
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		// Example: inputDirectory "/in" and taxonomy "t", with the other two fields null, give
		// "INPUT_DIRECTORY=/in;TAXONOMY=t".
		StringBuilder strBuilder = new StringBuilder();
		addParameter(strBuilder, INPUT_DIRECTORY, this.inputDirectory);
		addParameter(strBuilder, OUTPUT_DIRECTORY, this.outputDirectory);
		addParameter(strBuilder, TAXONOMY, this.taxonomy);
		addParameter(strBuilder, TEMPLATE_FILE_PATH, this.templateFilePath);
		return strBuilder.toString();
	}
	
	private void addParameter(StringBuilder strBuilder, String parameterName, String parameterValue) {
		// A value that StringUtil.isEmpty rejects writes no pair at all, so parse reads that field
		// back as null.
		if (strBuilder != null && ! StringUtil.isEmpty(parameterName) && ! StringUtil.isEmpty(parameterValue)) {			
			// The delimiter goes only between pairs, never before the first pair or after the
			// last.
			if (strBuilder.length() > 0)
				strBuilder.append(PARAMETER_DELIMETER);
			strBuilder.append(parameterName);
			strBuilder.append(KEY_VALUE_DELIMETER);
			strBuilder.append(parameterValue);
		}
	}

	/**
	 * Scans the pairs in order and returns the value of the first pair whose key equals the name
	 * exactly. A pair that does not split on the equals sign into exactly two parts is skipped,
	 * and null is returned when no pair matches.
	 */
	private static String getParameterValue(String[] parameterPairs, String parameterName) {
		String value = null;
		if (parameterPairs != null && parameterPairs.length > 0 && ! StringUtil.isEmpty(parameterName)) {
			for (String pair : parameterPairs) {
				String[] keyValue = StringUtil.stringToArray(pair, KEY_VALUE_DELIMETER);
				if (keyValue != null && keyValue.length == 2 && keyValue[0].equals(parameterName)) {
					value = keyValue[1];
					break;
				}
			}
		} else {	
			return null;
		}
		return value;
	}
	
	private static String[] getParameterKeyValuePairs(String message) {
		String[] parameters = null;
		if (! StringUtil.isEmpty(message)) {
			parameters = StringUtil.stringToArray(message, PARAMETER_DELIMETER);
		}
		return parameters;
	}
	
	/**  test */
	public static void main(String[] args) {
		//test if set parameters are returned after parsing the string
		StartIndexerMessage indexerMessage = new StartIndexerMessage();
		indexerMessage.inputDirectory = "/data/product/entry";
		indexerMessage.outputDirectory = "/index";
		indexerMessage.taxonomy = "test taxonomy";
		indexerMessage.templateFilePath = "/data/index/index_template.xml";
		
		// Round trip: the four fields set above give a four-pair string that parse should restore.
		String strMessage = indexerMessage.toString();
		indexerMessage = StartIndexerMessage.parse(strMessage);
		
		//test if empty string returned after creating the string from object with empty parameters
		indexerMessage = new StartIndexerMessage();
		// With every field null, toString yields an empty string, and parse should then return
		// null.
		strMessage = indexerMessage.toString();
		if (! StringUtil.isEmpty(strMessage)) {
			System.out.println("Non empty str message");
		}
		indexerMessage = StartIndexerMessage.parse(strMessage);
		if (indexerMessage != null) {
			System.out.println("Non null indexerMessage");
		}
		// This text holds none of the four known keys, so every field should stay empty.
		indexerMessage = StartIndexerMessage.parse("test=test, test1=test2");
		if (!StringUtil.isEmpty(indexerMessage.inputDirectory)
				|| !StringUtil.isEmpty(indexerMessage.outputDirectory)
				|| !StringUtil.isEmpty(indexerMessage.taxonomy)
				|| !StringUtil.isEmpty(indexerMessage.templateFilePath)) {
			System.out.println("Non null indexerMessage");
		}
		indexerMessage = StartIndexerMessage.parse("test=test; test1=test2");
		if (!StringUtil.isEmpty(indexerMessage.inputDirectory)
				|| !StringUtil.isEmpty(indexerMessage.outputDirectory)
				|| !StringUtil.isEmpty(indexerMessage.taxonomy)
				|| !StringUtil.isEmpty(indexerMessage.templateFilePath)) {
			System.out.println("Non null indexerMessage");
		}
	}

}
