/*
 * Classifies a URL string by its scheme prefix, ignoring case, into one of four Protocal values.
 */
package com.evrinex.cv.util;

import com.evrinex.framework.util.StringUtil;

public class URLParser
{
	public enum Protocal
	{
		HTTP, HTTPS, FTP, Unknown
	}

	/**
	 * Parse an URL and return its protocol.
	 * 
	 * @param url
	 * @return
	 */
	public static Protocal parse(String url)
	{
		if (StringUtil.isEmpty(url))
		{
			return Protocal.Unknown;
		}

		url = url.toLowerCase();

		if (url.startsWith("http://"))
		{
			return Protocal.HTTP;
		}
		else if (url.startsWith("https://"))
		{
			return Protocal.HTTPS;
		}
		else if (url.startsWith("ftp://"))
		{
			return Protocal.FTP;
		}
		else
		{
			return Protocal.Unknown;
		}
	}
}
