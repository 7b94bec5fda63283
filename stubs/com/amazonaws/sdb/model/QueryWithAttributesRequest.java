// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

public class QueryWithAttributesRequest {
	private String domainName;
	private String queryExpression;
	private Integer maxNumberOfItems;

	public String getDomainName() {
		return domainName;
	}

	public QueryWithAttributesRequest withDomainName(String domainName) {
		this.domainName = domainName;
		return this;
	}

	public String getQueryExpression() {
		return queryExpression;
	}

	public QueryWithAttributesRequest withQueryExpression(String queryExpression) {
		this.queryExpression = queryExpression;
		return this;
	}

	public Integer getMaxNumberOfItems() {
		return maxNumberOfItems;
	}

	public QueryWithAttributesRequest withMaxNumberOfItems(Integer maxNumberOfItems) {
		this.maxNumberOfItems = maxNumberOfItems;
		return this;
	}
}
