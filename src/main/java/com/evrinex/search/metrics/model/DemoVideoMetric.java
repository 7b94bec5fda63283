/*
 * Declares the single demo video column, labelled "video-name" by its own toString.
 */
package com.evrinex.search.metrics.model;

public enum DemoVideoMetric implements IMetricFields
{
	VideoName
	{
		@Override
		public String toString()
		{
			return "video-name";
		}
	};

	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
