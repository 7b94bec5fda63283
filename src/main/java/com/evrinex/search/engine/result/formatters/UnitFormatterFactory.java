package com.evrinex.search.engine.result.formatters;

import java.util.HashMap;

/**
 * Builds the unit formatter for the requested unit.
 * 
 *
 */
public class UnitFormatterFactory {

	static HashMap<String,IUnitFormatter> formatter= new HashMap<String,IUnitFormatter>();
	
	
	static{
		formatter.put(new InchFormatter().getUnit(), new InchFormatter());	
		
	}
	
	
	/**
	 * @param unit the unit identifier
	 * @return the formatter for the given unit, null if none available
	 */
	public static IUnitFormatter getFormatter(String unit){
		return formatter.get(unit);
	}
	
	
}
