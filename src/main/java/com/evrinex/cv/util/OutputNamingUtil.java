package com.evrinex.cv.util;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.IOUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class OutputNamingUtil
{

	private static Logger LOGGER = Logger.getLogger(OutputNamingUtil.class);

	/**
	 * MD5 hash of the href; falls back to the href's file name if hashing
	 * fails.
	 */
	private static String hashLink(String href)
	{
		try
		{
			return EncodingUtil.encode(href, EncodingUtil.ALGO.MD5);
		}
		catch (EncodingException e)
		{
			LOGGER.error(e);
			return IOUtils.extractFilename(href);
		}
	}

	/**
	 * <li>Hash the href
	 * <li>Append the URL-encoded file name (solves special chars like space)
	 * 
	 * @param href
	 * @return
	 */
	public static String hashFileName(String href, String filename)
	{
		try
		{
			// "my file.dwf" becomes "<hash>_my+file.dwf", since URLEncoder encodes a space as '+'.
			return hashLink(href) + "_" + URLEncoder.encode(filename, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return hashLink(href) + "_" + filename.replace(" ", "%20");
		}
	}

	public static String buildDetailErrorURL(String errorUploadURL, String errorCode)
	{
		int pos = errorUploadURL.lastIndexOf('.');
		StringBuilder fileUrl = new StringBuilder(errorUploadURL.substring(0, pos)).append(".");
		Date date = new Date();
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		fileUrl.append(dateFormater.format(date)).append(".");
		fileUrl.append(errorCode).append(".err");
		return fileUrl.toString();
	}

}
