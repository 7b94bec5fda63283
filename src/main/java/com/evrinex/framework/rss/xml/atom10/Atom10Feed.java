/*
 * Reads and writes Atom documents through one shared XStream instance, configured once in a static
 * block. toXML writes an Atom10Feed built by the transform as a feed element. fromXML parses such
 * a document back, and main chains the two on a file.
 */
package com.evrinex.framework.rss.xml.atom10;

import com.evrinex.framework.util.FileUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;

public class Atom10Feed
{
	static XStream xstream = new XStream(new DomDriver());
	
	static
	{
		// Only null, primitives and the listed classes may be read; input naming any other type
		// makes fromXML throw.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { Atom10Feed.class, Atom10Entry.class, Atom10Link.class,
			Atom10Content.class, Atom10Image.class, String.class, ArrayList.class });

		xstream.alias("feed", Atom10Feed.class);
		xstream.addImplicitCollection(Atom10Feed.class, "links", Atom10Link.class);
		xstream.addImplicitCollection(Atom10Feed.class, "entries", Atom10Entry.class);
		
		// xmlns is written as an attribute of the root, declaring the namespace held in the field
		// default.
		xstream.useAttributeFor(Atom10Feed.class, "xmlns");

		xstream.alias("entry", Atom10Entry.class);
		xstream.addImplicitCollection(Atom10Entry.class, "links");
		
		xstream.alias("link", Atom10Link.class);
		xstream.useAttributeFor(Atom10Link.class, "rel");
		xstream.useAttributeFor(Atom10Link.class, "href");
		xstream.useAttributeFor(Atom10Link.class, "type");
		
		// content gets a type attribute when type is set; a null type is left out of the output.
		xstream.alias("content", Atom10Content.class);
		xstream.useAttributeFor(Atom10Content.class, "type");
		
		// Atom10Image has no alias, so its element is named after the img field, with src as an
		// attribute: img src="...".
		xstream.useAttributeFor(Atom10Image.class, "src");
	}
	
	static public String
	toXML( Atom10Feed atom10Feed )
	{				
		return xstream.toXML( atom10Feed );
	}
	
	static public Atom10Feed 
	fromXML( String xmlString )
	{
		// The cast fails unless the root element maps to Atom10Feed.
		return (Atom10Feed) xstream.fromXML(xmlString);		
	}
	
	static public void
	main( String[] argv )
	{
		try 
		{
			String xmlString = new String( 
				FileUtil.readFromFileNew( "c:/data/feeds/featuredcontent/featuredcontent.atom" ) );
				
			Atom10Feed feed = fromXML( xmlString );
			String xml = toXML( feed );
					
			System.out.println(  xml );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}		
	
	/**
	 * Default value, so every feed built in code carries the Atom namespace; a parsed xmlns
	 * attribute replaces it.
	 */
	public String xmlns = "http://www.w3.org/2005/Atom";
	public String title;
	public String subtitle;
	public String updated;
	public String logo;
	public String id;
	public ArrayList<Atom10Link> links = new ArrayList<Atom10Link>();
	
	public ArrayList<Atom10Entry> entries = new ArrayList<Atom10Entry>();
}
