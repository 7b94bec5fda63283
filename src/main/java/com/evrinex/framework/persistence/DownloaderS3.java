/*
 * Fetches a file's bytes from S3 through GetObject, using fileIdentifier as the object key in the
 * bucket named by the properties.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.api.amazon.s3.GetObject;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads from the bucket named by com.evrinex.bucket. Only download works; every other method
 * always throws PersistenceException wrapping UnsupportedOperationException.
 */
@Deprecated
public class DownloaderS3 implements IFileDownloader
{

	private static final Logger	LOGGER		= Logger.getLogger(DownloaderS3.class);

	/** S3Downloader object **/
	private static DownloaderS3	instance				= new DownloaderS3();

	/**
	 * Private constructor, use getInstance()
	 **/
	private DownloaderS3()
	{
		// do nothing
	}

	public static DownloaderS3 getInstance()
	{
		return instance;
	}

	public byte[] download(String fileIdentifier) throws PersistenceException, FileNotFoundException
	{
		try
		{
			// The bucket name is looked up again on every call rather than stored.
			String bucket = PropertiesManager.getProperties().getProperty(
					"com.evrinex.bucket");
			// A missing or empty bucket fails before any request is made. This
			// PersistenceException is caught by the general catch below and rethrown as a new one
			// with the same message.
			if( StringUtil.isEmpty(bucket)) throw new PersistenceException(
					"No bucket specified in properties file.");

			GetObject g = new GetObject();
			return g.get(bucket, fileIdentifier);
		}
		catch(AWSException ex)
		{
			LOGGER.error(ex);
			throw new PersistenceException(ex.getMessage());
		}
		catch(Exception e)
		{
			LOGGER.error(e);
			throw new PersistenceException(e.getMessage());
		}
	}

	public InputStream downloadAsStream(String fileIdentifier) throws PersistenceException
	{
		throw new PersistenceException(new UnsupportedOperationException("Not implemented"));
	}
	 
	public List<String> getFileIdentifiers(String folderPath) throws PersistenceException
	{
		throw new PersistenceException(new UnsupportedOperationException("Not implemented"));
	}

	public void getFileInfo(String path, FileAction fileAction) throws PersistenceException
	{
		throw new PersistenceException(new UnsupportedOperationException("Not implemented"));
	}

}
