/*
 * Lists the field keys of a metric event. Each constant's toString returns its own name through
 * format, which lowercases it and turns underscores into hyphens, so FEEDID prints as "feedid".
 */
package com.evrinex.seek.indexer.metrics;

import com.evrinex.search.metrics.model.IMetricFields;

/**
 *  For the fields of the metric event
 * 
 */
public enum AttributesMetrics implements IMetricFields
{
	FEEDID
	{
		public String toString()
		{
			return format(name());
		}
	},
	ENTRYID
	{
		public String toString()
		{
			return format(name());
		}
	},
	ENTRYTITLE
	{
		public String toString()
		{
			return format(name());
		}
	},
	MANUFACTURER
	{
		public String toString()
		{
			return format(name());
		}
	},
	ITEMTYPE
	{
		public String toString()
		{
			return format(name());
		}
	},
	ATTRIBUTETYPE
	{
		public String toString()
		{
			return format(name());
		}
	},
	ATTRIBUTENAME
	{
		public String toString()
		{
			return format(name());
		}
	},
	ATTRIBUTEVALUE
	{
		public String toString()
		{
			return format(name());
		}
	},
	ATTRIBUTEUNIT
	{
		public String toString()
		{
			return format(name());
		}
	},
	CANTAXID
	{
		public String toString()
		{
			return format(name());
		}
	};
	
	/**
	 * Example: a name such as "ITEM_TYPE" would become "item-type". The constants shown have no
	 * underscores, so for them only the lowercasing changes the text.
	 */
	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
