/*
 * Parse failure that carries, besides its message, the text that could not be parsed.
 */
package com.evrinex.seek.common.measurement.unit;

public class ValueParserException extends Exception {
	private String valStr = null;

	public ValueParserException(String message, String valStr) {
		super(message);
		this.valStr = valStr;
	}

	public String getValueString() {
		return valStr;
	}
}
