/*
 * Lists the columns of a download metric row. Declaration order is the column order that
 * MetricType.getFields hands to W3cMetricFieldsFormatter.
 */
package com.evrinex.search.metrics.model;

public enum DownloadMetric implements IMetricFields
{
	PRODUCTURL
	{
		@Override
		public String toString()
		{
			return "productURL";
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

	FILETYPE
	{
		@Override
		public String toString()
		{
			return format("FILETYPE");
		}
	},

	DOWNLOAD_TYPE
	{
		@Override
		public String toString()
		{
			return format("DOWNLOAD_TYPE");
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

	MFD_ID
	{
		@Override
		public String toString()
		{
			return format("MFD_ID");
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
	 * Lowercases the name and turns underscores into hyphens, so "DOWNLOAD_TYPE" gives
	 * "download-type". PRODUCTURL returns its label directly to keep "productURL".
	 */
	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
