package com.evrinex.seek.histogram;

/**
 * One value of an attribute (e.g. a manufacturer name) and the number of documents that have it.
 * Written by XStream as an AttributeInfo element of GetAttributesInfoResponse, so the field names
 * are part of that format.
 */
public class AttributeInfo {

	private String name;
	private int count;

	public AttributeInfo(String name, int count) {
		this.name = name;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void incCount(int increment) {
		count += increment;
	}
}
