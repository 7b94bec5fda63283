package com.evrinex.cv.client;

import com.evrinex.cv.ConversionException;
import com.evrinex.cv.error.ErrorInfo;
import com.evrinex.cv.model.JobResult;
import com.evrinex.cv.model.Output;
import com.evrinex.cv.util.S3Util;
import com.evrinex.cv.util.URLParser;
import com.evrinex.framework.Constants;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.DownloaderJetS3;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.PropertiesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.activemq.util.ByteArrayOutputStream;
import org.apache.log4j.Logger;

/**
 * It is an Internal using class that used for reading the job's result from the
 * output files.
 * 
 */
class ConversionFilePoller
{

	static Logger LOGGER = Logger.getLogger(ConversionFilePoller.class);

	/**
	 * The result that to wait.
	 */
	private JobResult result;

	/**
	 * The time out in milliseconds
	 */
	private long timeout;

	/**
	 * The interval for polling for files.
	 */
	private long interval = 0;

	/**
	 * The local filer downloader.
	 */
	private static IFileDownloader downloader;

	/**
	 * The s3 file downloader.
	 */
	private static IFileDownloader downloaderJetS3;

	
	/**
	 * If the first lookup throws, the second is never tried and both fields can stay null. The
	 * error is only logged.
	 */
	static
	{
		try
		{
			downloader = FileFactory.getDownloaderInstance();			
			downloaderJetS3 = DownloaderJetS3.getInstance();
		} catch (PersistenceException e)
		{
			LOGGER.error(e);
		} catch (FileNotFoundException e)
		{
			LOGGER.error(e);
		}
	}
	/**
	 * Create the ConversionFilePoller with the specific JobResult and time out.
	 * 
	 * @param result
	 *            the job result to wait for return.
	 * @param timeout
	 *            the max time to wait for return.
	 */
	public ConversionFilePoller(JobResult result, long timeout)
	{
		this.result = result;
		this.timeout = timeout;
	}

	/**
	 * Create the ConversionFilePoller with the specific result, timeout, and
	 * polling interval.
	 * 
	 * @param result
	 *            the job result to wait for return.
	 * @param timeout
	 *            the max time to wait for return.
	 * @param interval
	 *            the interval between polling.
	 */
	public ConversionFilePoller(JobResult result, long timeout, long interval)
	{
		this.result = result;
		this.timeout = timeout;
		// A non-positive interval keeps the default of 0, so polling runs without a pause.
		if (interval > 0)
			this.interval = interval;
	}

	/**
	 * Waiting for the file until get all the results.
	 * 
	 * @throws TimeoutException
	 *             found the time out.
	 * @throws ConversionException
	 *             there is a error file returned from the conversion service.
	 * @throws PersistenceException
	 *             currently not happen since it wrap it to the
	 *             FileNotFoundException, and use it to determine the timeout.
	 * @throws InterruptedException
	 *             if the sleep between polls is interrupted.
	 */
	public void waitForReturn() throws TimeoutException, ConversionException, PersistenceException, InterruptedException
	{
		long startTime = System.currentTimeMillis();
		// Outputs with id "ERROR", in any case, are not awaited. That file is only checked between
		// polls so the wait can end early.
		List<Output> outs = result.getOuputList();
		Map<String, Boolean> fileResult = new HashMap<String, Boolean>();
		String errorFileUrl = null;
		for (Output o : outs)
		{
			if (o.getId().equalsIgnoreCase("ERROR"))
			{
				errorFileUrl = o.getOutputURL();
				continue;
			}
			fileResult.put(o.getOutputURL(), false);
		}
		if (isAllFileReturn(fileResult))
		{
			checkConversionException(errorFileUrl);
			return;
		}
		// The loop ends only by returning once every awaited file is found, or by an exception:
		// timeout, a found error file, or interruption.
		while (true)
		{

			for (Map.Entry<String, Boolean> leftFile : fileResult.entrySet())
			{
				if (!leftFile.getValue())
				{
					try
					{
						pollOnce(leftFile.getKey());
						LOGGER.info("Polling Status <" + (System.currentTimeMillis() - startTime) + "ms>: find file '"
								+ leftFile.getKey() + "'.");
						// Putting to an existing key changes no structure in the map, so iterating
						// over entrySet can go on.
						fileResult.put(leftFile.getKey(), true);
						if (isAllFileReturn(fileResult))
						{
							LOGGER.info("Polling Status <" + (System.currentTimeMillis() - startTime)
									+ "ms> all out put files found..");
							return;
						}
					} catch (FileNotFoundException fileNotFound)
					{
						LOGGER.info("Polling Status <" + (System.currentTimeMillis() - startTime)
								+ "ms> : Not find expecting file '" + leftFile.getKey() + ",additional message '"
								+ fileNotFound.getMessage() + "'.");
						// Timeout is checked only after a missing file. For example, a timeout of
						// 20000 ms and 20500 ms elapsed throws TimeoutException.
						checkTimeout(System.currentTimeMillis() - startTime);
						LOGGER.info("Polling Status <" + (System.currentTimeMillis() - startTime)
								+ "ms> : Still not time out, continue polling...");

					}
					// The error file is checked after every attempt, whether or not the file was
					// found. If it exists, its content is thrown as a ConversionException.
					checkConversionException(errorFileUrl);
					LOGGER.info("Polling Status <" + (System.currentTimeMillis() - startTime)
							+ "ms> : Not find exception file '" + errorFileUrl + "',sleeping for '" + interval
							+ "'ms...");
					// interval is never negative here, so this sleeps after every attempt, even
					// for 0 ms.
					if (interval >= 0)
						Thread.sleep(interval);
				}
			}
		}
	}

