package com.evrinex.seek.common;

import com.evrinex.framework.cache.CacheFactory;
import com.evrinex.framework.cache.CacheReplacementLRU;
import com.evrinex.framework.cache.ICache;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.seek.common.entry.Entry;

/**
 * Class to contain the in-memory caches of the SEEK site.
 * 
 */
public class SeekResultsCache {

	/**
	 * All three caches are null when caching is disabled; every accessor checks cacheEnabled
	 * before touching them.
	 */
	private static ICache resultCache = null;
	private static ICache drillDownCache = null;
	private static ICache entryCache = null;
	private static boolean cacheEnabled = false;
	private static long lastModified = 0L;
	private static int refreshInterval = 0;
	
	static {
		cacheEnabled = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.searchresults.cache" , false);
		
		if(cacheEnabled) {
			// The three caches share one size property, so each holds up to that many entries
			// (20000 by default).
			resultCache = CacheFactory.create(new CacheReplacementLRU(), PropertiesManager.getProperties().getIntProperty("com.evrinex.searchresults.cache.size", 20000));
			drillDownCache = CacheFactory.create(new CacheReplacementLRU(), PropertiesManager.getProperties().getIntProperty("com.evrinex.searchresults.cache.size", 20000));
			entryCache = CacheFactory.create(new CacheReplacementLRU(), PropertiesManager.getProperties().getIntProperty("com.evrinex.searchresults.cache.size", 20000));
			// Refresh interval is in milliseconds; the default 1800000 is 30 minutes.
			refreshInterval = PropertiesManager.getProperties().getIntProperty("com.evrinex.searchresults.cache.refresh.interval", 1800000);
		}
	}
	
	private static void refreshTime() {
		
		if(cacheEnabled == false) return;
		
		// The unlocked check avoids taking the lock on every read, and the recheck inside ensures
		// only one thread clears. The first call always clears, because lastModified starts at 0.
		if(lastModified == 0L || System.currentTimeMillis() > lastModified + refreshInterval) {
			synchronized(SeekResultsCache.class) {
			
				if(lastModified == 0L || System.currentTimeMillis() > lastModified + refreshInterval) {
					// All three caches expire together, on a fixed schedule rather than per entry.
					resultCache.clear();
					drillDownCache.clear();
					entryCache.clear();
					lastModified = System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Gets search results from the seek result cache for the given query.
	 * @param query
	 * @return
	 */
	public static String getFromResultCache(String query) {
		// Only the getters advance the refresh clock; the setters never trigger a clear.
		refreshTime();
		if(cacheEnabled) {
			return (String)resultCache.get(query);
		} else {
			return null;
		}
	}

	/**
	 * Sets search results into the seek result cache for the given query.
	 * @param query
	 * @param results
	 */
	public static void setIntoResultsCache(String query, String results) {
		if(cacheEnabled) {
			// Null results are never stored, so a null from the getter always means a miss.
			if(results != null) resultCache.set(query, results);
		}
	}
	
	/**
	 * Gets search results from the drilldown cache for the given query.
	 * @param query
	 * @return
	 */
	public static String getFromDrillDownCache(String query) { 
		refreshTime();
		if(cacheEnabled) {
			return (String)drillDownCache.get(query);
		} else {
			return null;
		}
	}

	/**
	 * Sets drilldown data into the drilldownCache for the given query.
	 * @param query
	 * @param resultsXML
	 */
	public static void setIntoDrillDownCache(String query, String resultsXML) {
		if(cacheEnabled) {
			if(resultsXML != null) drillDownCache.set(query, resultsXML);
		}
	}

	/**
	 * Returns a cached entry for the given file path.
	 * @param path
	 * @return
	 */
	public static Entry getFromEntryCache(String path) {
		refreshTime();
		if(cacheEnabled) {
			return (Entry)entryCache.get(path);
		} else {
			return null;
		}
	}

	/**
	 * Sets an entry into the entryCache for the given path.
	 * @param path
	 * @param entry
	 */
	public static void setIntoEntryCache(String path, Entry entry) {
		if(cacheEnabled) {
			if(entry != null) entryCache.set(path, entry);
		}
	}
}
