// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

public class QueryRequest {
	private String domainName;
	private String queryExpression;

	public String getDomainName() {
		return domainName;
	}

	public QueryRequest withDomainName(String domainName) {
		this.domainName = domainName;
		return this;
	}

	public String getQueryExpression() {
		return queryExpression;
	}

	public QueryRequest withQueryExpression(String queryExpression) {
		this.queryExpression = queryExpression;
		return this;
	}
}
