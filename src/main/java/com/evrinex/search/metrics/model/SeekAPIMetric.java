/*
 * Lists the columns of a Seek API metric row in output order. Each label is the constant name run
 * through format.
 */
package com.evrinex.search.metrics.model;

public enum SeekAPIMetric implements IMetricFields
{

	SeekAPI_Name
	{
		@Override
		public String toString()
		{
			return format("SeekAPI_Name");
		}
	},

	SeekAPI_Version
	{
		@Override
		public String toString()
		{
			return format("SeekAPI_Version");
		}
	},

	SeekAPI_Type
	{
		@Override
		public String toString()
		{
			return format("SeekAPI_Type");
		}
	},

	SeekAPI_Format
	{
		@Override
		public String toString()
		{
			return format("SeekAPI_Format");
		}
	},

	SeekAPI_QParams
	{
		@Override
		public String toString()
		{
			return format("SeekAPI_QParams");
		}
	},


	SeekAPI_AccessKey
	{
		@Override
		public String toString()
		{
			return format("SeekAPI_AccessKey");
		}
	},

	SeekAPI_TimeStamp
	{
		@Override
		public String toString()
		{
			return format("SeekAPI_TimeStamp");
		}
	},

	SeekAPI_ClientIP
	{
		@Override
		public String toString()
		{
			return format("SeekAPI_ClientIP");
		}
	},


	/**
	 * The lone semicolon closes the constant list after the trailing comma.
	 */
	;


	/**
	 * Lowercasing also folds the mixed-case names, so "SeekAPI_ClientIP" becomes
	 * "seekapi-clientip" and "SeekAPI_QParams" becomes "seekapi-qparams".
	 */
	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
