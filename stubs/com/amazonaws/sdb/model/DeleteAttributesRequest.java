// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteAttributesRequest {
	private String domainName;
	private String itemName;
	private List<Attribute> attribute = new ArrayList<Attribute>();

	public String getDomainName() {
		return domainName;
	}

	public DeleteAttributesRequest withDomainName(String domainName) {
		this.domainName = domainName;
		return this;
	}

	public String getItemName() {
		return itemName;
	}

	public DeleteAttributesRequest withItemName(String itemName) {
		this.itemName = itemName;
		return this;
	}

	public List<Attribute> getAttribute() {
		return attribute;
	}

	public DeleteAttributesRequest withAttribute(Attribute... values) {
		attribute.addAll(Arrays.asList(values));
		return this;
	}
}
