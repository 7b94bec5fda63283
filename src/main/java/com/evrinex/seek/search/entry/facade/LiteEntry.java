/*
 * Rebuilds a lightweight Entry from the stored fields of a Lucene document. It reads the title,
 * the id, a Source (provider, feed id, catalog), thumbnail and other links, entry properties, and
 * a Part holding the manufacturer. Each field is parsed from a delimited string. A malformed piece
 * is logged and skipped, so one bad field does not stop the rest of the entry from being built.
 */
package com.evrinex.seek.search.entry.facade;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.EntryHeaders;
import com.evrinex.seek.common.entry.EntryProperties;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.Product;
import com.evrinex.seek.common.entry.Source;
import com.evrinex.seek.indexer.IndexerConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

/**
 * This class is responsible for reconstructing light weight Entry objects from
 * lucene documents.
 */

public class LiteEntry {
	/**
	 * Names of stored fields read with Document.get. A field absent from the document yields null,
	 * which the setters receive as is.
	 */
	public static String FIELD_TITLE = "title";
	public static String FIELD_ENTRYID = "id";
	public static String FIELD_THUMB = "thumb"; 
	public static String FIELD_THUMB_EXTRACTED = "thumbextracted";
	public static String FIELD_FEEDID = "feedid";
	public static String FIELD_PROVIDEDBY = "providedby"; 
	public static String FIELD_CATALOG = "catalog";
	public static String FIELD_MANUFACTUER = "manufacturer";
	public static String FIELD_PROPERTIES = "entryproperties";
	public static String FIELD_LINKSINFO = "linksinfo";
	private static final Logger LOGGER = Logger.getLogger(LiteEntry.class);
	
	public static Entry getLiteEntry(Document doc) {
		final Entry e = new Entry();
		
		e.setTitle(doc.get(FIELD_TITLE));
		
		final String id = doc.get(FIELD_ENTRYID);
		e.setId(id);
		
		final Source source = new Source();
		source.setProvidedBy(doc.get(FIELD_PROVIDEDBY));
		source.setId(doc.get(FIELD_FEEDID));
		
		final String catalogField = doc.get(FIELD_CATALOG); // Should be in the form <type>~<title>
		
		if (!StringUtil.isEmpty(catalogField)) {
			// Only a value that splits into exactly two parts is used. String.split drops trailing
			// empty strings, so "type~" gives one part and is ignored. An unknown type makes
			// valueOf throw IllegalArgumentException, and then neither the catalog nor the title
			// is set.
			final String[] typeAndValue = catalogField.split("~");
			if (typeAndValue != null && typeAndValue.length == 2) {
				try {
					source.setCatalog(EntryHeaders.Catalogs.valueOf(typeAndValue[0]));
					source.setTitle(typeAndValue[1]);
				} catch (IllegalArgumentException ignore) {
					LOGGER.warn("Value stored in index for catalogs is invalid. Value = " + typeAndValue[0]);
				}
			}
		}
		
		e.setSource(source);
		
		// Thumbnail links are added before the links parsed from linksinfo.
		final List<Link> links = extractLinks(doc.get(FIELD_THUMB), doc.get(FIELD_THUMB_EXTRACTED));
		if (links != null) {
			for (Link thumbLink: links) {
				e.addLink(thumbLink);
			}
		}
		
		// link data
		final String linksinfo = doc.get(FIELD_LINKSINFO);
		
		if(!StringUtil.isEmpty(linksinfo)) {
			// Links are separated by '|', and each link's fields are separated by '^' in the order
			// title, type, rel, href. A link with fewer than four fields, such as "t^type^rel^"
			// (whose trailing empty field split drops), throws an IndexOutOfBoundsException and is
			// skipped.
			final String[] linksArray = linksinfo.split("\\|");
			
			for (int i =0 ; i < linksArray.length; i++) {
				try {
					final String[] fields = linksArray[i].split("\\^");
				
					final Link l = new Link();
					l.setTitle(fields[0]);
					l.setType(fields[1]);
					l.setRel(fields[2]);
					l.setHref(fields[3]);
				
					// Thumbnail links come only from the thumb field, so a THUMB relationship here
					// is skipped to avoid adding it twice.
					if(Link.Relationship.THUMB != l.getRelationship()){
						e.addLink(l);
					}
				} catch (IndexOutOfBoundsException ex) {
					LOGGER.info("links content was missing for link. Link not added to lite entry: " + linksArray[i]);
				} catch (PatternSyntaxException pex) {
					LOGGER.info("regex error when splitting. Link not added to lite entry: " + linksArray[i]);
				}
			}
		}
		
		//EntryProperties data.
		try {
			final String propsFromIndex = doc.get(FIELD_PROPERTIES);
			if (!StringUtil.isEmpty(propsFromIndex)) {
				final EntryProperties ep = new EntryProperties(); 
				final HashMap<String,String> propertiesHashMap = new HashMap<String,String>(); 
				String sFixed;
				
				try {
					// Strips the first and last characters as braces. For a value like "{a=1,
					// b=2}", this yields the keys "a" and " b", because the space after each comma
					// stays. Pairs that do not split into exactly two parts on '=' are dropped. A
					// one-character value makes substring throw, and an empty map is still set.
					sFixed = propsFromIndex.substring(1, propsFromIndex.length() - 1);
					final String[] properties = sFixed.split(",");
					for(String p: properties) {
						final String[] keyValue = p.split("\\=");
						if (keyValue != null && keyValue.length == 2) {
							propertiesHashMap.put(keyValue[0], keyValue[1]);
						}
					}
				} catch (IndexOutOfBoundsException ex) {
					LOGGER.error("Exception caught substringing entryproperties (to remove {} fom HashMap tostringed", ex);
				}
				ep.setProperties(propertiesHashMap);
				e.setEntryProperties(ep);
			}
			
		} catch (Exception ex) {
			LOGGER.warn("failed to initialize entryproperties in LiteEntry. IsApproved flag will not be available." + ex.getMessage());
		}
		
		// item
		final Product i = new Part();
		i.setManufacturer(doc.get(FIELD_MANUFACTUER));
		e.setItem(i);
				
		return e;
	}
	
	/**
	 * The separator is escaped with a backslash so split treats it as a literal character. The
	 * i-th extracted thumbnail file goes with the i-th href. Extra files are ignored, and links
	 * without a matching file are left unset. Returns null when there are no thumbnails.
	 */
	private static List<Link> extractLinks(String thumbs, String extractedThumbs) {
		if (!StringUtil.isEmpty(thumbs)) {
			final String[] thumbsArray = thumbs.split("\\" + IndexerConstants.FIELD_SEPARATOR);
			String[] extractedThumbsArray = null;
			
			if (!StringUtil.isEmpty(extractedThumbs)) {
				extractedThumbsArray = extractedThumbs.split("\\" + IndexerConstants.FIELD_SEPARATOR);
			}
			
			final List<Link> list = new ArrayList<Link>();
				
			for (int i = 0; i < thumbsArray.length; i++) {
				final Link link = new Link();
				link.setRelationship(Link.Relationship.THUMB);
				link.setHref(thumbsArray[i]);
				if ((extractedThumbsArray != null) && (extractedThumbsArray.length > i)) {
					link.setThumbnailFile(extractedThumbsArray[i]);
				}
				list.add(link);
			}
			
			return list;
		}
		
		return null;
	}
}
