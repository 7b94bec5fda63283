/*
 * Wraps a ready-made XML feed whose toXML returns it as is. Inherited byte and JSON conversion
 * then work on that text.
 */
package com.evrinex.seek.api.core.response;

public class FeedResponse extends CustomSerializableResponse {
	private String feedXML = null;
	
	public FeedResponse(String feedXML){
		this.feedXML = feedXML;
	}
	
	/**
	 * The total is supplied separately because the feed string is never parsed.
	 */
	public FeedResponse(int totalResults, String feedXML){
		super(totalResults);
		this.feedXML = feedXML;
	}
	
    @Override
    public String toXML() {
    	return feedXML;
    }	
}
