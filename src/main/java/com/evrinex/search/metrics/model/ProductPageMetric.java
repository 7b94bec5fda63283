/*
 * Lists the columns of a product page metric row in output order, with each label given by
 * toString.
 */
package com.evrinex.search.metrics.model;

public enum ProductPageMetric implements IMetricFields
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

	PRODUCT_PAGE_SOURCE
	{
		@Override
		public String toString()
		{
			return format("PRODUCT_PAGE_SOURCE");
		}
	};



	/**
	 * Lowercases the name and hyphenates underscores, so "PRODUCT_PAGE_SOURCE" becomes
	 * "product-page-source".
	 */
	private static String format(String value)
	{
		return value.toLowerCase().replace("_", "-");
	}
}
