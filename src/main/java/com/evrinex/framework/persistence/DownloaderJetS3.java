package com.evrinex.framework.persistence;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Object;

/**
 * Implementation of the <code>IFileDownloader</code> interface using Amazon S3
 * APIs. One instance is kept per bucket, so the getInstance method should
 * be used to retrieve an instance
 * 
 */
public class DownloaderJetS3 extends JetS3Base implements IFileDownloader {
	/**
	 * Logger instance
	 */
	private static final Logger LOGGER = Logger
			.getLogger(DownloaderJetS3.class);

	/**
	 * Sets only the read chunk size; it puts no limit on file size.
	 */
	private static final int DOWNLOAD_BLOCK_SIZE = 1024;

	/**
	 * Number of files fetched from S3 in one attempt
	 * 
	 */
	private static int MAX_FETCH_SIZE = 1000;

	/**
	 * Returns an instance for every bucket. For a new bucket uses the
	 * properties associated with it to create the instance.
	 */
	private static final Map<String, DownloaderJetS3> bucketToDownloaderMap = new HashMap<String, DownloaderJetS3>();

	/**
	 * Private constructor
	 * 
	 * @throws PersistenceException
	 *             If the required property does not exists
	 */
	private DownloaderJetS3() throws PersistenceException,
			FileNotFoundException {
	}

	/**
	 * Private constructor, accepts the <code>AdskBucket</code> and property to
	 * create the bucket if it does not exists.
	 * 
	 * @param adskBucketName
	 *            Name of the <code>AmazonAdskBucket</code>
	 * @param createBucket
	 *            <code>true</code> to create bucket if it does not exists
	 * @throws PersistenceException
	 *             If AmazonS3 library is not able to connect to S3 server
	 * @throws FileNotFoundException
	 *             if bucket does not exists and should not be created
	 */
	private DownloaderJetS3(String adskBucketName, boolean createBucket)
			throws PersistenceException, FileNotFoundException {
		super(adskBucketName, createBucket);
	}

	/**
	 * Returns an instance, if one does not exists with the name provided in
	 * properties, then creates a new instance
	 * 
	 * @return An instance of the <code>DownloaderJetS3</code>
	 * @throws PersistenceException
	 *             if Amazon S3 library is not able to connect server
	 * @throws FileNotFoundException
	 *             if bucket does not exists at Amazon server
	 */
	public static DownloaderJetS3 getInstance() throws PersistenceException,
			FileNotFoundException {
		return DownloaderJetS3.getInstance(null, false);
	}

	/**
	 * Returns an instance, if one does not exists with the name provided in
	 * properties, then creates a new instance
	 * 
	 * @param adskBucketName
	 *            Name of the <code>AmazonAdskBucket</code>
	 * @param createBucket
	 *            <code>true</code> to create bucket if it does not exists
	 * @return An instance of the <code>DownloaderJetS3</code>
	 * @throws PersistenceException
	 *             if Amazon S3 library is not able to connect server
	 * @throws FileNotFoundException
	 *             if bucket does not exists at Amazon server
	 */
	public static DownloaderJetS3 getInstance(String adskBucketName,
			boolean createBucket) throws PersistenceException,
			FileNotFoundException {
		/**
		 * Gets a Downloader from DownloaderJets3 map if not exists creates a
		 * new one.
		 */
		DownloaderJetS3 downloaderForBucket = null;
		// Lookup and creation happen under one lock, so concurrent callers for the same name share
		// one instance.
		synchronized (bucketToDownloaderMap) {
			downloaderForBucket = bucketToDownloaderMap.get(adskBucketName);
			if (downloaderForBucket == null) {
				downloaderForBucket = new DownloaderJetS3(adskBucketName,
						createBucket);
				// Stored under getBucketName() rather than the requested name. A later call hits
				// the cache only when its name equals that value.
				bucketToDownloaderMap.put(downloaderForBucket.getBucketName(),
						downloaderForBucket);
			}
		}
		return downloaderForBucket;
	}

