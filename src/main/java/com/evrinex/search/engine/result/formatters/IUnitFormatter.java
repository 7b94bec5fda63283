package com.evrinex.search.engine.result.formatters;

/**
 * Formats a certain unit. 
 *
 */
public interface IUnitFormatter {

	/**
	 *  Gets the unit currently formatted
	 * @return the unit string identifier. 
	 */
	public String getUnit();
	
	
	/**
	 * @param value String to format
	 * @return the formatted unit string. 
	 */
	public String format(String value);
	
	
}
