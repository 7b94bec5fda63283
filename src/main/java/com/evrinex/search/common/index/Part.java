/*
 * Holds a part's title, type and attributes, written as "part".
 */
package com.evrinex.search.common.index;

public class Part {
	public String title;
	public String type;
	public Attribute[] attributes;
}
