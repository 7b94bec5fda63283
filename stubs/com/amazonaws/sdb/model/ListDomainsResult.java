// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

import java.util.List;

public class ListDomainsResult {
	private List<String> domainName;

	public ListDomainsResult(List<String> domainName) {
		this.domainName = domainName;
	}

	public List<String> getDomainName() {
		return domainName;
	}
}
