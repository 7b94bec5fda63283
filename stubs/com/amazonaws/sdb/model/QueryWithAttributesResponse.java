// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

public class QueryWithAttributesResponse {
	private QueryWithAttributesResult queryWithAttributesResult;

	public QueryWithAttributesResponse(QueryWithAttributesResult queryWithAttributesResult) {
		this.queryWithAttributesResult = queryWithAttributesResult;
	}

	public QueryWithAttributesResult getQueryWithAttributesResult() {
		return queryWithAttributesResult;
	}
}
