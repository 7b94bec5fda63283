/*
 * Converts a parsed Feed into an Atom10Feed that Atom10Feed.toXML can write, copying the feed's
 * title, updated time and links and building one Atom10Entry per source Entry. Each output entry
 * gets a combined title, the entry's updated time, its links, and content made from the thumbnail
 * and manufacturer. The main method chains the steps: read a file, parse it with Feed.fromXML,
 * transform it, then print the Atom XML.
 */
package com.evrinex.framework.rss.transformer;

import com.evrinex.framework.rss.xml.Entry;
import com.evrinex.framework.rss.xml.Feed;
import com.evrinex.framework.rss.xml.Link;
import com.evrinex.framework.rss.xml.atom10.Atom10Content;
import com.evrinex.framework.rss.xml.atom10.Atom10Entry;
import com.evrinex.framework.rss.xml.atom10.Atom10Feed;
import com.evrinex.framework.rss.xml.atom10.Atom10Link;
import com.evrinex.framework.util.FileUtil;

public class FeedToAtom10
{
	/**
	 * Joins the parts of each entry title: title "X", updated "Y" and manufacturer "Z" give "X | Y
	 * | Z"; a null part is concatenated as the text "null".
	 */
	static String  SEPARARATOR = " | ";
	
	public static Atom10Feed
	transform( Feed feed )
	{
		Atom10Feed atom10Feed = new Atom10Feed(); 
		
		atom10Feed.title = feed.title;
		atom10Feed.updated = feed.updated;
		
		// A null link or entry list is skipped, so the output keeps its own empty list.
		if( feed.links != null )
		{
			for( Link link: feed.links )
			{
				Atom10Link atom10Link = new Atom10Link();				
				atom10Link.rel = link.rel;
				atom10Link.href = link.href;
				
				atom10Feed.links.add( atom10Link );
			}
		}
		
		if( feed.entries != null )
		for( Entry entry : feed.entries ) 
		{
			// One output entry is built per source entry, in source order.
			Atom10Entry atom10Entry = new Atom10Entry();
			
			//Title, date and manufacturer are combined into the title
			atom10Entry.title = entry.title + SEPARARATOR + entry.updated + SEPARARATOR + entry.manufacturer;
			atom10Entry.updated = entry.updated;
			 
			// A null thumb leaves the content without an image, while the manufacturer always
			// becomes the div text.
			atom10Entry.content =  new Atom10Content( entry.thumb, entry.manufacturer );
			
			if( entry.links != null )
			{
				for( Link link : entry.links )
				{
					Atom10Link atom10Link = new Atom10Link();				
					atom10Link.rel = link.rel;
					atom10Link.href = link.href;
					
					atom10Entry.links.add( atom10Link );
				}
			}
			
			atom10Feed.entries.add( atom10Entry );
		}
		
		return atom10Feed;
	}

	static public void
	main( String[] argv )
	{
		try 
		{
			String atomFeedString = new String( 
				FileUtil.readFromFileNew( "c:/feeds/featuredcontent/featuredcontent.xml" ) );
	
			Feed feed = Feed.fromXML( atomFeedString );
			
			Atom10Feed atomFeed = transform( feed );
					
			System.out.println(  Atom10Feed.toXML( atomFeed ) );
			
		}
		catch( Exception e )
		{			
			// Any failure in reading, parsing or writing is only printed; nothing is output.
			e.printStackTrace();
		}
	}
}
