// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

import java.util.List;

public class GetAttributesResult {
	private List<Attribute> attribute;

	public GetAttributesResult(List<Attribute> attribute) {
		this.attribute = attribute;
	}

	public List<Attribute> getAttribute() {
		return attribute;
	}
}
