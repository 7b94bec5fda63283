/*
 * Lists the columns of an impressions metric row in output order, with each label given by
 * toString.
 */
package com.evrinex.search.metrics.model;

public enum ImpressionsMetric implements IMetricFields
{
	PRODUCTURL
	{
		@Override
		public String toString()
		{
			return "productURL";
		}
	},

	FILTERS
	{
		@Override
		public String toString()
		{
			return format("FILTERS");
		}
	},

	CATEGORY
	{
		@Override
		public String toString()
		{
			return format("CATEGORY");
		}
	},

	CANONICALCATEGORY
	{
		@Override
		public String toString()
		{
			return format("CANONICALCATEGORY");
		}
	},

	QVALUE
	{
		@Override
		public String toString()
		{
			return format("QVALUE");
		}
	},

	ORDER
	{
		@Override
		public String toString()
		{
			return format("ORDER");
		}
	};


	/**
	 * Lowercases the name and hyphenates underscores, so "CANONICALCATEGORY" stays one word as
	 * "canonicalcategory". PRODUCTURL skips this to keep "productURL".
	 */
	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}

}
