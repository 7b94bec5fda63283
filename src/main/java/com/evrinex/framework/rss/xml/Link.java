/*
 * Link of the source feed; each field maps to an XML attribute.
 */
package com.evrinex.framework.rss.xml;

public class Link
{
	public String rel;
	public String href;
	public String type;
}
