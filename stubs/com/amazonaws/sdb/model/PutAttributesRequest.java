// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PutAttributesRequest {
	private String domainName;
	private String itemName;
	private List<ReplaceableAttribute> attribute = new ArrayList<ReplaceableAttribute>();

	public String getDomainName() {
		return domainName;
	}

	public PutAttributesRequest withDomainName(String domainName) {
		this.domainName = domainName;
		return this;
	}

	public String getItemName() {
		return itemName;
	}

	public PutAttributesRequest withItemName(String itemName) {
		this.itemName = itemName;
		return this;
	}

	public List<ReplaceableAttribute> getAttribute() {
		return attribute;
	}

	public void setAttribute(List<ReplaceableAttribute> attribute) {
		this.attribute = attribute;
	}

	public PutAttributesRequest withAttribute(ReplaceableAttribute... values) {
		attribute.addAll(Arrays.asList(values));
		return this;
	}
}