	/**
	 * check whether it is time out, if is time out, it will throw the
	 * TimeoutException, else return.
	 * 
	 * @param timeUsed
	 *            the time used in milliseconds.
	 * @throws TimeoutException
	 *             if it their real time is time out.
	 */
	private void checkTimeout(long timeUsed) throws TimeoutException
	{
		// The bound is inclusive, so timeUsed equal to timeout already fails. A zero or negative
		// timeout fails on the first missing file.
		if (timeUsed >= timeout)
		{
			throw new TimeoutException("time out in " + timeout + "ms.");
		}
	}

	/**
	 * Check whether a error have return from the conversion service.
	 * 
	 * @param errorFileUrl
	 *            the url KEY of the error file.
	 * @throws ConversionException
	 *             if it find the error output.
	 */
	private void checkConversionException(String errorFileUrl) throws ConversionException
	{
		byte[] bs = null;
		try
		{
			// Any exception, whatever its cause, is treated as no error file yet.
			bs = checkFileStatus(errorFileUrl, true);
		} catch (Exception e)
		{
			LOGGER.debug("Not find err file '" + errorFileUrl + "'.");
			return;
		}
		// The error content is decoded with the platform default charset.
		ErrorInfo error = ErrorInfo.fromXML(new String(bs));

		throw new ConversionException(error.toXML());
	}

	/**
	 * check whether all the files expecting are returned.
	 * 
	 * @param fileResult
	 *            the Map(KEY is URL, VALUE is the boolean mark whether the file
	 *            is return).
	 * @return true if all the files in fileResult have returned, false if any
	 *         file has not returned.
	 */
	boolean isAllFileReturn(Map<String, Boolean> fileResult)
	{
		// An empty map counts as all returned.
		for (Map.Entry<String, Boolean> leftFile : fileResult.entrySet())
		{
			if (!leftFile.getValue())
				return false;
		}

		return true;
	}

	/**
	 * check whether a url linked file is returned, if it cannot find one the
	 * special file, then return a FileNotFoundException regard it as not
	 * returned.
	 * 
	 * @param url
	 *            the url key of the output file.
	 * @throws FileNotFoundException
	 *             means the file with the url not found.
	 */
	private void pollOnce(String url) throws FileNotFoundException
	{
		// Only presence matters here; the content is discarded.
		checkFileStatus(url, false);
	}

	private static String BucketName = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");

	/**
	 * check the file with different mechanism depend on the url type until the
	 * found the file, it may throw the FileNotFoundException if not find it.If
	 * the parameter retContent it true, then the byte[] array will be return,
	 * else only the status.
	 * 
	 * @param url
	 *            the url key of the file.
	 * @param retContent
	 *            if true, return the byte[], else return null.
	 * @return if the file exist, then return the content.
	 * @throws FileNotFoundException
	 *             if the file with the url is not exist.
	 */
	private byte[] checkFileStatus(String url, boolean retContent) throws FileNotFoundException
	{
		// URLs are tried as S3 first, then HTTP, otherwise as a local path. Every miss becomes a
		// FileNotFoundException, which callers read as "not returned yet".
		if (S3Util.isS3URL(url))
		{
			try
			{
				String path = S3Util.url2Path(url);
				// The whole file is downloaded even when only its presence is wanted.
				byte[] bs = downloaderJetS3.download(path);
				if (!retContent)
					return null;
				else
					return bs;
			}
			catch (Throwable e)
			{
				// Throwable is caught, so any failure, including a null downloader, counts as not
				// found.
				throw new FileNotFoundException("Invalid S3 url '" + url + "':" + e.getMessage());
			}
		} else if (URLParser.parse(url) == URLParser.Protocal.HTTP)
		{
			HttpURLConnection conn = null;
			try
			{
				URL u = new URL(url);
				conn = (HttpURLConnection) u.openConnection();
				// The read timeout bounds how long one poll can block reading.
				conn.setReadTimeout(com.evrinex.framework.Constants.HTTP_READ_TIMEOUT);
				conn.setRequestMethod("GET");
				int code = conn.getResponseCode();
				// Only 200 counts as present. Any other code, e.g. 404 or 204, is reported as not
				// found.
				if (code == 200)
				{
					if (retContent)
					{
						String requestName = conn.getURL().getPath();
						if (requestName.startsWith("/"))
						{
							requestName = requestName.substring(requestName.lastIndexOf("/") + 1, requestName.length());
						}
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						InputStream stream = conn.getInputStream();
						// The body is copied in chunks of up to 65000 bytes until end of stream.
						byte[] buf = new byte[65000];
						int count;
						while ((count = stream.read(buf)) != -1)
						{
							out.write(buf, 0, count);
						}
						return out.toByteArray();
					}
					return null;
				} else
				{
					throw new FileNotFoundException("Return HTTP code is not 200 but '" + code + "'.");
				}
			} catch (MalformedURLException e)
			{
				throw new FileNotFoundException("invalid public url '" + url + "': " + e.getMessage());
			} catch (IOException e)
			{
				// This covers connection and read failures, including a read timeout.
				throw new FileNotFoundException("invalidate public url '" + url + "': " + e.getMessage());
			} finally
			{
				if (conn != null)
					conn.disconnect();
			}
		} else
		{
			try
			{
				// Only PersistenceException becomes not found; other exceptions reach the caller.
				byte[] bs = downloader.download(url);
				if (!retContent)
					return null;
				else
					return bs;
			} catch (PersistenceException e)
			{
				throw new FileNotFoundException("Invalid local file '" + url + "':" + e.getMessage());
			}
		}
	}

}
