/*
 * Holds a feed as a list of entry maps, each from integer field keys to string lists as in
 * EntryValidationObject, tagged FEED_TYPE.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.validation.ValidationObject;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedValidationObject extends ValidationObject
{

	private ArrayList<HashMap<Integer, ArrayList<String>>> feed;

	public FeedValidationObject(ArrayList<HashMap<Integer, ArrayList<String>>> feed)
	{
		super(ValidationObjectType.FEED_TYPE);
		this.feed = feed;

	}

	public ArrayList<HashMap<Integer, ArrayList<String>>> getFeed()
	{
		return feed;
	}
}
