/*
 * Output Atom link; rel, href and type become attributes of the link element.
 */
package com.evrinex.framework.rss.xml.atom10;

public class Atom10Link
{
	public String rel;
	public String href;
	public String type;	
}
