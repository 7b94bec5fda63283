/*
 * Converts a feed response into Atom 1.0 XML. The response is serialized to XML and parsed into
 * the generic Feed model, copied field by field into a new Atom10Feed, and serialized again. It
 * implements IResultTransformer directly rather than extending BaseTransformer, so no request
 * filters are read and no filter error response can arise. Any response that is not a FeedResponse
 * is passed through unchanged.
 */
package com.evrinex.seek.api.impl.v1.transformers;

import com.evrinex.framework.rss.xml.Entry;
import com.evrinex.framework.rss.xml.Feed;
import com.evrinex.framework.rss.xml.Link;
import com.evrinex.framework.rss.xml.atom10.Atom10Entry;
import com.evrinex.framework.rss.xml.atom10.Atom10Feed;
import com.evrinex.framework.rss.xml.atom10.Atom10Link;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.IResultTransformer;
import com.evrinex.seek.api.core.response.FeedResponse;
import com.evrinex.seek.api.core.response.SeekResponse;

import javax.servlet.http.HttpServletRequest;

public class FeedAtom10Transformer implements IResultTransformer {

	public SeekResponse transform(SeekResponse object, HttpServletRequest request) {
		
		// Transform the object to custom feed format and send the custom atom 10 format.
		if (object instanceof FeedResponse) {						
			// Parsing the response's XML gives the generic Feed whose public fields the private
			// transform below reads.
			Feed feed = Feed.fromXML(object.toXML());
			Atom10Feed atom10Feed =  transform(feed);
			if (atom10Feed != null) {
				return new FeedResponse(Atom10Feed.toXML(atom10Feed));
			}
		}
		return object;		
	}
	
	/**
	 * Copies title, updated and links at feed level, then id, title, summary, updated and links
	 * for each entry; a null link or entry list is skipped, leaving the new feed's list as
	 * constructed.
	 */
	private Atom10Feed transform(Feed feed) {
		Atom10Feed atom10Feed = new Atom10Feed();
	
		atom10Feed.title = feed.title;
		atom10Feed.updated = feed.updated;		
		
		// Add the feed level links
		if (feed.links != null) {
			for (Link link : feed.links) {
				Atom10Link atom10Link = new Atom10Link();
				atom10Link.rel = link.rel;
				atom10Link.href = link.href;
				atom10Link.type = link.type;
				atom10Feed.links.add(atom10Link);
			}
		}
		
		// Add the entries and entry level links
		if (feed.entries != null) {
			for (Entry entry : feed.entries) {
				Atom10Entry atom10Entry = new Atom10Entry();
				atom10Entry.id = entry.id;
				atom10Entry.title = entry.title;
				atom10Entry.summary = entry.summary;
				atom10Entry.updated = entry.updated;
				
				// Add each link
				if (entry.links != null) {
					for (Link link : entry.links) {
						Atom10Link atom10Link = new Atom10Link();
						atom10Link.rel = link.rel;
						atom10Link.href = link.href;
						atom10Link.type = link.type;
						atom10Entry.links.add(atom10Link);
					}
				}	
				
				// Add the thumb link
				if (!StringUtil.isEmpty(entry.thumb)) {
					// add it to the link as alternate
					Atom10Link atom10Link = new Atom10Link();
					atom10Link.rel = "alternate";
					atom10Link.href = entry.thumb;
					atom10Link.type = "image/jpg";
					atom10Entry.links.add(atom10Link);
				}
				
				atom10Feed.entries.add(atom10Entry);
			}
		}
				
		return atom10Feed;
	}
}
