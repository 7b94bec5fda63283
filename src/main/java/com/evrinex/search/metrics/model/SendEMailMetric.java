/*
 * Lists the columns of a send-email metric row in output order. Each constant returns a fixed
 * lowercase label.
 */
package com.evrinex.search.metrics.model;

public enum SendEMailMetric implements IMetricFields
{

	FromName
	{
		@Override
		public String toString()
		{
			return "from-name";
		}
	},

	FromEMail
	{
		@Override
		public String toString()
		{
			return "from-email";
		}
	},

	Message
	{
		@Override
		public String toString()
		{
			return "message";
		}
	},

	Recipients
	{
		@Override
		public String toString()
		{
			return "recipients";
		}
	},
	
	Note
	{
		@Override
		public String toString()
		{
			return "note";
		}
	},

	Sender
	{
		@Override
		public String toString()
		{
			return "sender";
		}
	},

	/**
	 * This label has no hyphens: "sendtofrom".
	 */
	SendToFrom
	{
		@Override
		public String toString()
		{
			return "sendtofrom";
		}
	};

	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
