/*
 * Image inside entry content; src is written as an attribute.
 */
package com.evrinex.framework.rss.xml.atom10;

public class Atom10Image
{
//<img src="/c/0/300x0/644095.jpeg"/>
	public String src;
}
