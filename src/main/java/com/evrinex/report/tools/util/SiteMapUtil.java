/*
 * Derives a feed ID, an entry ID and a manufacturer from the last path segments of a product URL,
 * and joins feed and entry into a key. Worked through "/x/latest/a/b/m/42": feed "a:b", entry
 * "42", manufacturer "m", key "a:b_42".
 */
package com.evrinex.report.tools.util;

public class SiteMapUtil {
	public static String getFieldValue(String value)
	{
		// Null or blank gives "", otherwise the trimmed value.
		if(value == null || value.trim().length() == 0)
			return "";

		return value.trim();
	}

	private static boolean isEmptyValue(String value)
	{
		// Unlike getFieldValue, this treats whitespace-only strings as present.
		if(value == null || value.equals("-") || value.equals("_") || value.length() == 0)
			return true;

		return false;
	}

	public static String getFeedIDFromUrl(String productUrl) {
		try {
			if (isEmptyValue(productUrl)) {
				return "";
			}

			int startIndex = productUrl.indexOf("/latest/") + "/latest/".length();
			int endIndex = productUrl.lastIndexOf("/");
			// The last two segments are excluded from the feed ID; any exception, such as one from
			// a URL with too few slashes, yields "".
			endIndex = productUrl.lastIndexOf("/", endIndex - 1);

			return productUrl.substring(startIndex, endIndex).replace("/", ":");
			
		} catch (Throwable e) {
			return "";
		}
	}
	
	public static String getEntryIDFromUrl(String productUrl)
	{
		if (!isEmptyValue(productUrl)) {
			int entryIdPos = productUrl.lastIndexOf("/");
			return productUrl.substring(entryIdPos + 1).trim();
		}

		return "";
	}

	public static String getManufFromUrl(String productUrl)
	{
		try
		{
			if(isEmptyValue(productUrl))
				return "";

			int endIndex = productUrl.lastIndexOf("/");
			int startIndex = productUrl.lastIndexOf("/", endIndex-1) + 1;
			String manuf = productUrl.substring(startIndex, endIndex);
			// An "empty" or blank segment maps to a fixed default manufacturer code.
			if(manuf.equals("empty") || manuf.trim().length()==0)
				return "ADSK";
			return manuf;
		}
		catch(Throwable e)
		{
			return "";
		}
	}
	
	/**
	 * Empty parts still get the separator, e.g. "" and "" give "_".
	 */
	public static String getKey(String feedId, String entryId) {
		StringBuilder keyStr = new StringBuilder(feedId);
		keyStr.append("_");
		keyStr.append(entryId);
		return keyStr.toString();
	}

	public static String getKey(String productUrl) {
		return getKey(getFeedIDFromUrl(productUrl), getEntryIDFromUrl(productUrl));
	}
}
