/*
 * Names each kind of metric and maps it to the enum whose constants are that kind's output
 * columns. toString gives a lowercase, hyphenated label, so "SEARCH_QUERY" becomes "search-query".
 * UNKNOWN has no override and keeps "UNKNOWN".
 */
package com.evrinex.search.metrics.model;

import com.evrinex.seek.indexer.metrics.AttributesMetrics;

public enum MetricType
{
	UNKNOWN,

	SEEK_HOME
	{
		@Override
		public String toString()
		{
			return format("SEEK_HOME");
		}
	},

	SEARCH_QUERY
	{
		@Override
		public String toString()
		{
			return format("SEARCH_QUERY");
		}
	},

	IMPRESSIONS
	{
		@Override
		public String toString()
		{
			return format("IMPRESSIONS");
		}
	},

	PRODUCT_PAGE
	{
		@Override
		public String toString()
		{
			return format("PRODUCT_PAGE");
		}
	},

	DOWNLOAD
	{
		@Override
		public String toString()
		{
			return format("DOWNLOAD");
		}
	},

	LINKS
	{
		@Override
		public String toString()
		{
			return format("LINKS");
		}
	},

	SEEK_API
	{
		@Override
		public String toString()
		{
			return format("SEEK_API");
		}
	},

	ATTRIBUTES
	{
		@Override
		public String toString()
		{
			return format("ATTRIBUTES");
		}
	},

	DEMO_VIDEO
	{
		@Override
		public String toString()
		{
			return format("DEMO_VIDEO");
		}
	},

	SEND_EMAIL
	{
		@Override
		public String toString()
		{
			return format("SEND_EMAIL");
		}
	};


	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}


	/**
	 * Returns the constants in declaration order, which becomes the column order of the formatted
	 * row. UNKNOWN falls to the default and yields null, so callers check for it first. A null
	 * type makes the switch throw NullPointerException. SEEK_HOME yields an empty array, because
	 * SeekHomeMetric declares no constants.
	 */
	public static IMetricFields[] getFields(MetricType type)
	{
		switch(type)
		{
		case SEEK_HOME:
			return SeekHomeMetric.values();
		case SEARCH_QUERY:
			return SearchQueryMetric.values();
		case IMPRESSIONS:
			return ImpressionsMetric.values();
		case PRODUCT_PAGE:
			return ProductPageMetric.values();
		case DOWNLOAD:
			return DownloadMetric.values();
		case LINKS:
			return LinksMetric.values();
		case SEEK_API:
			return SeekAPIMetric.values();
		case ATTRIBUTES:
			// ATTRIBUTES is the one kind whose columns come from an enum in another package.
			return AttributesMetrics.values();
		case DEMO_VIDEO:
			return DemoVideoMetric.values();
		case SEND_EMAIL:
			return SendEMailMetric.values();
		default:
			return null;
		}
	}
}
