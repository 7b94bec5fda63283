// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

public class GetAttributesRequest {
	private String domainName;
	private String itemName;

	public String getDomainName() {
		return domainName;
	}

	public GetAttributesRequest withDomainName(String domainName) {
		this.domainName = domainName;
		return this;
	}

	public String getItemName() {
		return itemName;
	}

	public GetAttributesRequest withItemName(String itemName) {
		this.itemName = itemName;
		return this;
	}
}
