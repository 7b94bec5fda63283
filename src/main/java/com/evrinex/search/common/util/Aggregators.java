/*
 * Adds extra query parameters to download URLs, chosen per feed and per file extension from the
 * property extra.url.parameter.by.feed. The static block parses that property once into feedsMap,
 * and tranformURL only reads the map afterward.
 */
package com.evrinex.search.common.util;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public final class Aggregators
{

	/**
	 * Maps feed id to (file extension to parameter string).
	 */
	private static final Map<String, Map<String, String>> feedsMap = new HashMap<String, Map<String, String>>();
	static
	{
		String extraURLParameterRaw = PropertiesManager.getProperties().getProperty("extra.url.parameter.by.feed");
		
		if(StringUtil.isEmpty(extraURLParameterRaw) == false)
		{
			// Property format is feed;ext>param entries joined by "|". For example,
			// "f1;pdf>a=1|f1;zip>b=2" yields f1 -> {pdf -> a=1, zip -> b=2}.
			String[] extraURLParameterRawBucket = extraURLParameterRaw.split("[|]");
			String[] extraURLParameterRawSubBucket;
			String[] extraURLParameterRawSubBucketItems;
			for(int i = 0; i < extraURLParameterRawBucket.length; i++)
			{
				extraURLParameterRawSubBucket = extraURLParameterRawBucket[i].split("[;]");
				// Entries that do not split into exactly two parts are silently skipped. A later
				// entry with the same feed and extension overwrites the earlier one.
				if(extraURLParameterRawSubBucket.length == 2)
				{
					extraURLParameterRawSubBucketItems = extraURLParameterRawSubBucket[1].split("[>]");
					if(extraURLParameterRawSubBucketItems.length == 2)
					{
						Map<String, String> feedMap = feedsMap.get(extraURLParameterRawSubBucket[0]);
						if(feedMap == null)
						{
							feedMap = new HashMap<String, String>();
							feedsMap.put(extraURLParameterRawSubBucket[0], feedMap);
						}
						feedMap.put(extraURLParameterRawSubBucketItems[0], extraURLParameterRawSubBucketItems[1]);
					}
				}
			}
		}
	}
	
	private Aggregators()
	{
		//Not Used			
	}

	/**
	 * Returns the URL unchanged when either argument is empty, the feed is unknown, or no
	 * parameter is mapped for the URL's extension.
	 */
	public static String tranformURL(final String url, final String feedId)
	{
		if( StringUtil.isEmpty(url) || StringUtil.isEmpty(feedId) ) {
			return url;
		}
		
		Map<String, String> feedMap = feedsMap.get(feedId);
		if(feedMap == null)
		{
			return url;
		}
		
		String extraParameter = feedMap.get(IOUtils.getFileExtension(url, ""));
		
		if(StringUtil.isEmpty(extraParameter))
		{
			return url;
		}
		else
		{
			// Appends with "&" if a query string already exists and with "?" otherwise. For
			// example, a mapped "a=1" turns "x?k=v" into "x?k=v&a=1".
			if(url.contains("?"))
			{
				return url + "&" + extraParameter;
			}
			else
			{
				return url + "?" + extraParameter;
			}
		}
		
	}
}
