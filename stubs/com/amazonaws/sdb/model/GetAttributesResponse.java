// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.model;

public class GetAttributesResponse {
	private GetAttributesResult getAttributesResult;

	public GetAttributesResponse(GetAttributesResult getAttributesResult) {
		this.getAttributesResult = getAttributesResult;
	}

	public GetAttributesResult getGetAttributesResult() {
		return getAttributesResult;
	}
}
