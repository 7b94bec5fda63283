/*
 * Converts part-atom entries into PublishedContentResults. The three format overloads accept a
 * folder of XML entry files, a single Entry, or raw part-atom bytes. The folder and byte forms
 * read a list of entries and pass it to getContentResults, which calls getContentHit for each
 * entry and skips entries that fail. getContentHit maps one entry to a hit: status date,
 * manufacturer, provider, first category, the ADA_Compliant and LEED_Credits attributes,
 * thumbnail, and a download summary by extension. Apart from the logger and the fixed list of
 * ignored link relations, all state is local to each call.
 */
package com.evrinex.plato.search.results;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.partatom.PartAtomReader;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class PublishedContentResultFormatter {
    private static final Logger LOGGER = Logger
            .getLogger(PublishedContentResultFormatter.class);

    /**
     * These link relations are excluded from the download count. They are matched after the rel is
     * upper-cased, so "thumb" is excluded as well. THUMBHOSTED is handled before this check is
     * reached.
     */
    private static String[] ignoreLinksString = { "WEB", "MANUFWEB",
            "THUMBHOSTED", "MANUFLOGOHOSTED", "THUMB", "MANUFLOGO" };
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static ArrayList ignoreLinksArray =
            new ArrayList(Arrays.asList(ignoreLinksString));
    
    public static PublishedContentResults format(final String folder)
            throws IllegalArgumentException, Exception {
        // Rejects an empty folder path before any reading starts.
        if (StringUtil.isEmpty(folder)) {
            throw new IllegalArgumentException("part atom folder missing.");
        }

        // Get entries from the folder
        ArrayList<Entry> entries = new ArrayList<Entry>();
        // Created up front so that the early returns below hand back an empty result rather than
        // null.
        PublishedContentResults contentResults = new PublishedContentResults();
        
        try {
           XMLEntryReader entryReader = new XMLEntryReader(folder);
           Entry entry = null;
           // readEntry returning null marks the end of the folder. Every entry is buffered before
           // formatting starts.
           while ((entry = entryReader.readEntry()) != null) {
               entries.add(entry);
           }
        } catch (FileNotFoundException fne) {
            // A missing folder is not treated as an error: the caller gets resultCount 0 and a
            // null hits array.
            return contentResults; // missing folder yields empty results
        } catch (Exception e) {
            throw new Exception(
                "Exception thrown while reading part atom elements from folder", e);
        }
        
        // Check if elements were found
        if (entries != null && entries.size() > 0) { 
            try {
                long timePreRead = System.currentTimeMillis();
                contentResults = getContentResults(entries);
                long timePostRead = System.currentTimeMillis();
                // Integer division gives whole minutes, so 150000 ms logs as 2 and anything under
                // 60000 ms logs as 0.
                long elapsed = (timePostRead - timePreRead) / (60 * 1000);
                LOGGER.info("Reading folder of xml files took this many minutes:" + elapsed);
                
                return contentResults;
            } catch (Exception e) {
                contentResults = null;
                throw e;
            } finally {
                // The buffered entries are cleared on both success and failure. The returned
                // results are unaffected because the hits are separate objects.
                if (entries != null) {
                    entries.clear();
                    entries = null;
                }
            }
        } else {
            return contentResults;
        }
    } 
    
    /**
     * Formats one entry that has already been parsed. Unlike the other overloads, it logs failures
     * at info level and returns a result instead of throwing; the one exception is a null entry.
     */
    public static PublishedContentResults format(final Entry entry) {
        if (entry == null) {
            throw new IllegalArgumentException("Invalid argument - entry set to null");
        }
        PublishedContentResults contentResults = new PublishedContentResults();
        // If getContentHit throws, the catch below leaves hits null and resultCount 0 instead of
        // propagating the error.
        try {
	    	// Build the single hit for this entry.
	        PublishedContentHits hit = getContentHit(entry);
	        
	        //get the entries content should be xhtml content containing the list of xml schema validation errors, if any 
	        if (entry.getContents() != null){
	    		// Every non-null XHTML content is examined, and each non-empty one overwrites
	    		// messages, so the last such content wins.
	    		Iterator<Content> validationErrorContentIterator = entry.getContents().iterator();
	    		while (validationErrorContentIterator.hasNext()){
	    			Content validationErrorContent = validationErrorContentIterator.next();
	    			if (validationErrorContent != null){
	    				if (validationErrorContent.getType() == Content.Type.XHTML){
	    					String xmlValidationMessages = validationErrorContent.getContent();
    						if (!StringUtil.isEmpty(xmlValidationMessages)){
    							//insert xhtml message string into hit value for messages
    							hit.messages = xmlValidationMessages;
    						}
	    				}
	    			}
	    		}
	    	}

	        // The array and the count are set together, so a returned result with resultCount 1
	        // always has exactly one hit.
	        contentResults.hits = new PublishedContentHits[1];
	        contentResults.hits[0] = hit;
	        contentResults.setResultCount(1);
        } catch (Exception e) {
        	 LOGGER.info("Error formatting entry id : " + entry.getId() + " from feed id: " + entry.getFeedId() + " message: " + e.getMessage());
        }
        return contentResults;
    }
    
    public static PublishedContentResults format(final byte[] partAtom)
            throws IllegalArgumentException, Exception {
        // Null or zero-length input is rejected. A non-empty stream with no entries yields
        // resultCount 0 and null hits.
        if (partAtom == null || partAtom.length <= 0) {
            throw new IllegalArgumentException("Invalid part atom stream");
        }

        PublishedContentResults contentResults = new PublishedContentResults();
        ArrayList<Entry> entries = null;
        try {
            // Read the part atom bytes
            try {
                // Reader failures are wrapped with context, and the outer catch then rethrows that
                // wrapper unchanged.
                entries = PartAtomReader.readPartAtom(partAtom);
            } catch (Exception e) {
                throw new Exception(
                    "Exception thrown while reading input part atom bytes", e);
            }
            
            // Check if elements were found
            if (entries == null || entries.size() <= 0) {
                return contentResults;
            }

            contentResults = getContentResults(entries);
            return contentResults;
        } catch (Exception e) {
            contentResults = null;
            throw e;
        } finally {
            // The entry list is cleared on every exit path, including the early return when there
            // are no entries.
            if (entries != null) {
                entries.clear();
                entries = null;
            }
        }
    }
    
    
    /**
     * Maps one entry onto a new hit. Fields such as id, title, manufacturer, thumbLink and
     * downloads come from SearchHits. Any exception inside is logged with the entry id and
     * rethrown, which lets getContentResults skip that entry.
     */
    private static PublishedContentHits getContentHit(Entry entry) throws Exception{
    	PublishedContentHits hit = new PublishedContentHits();
        StringBuffer unformattedEntries = new StringBuffer();
        
        // A null entry fails here, outside the inner try, so it is thrown without the extra
        // warning.
        if (entry == null) {
            throw new Exception(
                "A null entry found in part atom. Part atom stream could be corrupted");
        }
	   try {
		   // Extract values for PublishedContentHits from the Document and populate hits.
	        hit.id = entry.getId();
	        hit.title = entry.getTitle();
			String DATE_FORMAT_NOW = "yyyy-MM-dd";
			Calendar cal = Calendar.getInstance();
		    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
			// The published string is used as is. Only a null or empty value falls back to today's
			// date, formatted as yyyy-MM-dd in the default time zone.
			String publishDate = entry.getPublishedString();
			if (publishDate != null && !publishDate.equals("")){
				hit.status = publishDate;
			}
			else {
			    hit.status = sdf.format(cal.getTime());
			}
	        hit.manufacturer =
	             EntryUtil.getManufacturer(entry.getItem(), null);
	        hit.manufacturerProductNumber =
	             EntryUtil.getManufPartNo(entry.getItem(), null);
	        hit.manufacturerProductLine = "";
	        hit.providedBy = entry.getFeed().getProvidedBy();
	        hit.family = "";

	        // Null check for manufacturer and providedBy
	        if (StringUtil.isEmpty(hit.manufacturer)) {
	            // Manufacturer is forced to an empty string when missing, while
	            // manufacturerProductNumber is left exactly as EntryUtil returns it.
	            hit.manufacturer = "";
	        }
	
	        // A missing provider falls back to the feed title.
	        if (StringUtil.isEmpty(hit.providedBy)) {
	            hit.providedBy = entry.getFeed().getTitle();
	        }
	        
	        // Extract the categories info.
	        Collection<Category> cats = entry.getCategories().values();
	        
	        // In ContentResults xml, only populate the first cat tag.
	        if (cats != null) {
	            // Only the first category is copied. Which one comes first follows the iteration
	            // order of the map returned by getCategories.
	            Iterator catIterator = cats.iterator();
	            if (catIterator.hasNext()) {
	                Category cat = (Category) catIterator.next();
	                hit.categoryId = cat.getId();
	                hit.categoryLabel = cat.getLabel();
	                hit.categoryScheme = cat.getScheme();
	                hit.categoryTerm = cat.getTerm();
	            }
	        }
	
	        // Pick up the ADA_Compliant and LEED_Credits attributes.
	        Collection<NormalizedAttribute> normalAttributes = 
	        		entry.getItem().getNormalizedAttributes();
	        
	        // Primitive attributes are read only when the normalized collection is null; an empty
	        // normalized collection skips them. Within either loop, a later match for the same
	        // name overwrites an earlier one.
	        if (normalAttributes != null) {
	            Iterator<NormalizedAttribute> normalAttributesIter =
	            		normalAttributes.iterator();
	            NormalizedAttribute attribute = null;
	
	            while (normalAttributesIter.hasNext()) {
	                attribute = normalAttributesIter.next();
	                if (attribute.getName().equals("ADA_Compliant")) {
	                    hit.adaCompliant = attribute.getStringValue();
	                } else if (attribute.getName().equals("LEED_Credits")) {
	                    hit.leedCredits = attribute.getStringValue();
	                }
	            }
	        } else {
	            Collection<PrimitiveAttribute> primitiveAttributes =
	            		entry.getItem().getPrimitiveAttributes();
	            if (primitiveAttributes != null) {
	                Iterator<PrimitiveAttribute> primitiveAttributesIter = 
	                        primitiveAttributes.iterator();
	                PrimitiveAttribute attribute = null;
	
	                while (primitiveAttributesIter.hasNext()) {
	                    attribute = primitiveAttributesIter.next();
	                    if (attribute.getName().equals("ADA_Compliant")) {
	                        hit.adaCompliant = attribute.getStringValue();
	                    } else if (attribute.getName().equals("LEED_Credits")) {
	                        hit.leedCredits = attribute.getStringValue();
	                    }
	                }
	            }
	        }
            Iterator<Link> thumbsItr = null;
            Collection<Link> thumbnailCollection = entry.getThumbnailLinks();
            
            // Use the first thumbnail link, if any.
            if (thumbnailCollection != null && thumbnailCollection.size() > 0) {    
                // The first thumbnail link sets thumbLink, and a THUMBHOSTED link in the link loop
                // below overrides it.
                thumbsItr = thumbnailCollection.iterator();
                if (thumbsItr.hasNext()) {
                    Link thumbnailLink = null; 
                     thumbnailLink = thumbsItr.next();
                    if (thumbnailLink != null) {
                        hit.thumbLink = thumbnailLink.getHref();
                    } else {
                        hit.thumbLink = null;
                    }
                }
            }
            
            // Reset the downloads summary
	        hit.downloads = null;
	        int index = 0;
	        String ext;
	        TreeMap<String, Integer> exts = new TreeMap<String, Integer>();
	        int total = 0;
	        
	        // Extracting Links
	        Collection<Link> links = entry.getLinks();
	        
	        // Links with an empty rel are neither counted nor used as thumbnails.
	        if (links != null) {
	            for (Link link : links) {
	            	String linkRel = link.getRel();
	            	if (!StringUtil.isEmpty(linkRel)) {
	            		// The hosted prefix is the links.hosted.value property followed by
	            		// hosted.data.dir. It replaces the {hosted} placeholder in THUMBHOSTED
	            		// hrefs.
	            		String hostedStart =
	            				PropertiesManager.getProperties().getProperty("links.hosted.value") + PropertiesManager.getProperties().getProperty("hosted.data.dir");
	                    // The rel comparison is case-insensitive through toUpperCase, and a later
	                    // THUMBHOSTED link replaces an earlier one.
	                    if (linkRel.toUpperCase().equals("THUMBHOSTED")) {
	                        String linkStr = link.getHref();
	                        String thumbLink = linkStr.replace("{hosted}", hostedStart);
                            hit.thumbLink = thumbLink;
	                    } else {
	                        if (!ignoreLinksArray.contains(linkRel.toUpperCase())) {
	                            String linkStr = link.getHref();
	                            try {
                                        // Only interested in the last three.
                                        if (!StringUtil.isEmpty(linkStr)) {
                                            // The extension is the last three characters,
                                            // upper-cased: "docs/spec.pdf" becomes "PDF", and
                                            // "a.jpeg" becomes "PEG".
                                            ext =
                                                linkStr.substring(
                                                    linkStr.length() - 3)
                                                    .toUpperCase();
                                            // Each counted link increments both its extension's
                                            // count and the overall total, so total equals the sum
                                            // of the map's values.
                                            if (exts.get(ext) != null) {
                                                exts.put(ext, new Integer(
                                                    exts.get(ext)
                                                        .intValue() + 1));
                                                total++;
                                            } else {
                                                exts.put(ext, new Integer(1));
                                                total++;
                                            }
                                        }
                                } catch (IndexOutOfBoundsException nex) {
                                          // Links shorter than three characters are skipped
	                        	LOGGER.warn("index out of bounds exception while substringing extension from weblink");
	                        }
	                        }
	                    }
	            	}
	            }
	        }
	        StringBuffer sb = new StringBuffer();
	
	        // Summarize the download counts per extension
	        if (exts.size() > 0) {
	            // TreeMap keys come out sorted, so two PDF links and one DWG link give "3 Total: 1
	            // DWG; 2 PDF; ", including a trailing separator.
	            sb.append(total);
	            sb.append(" Total: ");
	            for (String key2 : exts.keySet()) {
	                sb.append(exts.get(key2));
	                sb.append(" ");
	                sb.append(key2.toUpperCase());
	                sb.append("; ");
	            }
	        } else {
	            // No links ...
	            sb.append("No Downloads Available");
	        }
	        hit.downloads = sb.toString();

	   } catch (Exception e) {
	        // Failures are logged with the entry id and rethrown, so the caller decides whether to
	        // skip the entry.
	        unformattedEntries.append(String.format(
	            "Entry = %s  Exception: %s", entry.getId(), e.getMessage()));
	        LOGGER.warn(unformattedEntries.toString(), e);
	        throw e;
	   }
        return hit;
    }

    /**
     * Formats each entry independently. An entry whose hit fails is recorded in a local buffer and
     * left out, so one bad entry does not fail the whole batch.
     */
    private static PublishedContentResults getContentResults(
        ArrayList<Entry> entries) throws Exception {

        PublishedContentResults contentResults = new PublishedContentResults();
        ArrayList<PublishedContentHits> searchHitsList =
                new ArrayList<PublishedContentHits>();
        PublishedContentHits hit = null;

        try {
            long timePreFormat = System.currentTimeMillis();
            StringBuffer unformattedEntries = new StringBuffer();
            // Format results appropriately to return to the client
            for (Entry entry : entries) {
                try {
                    hit = getContentHit(entry);
                    searchHitsList.add(hit);
                } catch (Exception e) {
                    // For five entries with one failure, resultCount is 4 and hits holds four
                    // elements, in input order.
                    unformattedEntries.append(String.format(
                        "Entry = %s  Exception: %s", entry == null ? null : entry.getId(),
                        e.getMessage()));
                }
            
            }
            // Organize and return the results back to the client
            contentResults.setResultCount(searchHitsList.size());
            contentResults.hits =
                searchHitsList.toArray(new PublishedContentHits[searchHitsList
                    .size()]);
            long timePostFormat = System.currentTimeMillis();
            long elapsed = (timePostFormat - timePreFormat) / (60 * 1000);

            return contentResults;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // Nulling the locals in finally does not affect the caller, because the returned
                // reference was already evaluated.
                contentResults = null;
                searchHitsList = null;
            } catch (Exception e) {
                // Ignore
            }
        }

    }

}
