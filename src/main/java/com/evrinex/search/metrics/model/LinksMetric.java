/*
 * Lists the columns of a links metric row in output order, with each label given by toString.
 */
package com.evrinex.search.metrics.model;

public enum LinksMetric implements IMetricFields
{
	PRODUCTURL
	{
		@Override
		public String toString()
		{
			return "productURL";
		}
	},

	LINK_TYPE
	{
		@Override
		public String toString()
		{
			return format("LINK_TYPE");
		}
	},

	URL
	{
		@Override
		public String toString()
		{
			return format("URL");
		}
	},

	ITEMNAME
	{
		@Override
		public String toString()
		{
			return format("ITEMNAME");
		}
	},

	ELAPSED
	{
		@Override
		public String toString()
		{
			return format("ELAPSED");
		}
	},

	STATUS
	{
		@Override
		public String toString()
		{
			return format("STATUS");
		}
	};


	/**
	 * Turns, for example, "LINK_TYPE" into "link-type". PRODUCTURL returns its label directly
	 * instead of using this.
	 */
	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
