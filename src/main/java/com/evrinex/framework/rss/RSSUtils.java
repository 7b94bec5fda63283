/*
 * Loads a fixed set of feed files through the configured downloader, keeps them in memory and
 * serves them as text, as Atom objects, or as entries looked up by id. Each getter asks
 * isRefreshRequired first and, when the cache is empty or older than refreshInterval, calls
 * downlaodFeedData, which re-reads every feed named in FeedName into the shared static maps. The
 * paths in feeds are picked by FeedName.getIndex, so the two must stay in step.
 */
package com.evrinex.framework.rss;

import com.evrinex.framework.Constants;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.rss.transformer.FeedToAtom10;
import com.evrinex.framework.rss.xml.Entry;
import com.evrinex.framework.rss.xml.Feed;
import com.evrinex.framework.rss.xml.atom10.Atom10Entry;
import com.evrinex.framework.rss.xml.atom10.Atom10Feed;
import com.evrinex.framework.util.PropertiesManager;

import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utility to download Feeds periodically and cache the content in memory
 *
 */
public class RSSUtils {
	private static Logger LOGGER = Logger.getLogger(RSSUtils.class);
	/**
	 * Keyed by feed path: ".xml" keys hold the raw XML URL-encoded, ".atom" keys hold the
	 * converted Atom XML as is.
	 */
	private static Map<String, String> feedFiles = Collections.synchronizedMap(new HashMap<String, String>());
	private static Map<String, Atom10Feed> feedAtoms = Collections.synchronizedMap(new HashMap<String, Atom10Feed>());
	/**
	 * Per-feed tables from normalised entry id to entry, filled only for FeedName values whose
	 * useMap is true.
	 */
	private static Map<FeedName, Map<String, com.evrinex.framework.rss.xml.Entry>> mappedEntries 
	                   = Collections.synchronizedMap(new HashMap<FeedName, Map<String, com.evrinex.framework.rss.xml.Entry>>());

	/**
	 * Time of the last successful feed read; 0 means nothing has loaded yet, which forces a
	 * download.
	 */
	static long lastModified = 0L;
	/**
	 * Milliseconds between refreshes; the default 30*60*1000 is 1,800,000, half an hour.
	 */
	static int refreshInterval = PropertiesManager.getProperties()
			.getIntProperty("com.evrinex.rss.cache.refresh.interval", 30*60*1000);

	public static String convertFeedToAtom10(String feed) {
		return Atom10Feed.toXML(FeedToAtom10.transform(Feed.fromXML(feed)));
	}

	public static Atom10Feed convertFeedToAtom10Object(String feed) {
		return FeedToAtom10.transform(Feed.fromXML(feed));
	}

	
	/**
	 * Each constant's index selects its path in feeds; useMap says whether its entries are also
	 * indexed by id for getEntry.
	 */
	public static enum FeedName {
		FEATUREDCONTENT(0,false), 
		NEWCONTENT(1,false), 
		BANNER(2, false), 
		QUICKLINKS(3,false), 
		MANUFACTURERS(4,true),  //using hashMap for manufacturer feeds
		ATTRIBUTE_GROUPING(5,true); 

		private final int index;
		private final boolean useMap;
		FeedName(int index, boolean useMap) {
			this.index = index;
			this.useMap = useMap;
		}

		public int getIndex() {
			return index;
		}

		public boolean isUseMap() {
			return useMap;
		}
		
		
	};


	public static String feeds[] = { "featuredcontent/featuredcontent.xml", "newcontent/newcontent.xml",
			"banners/banners.xml", "quicklinks/quicklinks.xml", 
			"manufacturers/manufacturers.xml", "attrgrouping/attrgrouping.xml" };

	/**
	 * A failure on one feed is logged and the remaining feeds still load. lastModified moves on
	 * after each success, so if every feed fails the next call tries again.
	 */
	public static synchronized void downlaodFeedData(boolean convertToAtom) {
		if (isRefreshRequired()) {
			
			for(FeedName feedName : FeedName.values()) {
				//absolute path to the feed file.
				String feedFolder = PropertiesManager.getProperties()
						.getProperty("com.evrinex.site.feeds.dir", "/feeds/");
				String filePath = feeds[feedName.getIndex()];
				String absoluteFilePath = feedFolder + filePath;
				
				try {
					IFileDownloader downloader = FileFactory.getDownloaderInstance();
					String feed = new String(downloader.download(absoluteFilePath), Constants.DEFAULT_ENCODING);
					// Because the raw feed is stored URL-encoded, getRawFeedData returns the
					// encoded form rather than plain XML.
					feedFiles.put(filePath, URLEncoder.encode(feed, Constants.DEFAULT_ENCODING));
					
					//use as a map
					if(feedName.isUseMap()) {
						Map<String, com.evrinex.framework.rss.xml.Entry> tempMapEntries = new HashMap<String, com.evrinex.framework.rss.xml.Entry>();
						Feed tempFeed = Feed.fromXML(feed);
						if( tempFeed != null && tempFeed.entries != null ) {
							for(com.evrinex.framework.rss.xml.Entry entry : tempFeed.entries) {
								if( entry.id != null ) {
									// Ids are stored lowercased and trimmed. getEntry normalizes the
									// id the same way before looking it up.
									tempMapEntries.put(entry.id.toLowerCase().trim(), entry);
								}
							}
							// The table is replaced whole, so readers never see a half-filled map;
							// when the parsed feed or its entry list is null the earlier table
							// stays.
							mappedEntries.put(feedName, tempMapEntries);
						}
					}
	
					if(convertToAtom) {
						Atom10Feed atom10FeedObject = convertFeedToAtom10Object(feed);
						String atom10Feed = Atom10Feed.toXML(atom10FeedObject);
						// "newcontent/newcontent.xml" becomes "newcontent/newcontent.atom".
						String fileName = filePath.substring(0,
								filePath.lastIndexOf("."))
								+ ".atom";
						feedFiles.put(fileName, atom10Feed);
						feedAtoms.put(fileName, atom10FeedObject);
					}
					lastModified = System.currentTimeMillis();
				} catch (Exception e) {
					LOGGER.info("Failed to download the Feed data", e);
				}
				
			}
		}
		

	}

