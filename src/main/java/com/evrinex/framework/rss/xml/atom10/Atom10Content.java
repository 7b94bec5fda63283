/*
 * Entry content with an optional image and a text div; the image exists only when a source is
 * given.
 */
package com.evrinex.framework.rss.xml.atom10;

public class Atom10Content
{
	public String type;
	public Atom10Image img;
	public String div;
	
	public Atom10Content( String img, String description )
	{
		if( img != null )
		{
			this.img = new Atom10Image();
			this.img.src = img;
		}
		
		this.div = description;
	}
}
