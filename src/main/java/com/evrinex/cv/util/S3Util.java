package com.evrinex.cv.util;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.DownloaderJetS3;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.persistence.UploaderJetS3;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class S3Util
{
	private static Logger LOGGER = Logger.getLogger(S3Util.class);

	private static IFileDownloader downloaderJetS3;
	private static IFileUploader uploaderJetS3;
	/**
	 * Each client is fetched up to 3 times, waiting 10 s (downloader) or 1 s (uploader) after each
	 * failure. Class loading can therefore block for about 30 s. After 3 failures the field stays
	 * null, and so does its getter.
	 */
	static
	{
		int i = 0;
		while (i < 3)
		{
			try
			{
				downloaderJetS3 = DownloaderJetS3.getInstance();
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(10000);
				}
				catch (Exception e1)
				{
					LOGGER.warn(e1);
				}

				LOGGER.error("Create JetS3Download failed at times -" + i + "\'.", e);
				i++;
				continue;
			}
			break;
		}

		i = 0;
		while (i < 3)
		{
			try
			{
				uploaderJetS3 = UploaderJetS3.getInstance();
			}
			catch (Exception e)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e1)
				{
					LOGGER.warn(e1);
				}

				LOGGER.error("Create JetS3Upload failed at times -" + i + "\'.", e);
				i++;
				continue;
			}

			break;
		}

	}

	public static IFileDownloader getDownloaderJetS3()
	{
		return downloaderJetS3;
	}

	public static IFileUploader getUploaderJetS3()
	{
		return uploaderJetS3;
	}

	private static final String S3PatternStr1 = "^http://(.*?)." + com.evrinex.framework.util.PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url", "s3.amazonaws.com") + "/(.*)";
	private static final String S3PatternStr2 = "^http://" + com.evrinex.framework.util.PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url", "s3.amazonaws.com") + "/(.*?)/(.*)";

	/**
	 * Convert the path that returned by {@link #url2Path(String)} to a
	 * domain style bucket URL.
	 * 
	 * @param bucket
	 * : where we need upload files to S3
	 * @param path
	 * you can pass URL.
	 * @return
	 */
	public static String path2URL(String bucket, String path)
	{
		if (CVUtil.isNullOrEmpty(path))
		{
			throw new RuntimeException("path is null or empty");
		}

		if (path.startsWith("http://"))
		{
			// that means the path is already an URL
			return path;
		}

		if (path.startsWith("/"))
		{
			return "http://" + bucket + "." + com.evrinex.framework.util.PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url", "s3.amazonaws.com") + path;
		}
		else
		{
			return "http://" + bucket + "." + com.evrinex.framework.util.PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url", "s3.amazonaws.com") + "/" + path;
		}
	}

	/**
	 * Test url is a S3 URL.
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isS3URL(String url)
	{
		// matches() must cover the whole string. Both the virtual-host and the path-style forms
		// are accepted, case-insensitively. A null url throws.
		Pattern s3Pattern = null;
		s3Pattern = Pattern.compile(S3PatternStr1, Pattern.CASE_INSENSITIVE);
		if (s3Pattern.matcher(url).matches())
		{
			return true;
		}

		s3Pattern = Pattern.compile(S3PatternStr2, Pattern.CASE_INSENSITIVE);
		if (s3Pattern.matcher(url).matches())
		{
			return true;
		}

		return false;
	}

	/**
	 * @param url
	 * @return the bucket name of the S3 URL, or null if none is found
	 */
	public static String getBucket(String url)
	{
		if (CVUtil.isNullOrEmpty(url))
		{
			throw new RuntimeException("url is null or empty");
		}

		Pattern s3Pattern = Pattern.compile(S3PatternStr1, Pattern.CASE_INSENSITIVE);
		Matcher m = s3Pattern.matcher(url);
		if (m.find())
		{
			return m.group(1);
		}

		s3Pattern = Pattern.compile(S3PatternStr2, Pattern.CASE_INSENSITIVE);
		m = s3Pattern.matcher(url);
		if (m.find())
		{
			return m.group(1);
		}

		return null;
	}

	/**
	 * This method has no side effect, it's just for simple parsing. Returns
	 * the URL-decoded object path, or null if the url is not a S3 URL.
	 * 
	 * @param url
	 * @return
	 */
	public static String url2Path(String url)
	{
		if (CVUtil.isNullOrEmpty(url))
		{
			throw new RuntimeException("url is null or empty");
		}

		if (isS3URL(url))
		{
			Pattern s3Pattern = Pattern.compile(S3PatternStr1, Pattern.CASE_INSENSITIVE);
			Matcher m = s3Pattern.matcher(url);
			if (m.find())
			{
				return unescape(m.group(2));
			}

			s3Pattern = Pattern.compile(S3PatternStr2, Pattern.CASE_INSENSITIVE);
			m = s3Pattern.matcher(url);
			if (m.find())
			{
				return unescape(m.group(2));
			}
		}

		return null;
	}

	/**
	 * A null or empty path is returned unchanged. A malformed escape such as "%zz" throws
	 * IllegalArgumentException, which is not caught here.
	 */
	private static String unescape(String path)
	{
		if (StringUtil.isEmpty(path))
		{
			return path;
		}

		try
		{
			return URLDecoder.decode(path, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			LOGGER.error(e);
		}

		return path;
	}

	public static boolean checkFileExistOnS3(String url)
	{
		// The folder listing is compared by file name, ignoring case. A listing failure or an
		// empty listing counts as absent. A bucket URL (LinkVerifier) is listed by its key, as
		// the keys EntryMerger passes.
		if (isS3URL(url))
		{
			url = url2Path(url);
		}
		String folder = IOUtils.extractFolder(url);
		String fileName = IOUtils.extractFilename(url);
		List<String> files = null;
		try
		{
			files = downloaderJetS3.getFileIdentifiers(folder);
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		catch (PersistenceException e)
		{
			return false;
		}

		if (CVUtil.isNullOrEmpty(files))
		{
			return false;
		}

		for (String file : files)
		{
			if (IOUtils.extractFilename(file).equalsIgnoreCase(fileName))
			{
				return true;
			}
		}

		return false;
	}
}
