/*
 * Lists the columns that W3cWebContextFormatter writes, one per constant in declaration order. The
 * constants also serve as the keys it looks up in the merged context field maps.
 */
package com.evrinex.search.metrics.model;

public enum WebContextMetric implements IMetricFields
{
	/**
	 * Reordering these constants shifts column positions in every web context row.
	 */
	UID
	{
		@Override
		public String toString()
		{
			return format("UID");
		}
	},
	UUID
	{
		@Override
		public String toString()
		{
			return format("UUID");
		}
	},
	REMOTE_IP
	{
		@Override
		public String toString()
		{
			return format("REMOTE_IP");
		}
	},
	PROD_ID
	{
		@Override
		public String toString()
		{
			return format("PROD_ID");
		}
	},
	REFERER
	{
		@Override
		public String toString()
		{
			return format("REFERER");
		}
	},
	SOURCE
	{
		@Override
		public String toString()
		{
			return format("SOURCE");
		}
	},
	SEARCHID
	{
		@Override
		public String toString()
		{
			return format("SEARCHID");
		}
	},
	TIME
	{
		@Override
		public String toString()
		{
			return format("TIME");
		}
	},

	THREADID
	{
		@Override
		public String toString()
		{
			return format("THREADID");
		}
	},
	MARKET
	{
		@Override
		public String toString()
		{
			return format("MARKET");
		}
	},
	USER_AGENT
	{
		@Override
		public String toString()
		{
			return format("USER_AGENT");
		}
	};


	/**
	 * Lowercases the name and hyphenates underscores, so "REMOTE_IP" becomes "remote-ip" and
	 * "USER_AGENT" becomes "user-agent".
	 */
	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
