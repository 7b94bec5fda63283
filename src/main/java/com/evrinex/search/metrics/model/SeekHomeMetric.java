/*
 * Declares no constants, so a SEEK_HOME metric contributes no field columns.
 */
package com.evrinex.search.metrics.model;

public enum SeekHomeMetric implements IMetricFields
{
    ;

	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
