/*
 * Turns one Entry into a Details result. Title, manufacturer, part number, type, summary and feed
 * identity are copied directly. Parts come from the XML of AttributeFormatter's output and links
 * from LinkFormatter's output, both parsed by SearchHits helpers. main builds a sample entry to
 * exercise this path.
 */
package com.evrinex.plato.search.results;

import com.evrinex.framework.Initializer;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.result.Details;
import com.evrinex.search.engine.result.ISearchResult;
import com.evrinex.search.engine.result.SearchHits;
import com.evrinex.search.indexer.AttributeFormatter;
import com.evrinex.search.indexer.LinkFormatter;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Feed;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.util.EntryUtil;

import org.apache.log4j.Logger;

public class PublishedDetailsResultFormatter {
	private static final Logger logger =
           Logger.getLogger(PublishedDetailsResultFormatter.class);

	public static ISearchResult format(Entry entry) {
		Details details = new Details();
		try {
			// Title and summary get an empty default when null, and manufacturer, part number and
			// type pass an empty default to EntryUtil.
			details.title =
				 entry.getTitle() == null ? "" : entry.getTitle();
			details.manufacturer = EntryUtil.getManufacturer(entry.getItem(), "");
			details.partNO = EntryUtil.getManufPartNo(entry.getItem(), "");
			details.id = entry.getId();
			details.type = EntryUtil.getType(entry.getItem(), "");
	        details.content =
	             entry.getSummary() == null ? "" : entry.getSummary();
	        Feed feed = entry.getFeed();
	        // Without a feed, feedId and feedTitle keep whatever values Details starts with.
	        if (feed != null) {
	        	details.feedId = feed.getId();
	        	details.feedTitle = feed.getTitle();
	        }
			// The attributes are marshalled to XML text first, because extractParts reads the
			// parts out of that string.
			String formatted =
					 XMLIndexMarshaller.getInstance()
				                .toXML(AttributeFormatter.format(entry));
			details.parts = SearchHits.extractParts(formatted);
			details.links = SearchHits.extractLinks(LinkFormatter.format(entry));
			return details;
		} catch (Exception e) {
			// Any failure is logged and null is returned, so callers must check for null, as main
			// does.
			logger.error("fail to format details results", e);
		}
		return null;
	}
	
	/**
	 * Sample run: builds a feed, an entry with one link, a Part item carrying one primitive
	 * attribute, and one category, then prints each extracted part.
	 */
	public static final void main(final String[] args) throws Exception {
        Initializer.init();
        Feed feed = new Feed();
        feed.setId("agg:test");
        feed.setTitle("myfeed");
        Entry entry = new Entry();
        entry.setFeed(feed);
        entry.setFeedId(feed.getId());
        entry.setSummary("summary");
        entry.setTitle("title");
        Link link = new Link();
        link.setHref("http://www.vendor.example");
        entry.addLink(link);
        PrimitiveAttribute attribute = new PrimitiveAttribute();
        attribute.setName("attribute-name");
        attribute.setStringValue("attribute-value");
        Category category = new Category();
        category.setId("adsk.140");
        category.setLabel("Contactors");
        category.setScheme("adsk");
        category.setTerm("Contactors");
        Item item = new Part();
        item.addPrimitiveAttribute(attribute);
        entry.addCategory("Contactors", category);
        entry.setItem(item);
        Details details = (Details) PublishedDetailsResultFormatter.format(entry);
        // Stops quietly if formatting failed, since details.parts would otherwise be read from a
        // null result.
        if (details == null) {
        	return;
        }
        for (com.evrinex.search.common.index.Part part : details.parts) {
        	System.out.println(part);
        }
	}
}
