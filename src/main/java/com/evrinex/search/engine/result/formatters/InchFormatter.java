/*
 * Formats inch values under the key "in": each ".00" becomes a double quote and each hyphen
 * becomes "<", so "12.00-14.00" reads 12"<14".
 */
package com.evrinex.search.engine.result.formatters;

/**
 * Formats the INCH unit.
 * 
 * 
 */
public class InchFormatter implements IUnitFormatter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUnit() {
		return "in";
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String format(String value) {
		value = value.replace(".00", "\"");
		value = value.replaceAll("-", "<");
		return value;
	}

}
