// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

import java.util.List;

public class QueryResult {
	private List<String> itemName;

	public QueryResult(List<String> itemName) {
		this.itemName = itemName;
	}

	public List<String> getItemName() {
		return itemName;
	}
}
