/*
 * Mutable record for one entry element; the Atom transform reads only title, updated,
 * manufacturer, thumb and links.
 */
package com.evrinex.framework.rss.xml;

import java.util.ArrayList;

public class Entry
{
	public String id;
	public String title;
	public String updated;
	public String manufacturer;
	public String providedby;
	public String thumb;
	public String query;
	public String summary;
	public String category;
	
	public ArrayList<Link> links = new ArrayList<Link>();

}