	/**
	 * True when nothing has loaded yet or the interval has passed; with the default interval and
	 * lastModified at 1,000,000, any time after 2,800,000 needs a refresh.
	 */
	static boolean isRefreshRequired() {
		boolean refreshRequired = false;
		if (lastModified == 0L
				|| (System.currentTimeMillis() > (lastModified + refreshInterval))) {

			synchronized (RSSUtils.class) {
				if (lastModified == 0
						|| System.currentTimeMillis() > (lastModified + refreshInterval)) {
					refreshRequired = true;
				}
			}
		}
		return refreshRequired;
	}

	public static String getRawFeedData(String filePath) {
		if (isRefreshRequired()) {
			downlaodFeedData(true);
		}
		return feedFiles.get(filePath);
	}
	
	public static com.evrinex.framework.rss.xml.Entry getEntry(FeedName feedName, String id) {
		if (isRefreshRequired()) {
			downlaodFeedData(true);
		}
		
		if(feedName != null && feedName.isUseMap()) {
			Map<String, com.evrinex.framework.rss.xml.Entry> tempMap = mappedEntries.get(feedName);
			if(tempMap != null) {
				// With a stored id of "abc", a lookup of " ABC " matches; a null id gives null.
				return id == null ? null : tempMap.get(id.toLowerCase().trim());
			}
		}
		
		return null;
	}
	

	public static Atom10Feed getAtom10FeedObject(String filePath)
			throws FileNotFoundException, PersistenceException {
		Atom10Feed atomFeed = feedAtoms.get(filePath);
		// downlaodFeedData rechecks isRefreshRequired, so for a path missing from a still-fresh
		// cache nothing is read and null is returned.
		if (atomFeed == null) {
			downlaodFeedData(true);
		} else if (isRefreshRequired()) {
			downlaodFeedData(true);
		}
		atomFeed = feedAtoms.get(filePath);
		return atomFeed;
	}

	public static List<Atom10Entry> getAtom10FeedEntries(String filePath,
			int startIndex, int nEntries) throws FileNotFoundException,
			PersistenceException {
		Atom10Feed atomFeed = getAtom10FeedObject(filePath);
		List<Atom10Entry> subList = null;
		if (atomFeed != null && atomFeed.entries != null && !atomFeed.entries.isEmpty()) {
			// A start equal to the size passes this check and yields an empty list.
			if (startIndex < 0 || startIndex > atomFeed.entries.size()
					|| nEntries <= 0)
				return null;

			int lastIndex = startIndex + nEntries;
			// With 10 entries, start 8 and count 5, the end is clipped from 13 to 10, giving
			// entries 8 and 9.
			if ((startIndex + nEntries) > atomFeed.entries.size()) {
				lastIndex = atomFeed.entries.size();
			}
			subList = new ArrayList<Atom10Entry>();
			for (int i = startIndex; i < lastIndex; i++) {
				subList.add(atomFeed.entries.get(i));
			}
			return subList;
		}

		return null;
	}

	public static String getAtom10FeedData(String filePath)
			throws FileNotFoundException, PersistenceException {
		// Expects an ".atom" key such as "newcontent/newcontent.atom"; an ".xml" key returns the
		// URL-encoded raw feed instead.
		String atomXML = feedFiles.get(filePath);
		if (atomXML == null) {
			downlaodFeedData(true);
		} else if (isRefreshRequired()) {
			downlaodFeedData(true);
		}
		atomXML = feedFiles.get(filePath);
		return atomXML;
	}

	public static int getAtom10FeedCount(String filePath)
			throws FileNotFoundException, PersistenceException {
		Atom10Feed feedObject = getAtom10FeedObject(filePath);
		if (feedObject != null && feedObject.entries != null) {
			return feedObject.entries.size();
		}
		return 0;
	}

	public static void main(String[] argv) {
		try {
			System.out.println(getRawFeedData("newcontent/newcontent.xml"));
			System.out.println(getAtom10FeedData("newcontent/newcontent.atom"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
