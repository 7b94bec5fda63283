// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

/**
 * A name/value pair to put. With replace set, the values already stored under the name are
 * dropped first; otherwise the value is added beside them.
 */
public class ReplaceableAttribute {
	private String name;
	private String value;
	private Boolean replace;

	public String getName() {
		return name;
	}

	public ReplaceableAttribute withName(String name) {
		this.name = name;
		return this;
	}

	public String getValue() {
		return value;
	}

	public ReplaceableAttribute withValue(String value) {
		this.value = value;
		return this;
	}

	public boolean isReplace() {
		return replace != null && replace.booleanValue();
	}

	public ReplaceableAttribute withReplace(Boolean replace) {
		this.replace = replace;
		return this;
	}
}