	/**
	 * Downloads the file with the given key.
	 * 
	 * @param fileIdentifier
	 *            Path of the file to be downloaded
	 * @return The bytes downloaded
	 * 
	 */
	public byte[] download(String fileIdentifier) throws PersistenceException,
			FileNotFoundException {
		LOGGER.info(String.format("File being downloaded = %s", fileIdentifier));
		/**
		 * Gets Input stream for <code>fileIndentifier</code> and downloads the 
		 * contents for the file. If the input stream is null throws
		 * <code> FileNotFoundException </code>
		 */
		InputStream fileStream = null;
		ByteArrayOutputStream byteStream = null;
		// The whole object is buffered in memory before returning. FileNotFoundException passes
		// through unchanged, while other IO errors become PersistenceException.
		try {
			/* Get stream from file identifier and write it to byte array */
			fileStream = downloadAsStream(fileIdentifier);
			if (fileStream == null) {
				throw new FileNotFoundException(String.format(
						"Cannot find the file %s", fileIdentifier));
			}
			byte block[] = new byte[DOWNLOAD_BLOCK_SIZE];
			int bytesRead = -1;
			byteStream = new ByteArrayOutputStream();
			// The loop ends only on -1; a zero-length read just adds nothing.
			do {
				bytesRead = fileStream.read(block);
				if (bytesRead != -1) {
					byteStream.write(block, 0, bytesRead);
				}
			} while (bytesRead != -1);
			byteStream.flush();
			return byteStream.toByteArray();
		} catch (FileNotFoundException fne) {
			throw fne;
		} catch (IOException e) {
			throw new PersistenceException(e);
		} finally {
			// Both streams are closed whether reading succeeded or failed. A close error is logged
			// and does not replace the result or the exception.
			try {
				if (byteStream != null) {
					byteStream.close();
					byteStream = null;
				}
				if (fileStream != null) {
					fileStream.close();
					fileStream = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.error(e);
			}
		}
	}

	/**
	 * Opens an input stream on the file with the key provided
	 * 
	 * @param fileIdentifier
	 *            Key of the file to be downloaded
	 * @return Instance of <code>InputStream</code> which will be downloaded
	 * @throws PersistenceException
	 *             If illegal arguments passed, bucket not specified in
	 *             properties or if Amazon API code throws an exception
	 */
	public InputStream downloadAsStream(String fileIdentifier)
			throws PersistenceException {
		LOGGER.info(String.format("File being downloaded = %s", fileIdentifier));
		// A blank key raises IllegalArgumentException, not PersistenceException, so handlers for
		// the declared type won't catch it.
		if (StringUtil.isEmpty(fileIdentifier)) {
			throw new IllegalArgumentException(
					"Fileidentifier cannot be null or empty");
		}
		// Runs before any S3 call, so an instance whose setup failed reports which part is
		// missing.
		validateState();
		S3Object downloadedObject = null;
		try {
			/**
			 * Ensure that <code>fileIdentifier</code> passed is valid using
			 * {@link Jets3tUtils#ensureValidFileName(String)} and downloads
			 * file
			 */
			downloadedObject = s3Service.getObject(adskBucket, Jets3tUtils
					.ensureValidFileName(fileIdentifier));
		} catch (S3ServiceException e) {
			downloadedObject = null;
			throw new PersistenceException(e);
		}
		if(downloadedObject == null){
			throw new PersistenceException(String.format("Cannot find file %s",fileIdentifier));
		}
		try {
			// The caller owns the returned stream and must close it.
			return downloadedObject.getDataInputStream();
		} catch (S3ServiceException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Returns keys of the files in particular virtual folder of the bucket.
	 * Behaves like a directory listing
	 * 
	 * @param folderPath
	 *            Folder path under which all the files are present
	 * @return list of keys
	 * @throws PersistenceException
	 */
	public List<String> getFileIdentifiers(String folderPath)
			throws PersistenceException {
		validateState();
		String exlusionStringsProperty = AWSConstants.S3_PATH_EXCLUSION_STRING_LIST
				; 
		// Stays null when the constant is empty, so no exclusions are passed.
		String[] exclusionStringList = null;
		/*Split the "|" separated exclusion list*/
		if (!StringUtil.isEmpty(exlusionStringsProperty)) {
			if (exlusionStringsProperty.contains("|")) {
				// The bracket class is needed because a bare "|" is regex alternation; "a|b"
				// splits to {"a", "b"}.
				exclusionStringList = exlusionStringsProperty.split("[|]");
			} else {
				exclusionStringList = new String[1];
				exclusionStringList[0] = exlusionStringsProperty;
			}
		}
		List<String> fileIdentifiers = null;
		try {
			/*
			 * Calls <code>getFileIdentifiers</code> method in
			 * <code>Jets3tUtils</code> to perform actual lookup
			 */
			fileIdentifiers = Jets3tUtils.getFileIdentifiers(s3Service,
					adskBucket, folderPath, exclusionStringList);
		} catch (IllegalArgumentException e) {
			throw new PersistenceException(e);
		} catch (S3ServiceException e) {
			throw new PersistenceException(e);
		} catch (PersistenceException e) {
			throw e;
		}
		return fileIdentifiers;
	}

	/**
	 * Validates State of <code>DownloaderJetS3</code> instance during runtime.
	 * Ensure values for <code>adskBucketName</code>, <code>s3Service</code> and
	 * <code>adskBucket</code> are not empty and throws an
	 * <code>PersistenceException</code> if they have not already been
	 * initialized. These values should already be set up in the constructor.
	 * 
	 * @throws PersistenceException
	 */
	private void validateState() throws PersistenceException {
		if (StringUtil.isEmpty(adskBucketName)) {
			throw new PersistenceException(
					"No bucket specified in properties file.");
		} else if (s3Service == null) {
			throw new PersistenceException(
					"Exception was caught while creating S3Service cannot proceed");
		} else if (adskBucket == null) {
			throw new PersistenceException(
					"Exception was caught while getting amazon bucket, cannot proceed");
		}
	}
	
	/**
	 * Callback method to get all the files in virtual folder basis the 
	 * implementation provided by Application
	 * @param path
	 * @param fileAction
	 * @throws PersistenceException
	 */
	public void getFileInfo(String path,FileAction fileAction) throws PersistenceException {
		
		try{
			S3Object objects[] = null;
			String marker = null;
			// A leading "/" is dropped, so "/data/x/" is listed under the prefix "data/x/". A null
			// path throws NullPointerException here, outside the S3ServiceException catch.
			if(path.startsWith("/")){
				path = path.substring(1);
			}
			
			do{
				// Fetches pages of up to MAX_FETCH_SIZE objects. The marker is the key of the
				// previous page's last object, so each call continues after it.
				objects = Jets3tUtils.getFileInfo(s3Service,adskBucket, path,MAX_FETCH_SIZE,marker,null);
				// A null or empty page is the only exit from the loop.
				if( objects== null || objects.length == 0 ){
					break;
				} 
				
				for(int i=0;i<objects.length; i++){
					// A failing filter on one object is logged, and the rest of the page is still
					// processed.
					try{
						fileAction.applyFilter(objects[i]);
					}catch(Exception e){
						LOGGER.error(e);
					}
				}
				marker = objects[objects.length-1].getKey();
				
			}while(objects != null || objects.length >0);
			
		}catch (S3ServiceException e) {
			throw new PersistenceException(e);
		} 
	}
	
	public static void main(String argv[]){
		try{
			
			// Removing the root appenders silences log output, so only the printed lines appear.
			Logger.getRootLogger().removeAllAppenders();
			// Passes each object under the prefix to a FileAction built with a ".meta" extension
			// filter. execute prints a running count, the key and the last-modified date.
			FileFactory.getDownloaderInstance().getFileInfo("data/product/content/",new FileAction(new FileActionExtensionFilter(".meta")){
				int count = 0;
				@Override
				public void execute(S3Object s) {
					System.out.println(++count+"-----"+s.getKey()+" : " + s.getLastModifiedDate());
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
