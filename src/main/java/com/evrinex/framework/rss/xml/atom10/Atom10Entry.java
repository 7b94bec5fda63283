/*
 * Output Atom entry; author defaults to a fixed URL, and links serialize as bare link elements.
 */
package com.evrinex.framework.rss.xml.atom10;

import java.util.ArrayList;

public class Atom10Entry
{
	public String title;
	public Atom10Content content;
	public String author = "http://catalog.example";
	public String updated;
	public String id;
	public String category;
	public String summary;
	public ArrayList<Atom10Link> links = new ArrayList<Atom10Link>();
}
