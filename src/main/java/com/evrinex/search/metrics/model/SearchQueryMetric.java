/*
 * Lists the columns of a search query metric row in output order. Most labels come from the
 * lowercase, hyphenated constant name.
 */
package com.evrinex.search.metrics.model;

public enum SearchQueryMetric implements IMetricFields
{

	KEYWORDS
	{
		@Override
		public String toString()
		{
			return format("KEYWORDS");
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
	},

	CACHED
	{
		@Override
		public String toString()
		{
			return format("CACHED");
		}
	},

	HITS
	{
		@Override
		public String toString()
		{
			return format("HITS");
		}
	},

	ENCODER
	{
		@Override
		public String toString()
		{
			return format("ENCODER");
		}
	},

	QUERY_LANGUAGE
	{
		@Override
		public String toString()
		{
			return format("QUERY_LANGUAGE");
		}
	},

	/**
	 * MAXRESULTS and STARTAT return camel-case labels directly. Going through format would give
	 * "maxresults" and "startat" instead.
	 */
	MAXRESULTS
	{
		@Override
		public String toString()
		{
			return "maxResults";
		}
	},

	STARTAT
	{
		@Override
		public String toString()
		{
			return "startAt";
		}
	},

	QUERY_STRING
	{
		@Override
		public String toString()
		{
			return format("QUERY_STRING");
		}
	};


	/**
	 * Lowercases the name and hyphenates underscores, so "QUERY_LANGUAGE" becomes "query-language"
	 * and "QUERY_STRING" becomes "query-string".
	 */
	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
