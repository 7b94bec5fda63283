package com.evrinex.search.common.index;

public class Attribute {
	public String label; //can be Chinese language etc.
	public String name; // name in english
	public String value;
	public String bin;
	public String id;
	public String source;
	public boolean isNumeric;
	public transient String normalizedValue;
}
