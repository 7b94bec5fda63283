/*
 * Public-field holder for one search result: identifiers, text, dimensions, part and link arrays,
 * plus the total hit count of the whole search, which setResultCount stores.
 */
package com.evrinex.search.engine.result;

import com.evrinex.search.common.index.Link;
import com.evrinex.search.common.index.Part;

import org.apache.log4j.Logger;

public class Details implements ISearchResult {
	static Logger logger = Logger.getLogger(Details.class);
	
	public String id;
	public String type;
	public String title;
	public String content;	
	/**
	 * The dimension, material, link, part and content-type fields start null and stay so unless a
	 * caller sets them.
	 */
	public String height = null;
	public String width = null;
	public String material = null;
	public String downloads;
	public String partNO;
	public String manufacturer;
	public String feedTitle;
	public String feedId;
	public String thumbLink;
	public Link[] links = null;
	public Part[] parts = null;

	//this is the total # of results that would be returned by the search
	public int resultCount;
	
	public String typeOfContent = null; 

	public Details() {
	}

	
	@Override
	public void setResultCount(int count) {
		resultCount = count;

	}

}
