/*
 * Reads and writes feed XML through one shared XStream instance, configured once in a static block
 * before any call. fromXML turns a feed document into Feed, Entry and Link objects. toXML writes
 * them back in the same shape, and main chains the two on a file.
 */
package com.evrinex.framework.rss.xml;

import com.evrinex.framework.util.FileUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;

public class Feed
{
	static XStream xstream = new XStream(new DomDriver());
		
	static
	{
		// Denies every type first, then allows null, primitives and the listed classes, so input
		// naming any other class makes fromXML throw.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { Feed.class, Entry.class, Link.class, String.class, ArrayList.class });

		xstream.alias("feed", Feed.class);
		// Link and entry elements sit directly under feed, with no wrapper element around each
		// list.
		xstream.addImplicitCollection(Feed.class, "links", Link.class);
		xstream.addImplicitCollection(Feed.class, "entries", Entry.class);

		xstream.alias("entry", Entry.class);
		xstream.addImplicitCollection(Entry.class, "links");
		
		xstream.alias("link", Link.class);
		// rel, href and type are read and written as attributes of link, not as child elements.
		xstream.useAttributeFor(Link.class, "rel");
		xstream.useAttributeFor(Link.class, "href");
		xstream.useAttributeFor(Link.class, "type");
	}
	
	static public String
	toXML( Feed feed )
	{				
		return xstream.toXML(feed);
	}
	
	static public Feed 
	fromXML( String xmlString ){
		// The cast fails unless the root element maps to Feed.
		return (Feed) xstream.fromXML(xmlString);		
	}
	
	static public void
	main( String[] argv )
	{
		try 
		{
			String xmlString = new String( 
				FileUtil.readFromFileNew( "c:/data/feeds/featuredcontent/featuredcontent.xml" ) );
				
			Feed feed = fromXML( xmlString );
			String xml = toXML( feed );
					
			System.out.println(  xml );
		}
		catch( Exception e )
		{			
			e.printStackTrace();
		}
	}		
	
	public String title;
	public String updated;
	
	public ArrayList<Link> links = new ArrayList<Link>();
	public ArrayList<Entry> entries = new ArrayList<Entry>();
}
