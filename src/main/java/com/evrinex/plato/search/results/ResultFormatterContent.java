package com.evrinex.plato.search.results;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.partatom.PartAtomReader;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.engine.result.SearchHits;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.util.EntryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * The formatter class that looks at a part atom and formats it into
 * search engine format.
 *
 */

public class ResultFormatterContent   {

	/** The application logger. */
	private static final Logger LOGGER = Logger.getLogger(ResultFormatterContent.class);

    /**
     * Reads the part atom entries from the xml files of a folder
     * and formats them to the search results which
     * is a specified object model
     * 
     * @param folder  The folder to read files from
     * @return The entries formatted to ContentResults object model
     * @throws IllegalArgumentException If the input parameters are not valid
     * @throws Exception If anything goes wrong during the formatting step
     */	
	public static ContentResults format(String folder) throws IllegalArgumentException, Exception {

		if(StringUtil.isEmpty(folder)) {
			throw new IllegalArgumentException("part atom folder missing.");
		}
		ArrayList<Entry> entries = new ArrayList<Entry>();
		ContentResults contentResults = new ContentResults();
		
		try {
			XMLEntryReader entryReader = new XMLEntryReader(folder);
			Entry entry = null;
			while((entry = entryReader.readEntry()) != null) {
				entries.add(entry);
			}
			
		} catch(Exception e) {
			throw new Exception("Exception thrown while reading input part atom stream", e);
		}
		
		if(entries != null && entries.size() > 0) {
			try {
				long timePreRead = System.currentTimeMillis();
				contentResults = getContentResults(entries);
				long timePostRead = System.currentTimeMillis();
				long elapsed = (timePostRead - timePreRead)/(60 * 1000);
				LOGGER.info("Reading folder of xml files took this many minutes:" + elapsed);
				return contentResults;
			}
			catch(Exception e) {
				contentResults = null;
				throw e;
			}
			finally {
				if(entries != null) {
					entries.clear(); //list not needed any longer.
					entries = null;
				}
			}
		}
		return contentResults;

	}

    /**
     * This is the "kit" method.  This is what the 
     * interface contract calls: receives the part atom as a 
     * byte array and formats it to the search results which
     * is a specified object model
     * 
     * @param partAtom the part atom as a byte array
     * @return The part atom formatted to ContentResults object model
     * @throws IllegalArgumentException If the input parameters are not valid
     * @throws Exception If anything goes wrong during the formatting step
     */	
	public static ContentResults format(byte[] partAtom) throws Exception {

		if(partAtom == null || partAtom.length <= 0) {
			throw new IllegalArgumentException("Invalid part atom stream");
		}
		
		ArrayList<Entry> entries = null;
		ContentResults contentResults = new ContentResults();
		try {
			//get entries here.
			entries = PartAtomReader.readPartAtom(partAtom);
		} catch(Exception e) {
			throw new Exception("Exception thrown while reading input part atom stream", e);
		}
		if(entries != null && entries.size() > 0) {
			try {
				contentResults = getContentResults(entries);
				return contentResults;
			}
			catch(Exception e) {
				contentResults = null;
				throw e;
			}
			finally {
				if(entries != null) {
					entries.clear(); //list not needed any longer.
					entries = null;
				}
			}
		}
		return contentResults;

	}	
	
	/**
	 * Loop through all entries to be formatted and call format function to format to text content
	 * 
	 * @param entries ArrayList with list of part atom entries
	 * @return ContentResults object with list of result objects
	 * @throws Exception If error occurs
	 */
	private static ContentResults getContentResults(ArrayList<Entry> entries) throws Exception {

		ContentResults contentResults = new ContentResults();
		ArrayList<SearchHits> searchHitsList = new ArrayList<SearchHits>();
		try {
			StringBuffer unformattedEntries = null;
			long timePreFormat = System.currentTimeMillis();
			unformattedEntries = new StringBuffer();
			for(Entry entry : entries) {
				if(entry == null) {
					throw new Exception("A null entry found in part atom. Part atom stream could be corrupted");
				}
				try {
					SearchHits currentHit = new SearchHits();
					currentHit.id = entry.getId();
					currentHit.manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
					Iterator<Link> thumbsItr = null;
					Collection<Link> thumbnailCollection = entry.getThumbnailLinks();
					if(thumbnailCollection != null && thumbnailCollection.size() > 0) {
						thumbsItr = thumbnailCollection.iterator();
						if(thumbsItr.hasNext()) {
							Link thumbnailLink = null;
							thumbnailLink = thumbsItr.next();
							if(thumbnailLink != null) {
								currentHit.thumbLink = thumbnailLink.getHref();
							}
							else {
								currentHit.thumbLink = null;
							}
						}
					}			
					currentHit.title = entry.getTitle();
					Collection<PrimitiveAttribute> attributes = entry.getItem().getPrimitiveAttributes();
					String adaCompliant = "";
					String leedCredits = "";
					String featuredContent = "";
					if (null != attributes) {
						int freqAttrs = 0;
						int TARGET = 2;
						// stop as soon as both wanted attributes are found
						for (PrimitiveAttribute attribute : attributes) {
							if (attribute.getName().equals("ADA_Compliant")) {
								adaCompliant = attribute.getStringValue();
								freqAttrs += 1;
							}
							else if (attribute.getName().equals("LEED_Credits")) {
								leedCredits = attribute.getStringValue();
								freqAttrs += 1;
							}
							if(freqAttrs == TARGET) {
								break;
							}
						}
					}
					currentHit.adaCompliant = adaCompliant;
					currentHit.downloads = null;
					currentHit.featuredContent = featuredContent;
					currentHit.leedCredits = leedCredits;
					searchHitsList.add(currentHit);
					LOGGER.info(String.format("Formatted entry %s", entry.getId()));
				}
				catch(Exception e) {
					unformattedEntries.append(String.format("Entry = %s  Exception: %s", entry.getId(), e.getMessage()));
					LOGGER.error(String.format("Could not format entry %s", entry.getId()), e);
				}
			}//end of for-loop
			contentResults.setResultCount(searchHitsList.size());
			contentResults.SearchHits = searchHitsList.toArray(new SearchHits[searchHitsList.size()]);
			long timePostFormat = System.currentTimeMillis();
			long elapsed = (timePostFormat - timePreFormat)/(60 * 1000);
			LOGGER.info("Formatting xml took this many minutes:" + elapsed);
			return contentResults;
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			try {
				contentResults = null;
				searchHitsList = null;
			}
			catch(Exception e) {
				//ignore
			}
		}
	}

}
