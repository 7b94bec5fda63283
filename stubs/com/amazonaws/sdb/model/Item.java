// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

import java.util.List;

/**
 * An item returned by QueryWithAttributes, with its attributes.
 */
public class Item {
	private String name;
	private List<Attribute> attribute;

	public Item(String name, List<Attribute> attribute) {
		this.name = name;
		this.attribute = attribute;
	}

	public List<Attribute> getAttribute() {
		return attribute;
	}
}
