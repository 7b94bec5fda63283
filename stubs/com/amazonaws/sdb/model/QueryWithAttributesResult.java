// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

import java.util.List;

public class QueryWithAttributesResult {
	private List<Item> item;

	public QueryWithAttributesResult(List<Item> item) {
		this.item = item;
	}

	public List<Item> getItem() {
		return item;
	}
}
