/*
 * Template model for one index field, holding its name, its index field name, a tokenizer name and
 * flags for custom handling, saving, default field and drilldown.
 */
package com.evrinex.seek.indexer.template.model;

public class IndexField
{
	private String name = null;
	
	public boolean isCustom = false;
	
	public boolean save = false;
	
	public boolean defaultfield = false;	
	
	public boolean drilldown = false;
	
	/**
	 * getAnalyzers lowercases this value and compares it with NOSPACE; "standard" falls through to
	 * the standard analyzer.
	 */
	public String tokenize = "standard";
	
	private String indexField = null;

	public void setName(String value)
	{
		this.name = value;
	}

	public String getName()
	{
		return name;
	}
	
	public void setIndexField(String value)
	{
		this.indexField = value;
	}

	public String getIndexField()
	{
		return indexField;
	}
}
