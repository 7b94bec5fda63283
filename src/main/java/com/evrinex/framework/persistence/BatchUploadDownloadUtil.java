package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Utility class to perform batch uploads and downloads to the cloud
 */
public final class BatchUploadDownloadUtil {
    /**
     * Logger object for classes.
     */
	private static final Logger LOGGER = Logger.getLogger(BatchUploadDownloadUtil.class);
	
	/**
	 * This function is used to upload a number of files on the local 
	 * file system to the cloud under the cloud's root folder.
	 * @param inputFilePaths An array of local files to upload
	 * @throws PersistenceException
	 */
	public static void batchUpload(String inputFilePaths[]) throws PersistenceException{
		
		//defer call to other overload of this function
		batchUpload(inputFilePaths, null);
	}
	
	/**
	 * This function is used to upload a number of files on the local 
	 * file system to the cloud under a specified cloud folder.
	 * @param inputFilePaths An array of local files to upload
	 * @param uploadFolderPath the target folder to which the file should be uploaded
	 * @throws PersistenceException
	 */
	public static void batchUpload(
			final String inputFilePaths[],
			final String uploadFolderPath) throws PersistenceException{
		
		// Only a null or empty array makes the whole call fail. Problems with single entries are
		// logged and the loop moves on.
		if(inputFilePaths==null || inputFilePaths.length<=0){
			throw new PersistenceException(
					"Input local file paths are null or zero length");
		}
		
		/* Get the uploader for files
		   Not in the loop because it involves creating a connection to 
		   the cloud and should be done once
		*/
		IFileUploader fileUploader = FileFactory.getUploaderInstance();
		
		// Each file has its own outer try. A blank path, an unreadable file or a failed upload is
		// logged, and the next file still runs; the caller gets no per-file result.
		for(int index=0; index<inputFilePaths.length;index++){
			try{
				String localFilePath = inputFilePaths[index];
				if(StringUtil.isEmpty(localFilePath)){
					throw new PersistenceException(
							String.format(
									"Input file paths contain invalid path at index %d",
									index));
				}
				
				FileInputStream localFileStream = null;
				// FileNotFoundException and SecurityException are rewrapped with the path, then
				// logged by the outer catch.
				try{
					
					//create an input stream to the local files
					localFileStream = new FileInputStream(localFilePath);
					if(localFileStream==null){
						/* Not expecting the above to return null so throwing a 
						   PersistenceException here
						*/
						
						throw new PersistenceException(
							String.format(
								"Cannot open local file at %s",
								localFilePath));
					}

					/* All exceptions should be handled inside this try-catch
					   block rather than declaring that this method throws it. 
					   This is so that other batch uploads do not halt completely 
					   if one file upload fails
					*/
					
					//upload using the input stream
					String actualPath = null;
					
					//if no upload path has been specified
					if(StringUtil.isEmpty(uploadFolderPath)){
						int pathSeparatorIndex = -1;
						pathSeparatorIndex = localFilePath.indexOf(File.separator);
						// With no target folder, the key is the local path from its first
						// separator on. "/data/a.txt" stays "/data/a.txt", "C:\data\a.txt" becomes
						// "\data\a.txt", and a relative "data/a.txt" becomes "/a.txt". A path with
						// no separator gives -1 and substring throws; that is logged like any
						// other failure.
						actualPath = localFilePath.substring(pathSeparatorIndex);
					}else{
						int pathSeparatorIndex = -1;
						pathSeparatorIndex = localFilePath.lastIndexOf(File.separator);
						// The folder is joined with "/" whatever the local separator, because the
						// result is a cloud key.
						actualPath = uploadFolderPath.endsWith("/")?
								uploadFolderPath:uploadFolderPath+"/";
						// Only the file name is kept, so "/data/a.txt" into "docs" gives
						// "docs/a.txt". With no separator, -1 + 1 starts at 0 and the whole path
						// is used.
						actualPath += localFilePath.substring(pathSeparatorIndex+1);
					}
					
					//call the upload with the path and file stream; with local storage a key that is
					//the file's own path needs no copy (writing it would empty the file being read)
					if(!(fileUploader instanceof UploaderLocal && new File(actualPath).getCanonicalFile().equals(new File(localFilePath).getCanonicalFile()))){
						fileUploader.upload(actualPath, localFileStream);
					}
					
				}catch(FileNotFoundException e){
					/* The FileInputStream constructor will throw a  
					   FileNotFoundException, in which case this has the 
					   same effect as localFileStream returning null
					*/
					
					throw new PersistenceException(
						String.format(
							"Cannot find local file at %s",
							localFilePath),
						e);
					
				}catch(SecurityException e){
					/*In case this FileInputStream instance cannot be read, 
					  do not break the execution of the batch upload. This is
					  done by catching and throwing a PersistenceException that
					  indicates a similar inconsistency with this file as one at
					  the Upload step.
					  
					  This exception is handled by the catch performed during
					  every execution of the for-loop so that the batch 
					  upload is not aborted
					 */
					
					throw new PersistenceException(
							String.format(
								"Cannot open local file at %s",
								localFilePath),
							e);
				}finally{
					
					/*This block is for closing locally opened file. For example 
					  the localFileStream. None of the exceptions in this block 
					  should be handled by the calling method so this is 
					  wrapped in a try-catch to ensure that there is no 
					  effect on the loop 
					*/
					
					try{
						// Runs whether the upload succeeded or threw. A close failure is only
						// logged, so it never replaces the exception already propagating.
						if(localFileStream!=null){
							localFileStream.close();
							localFileStream = null;
						}
					}catch(Exception log){
						/* For any exception thrown, simply log it but do not 
						   abend processing.
						*/
						LOGGER.error(log);
					}
				}
			}catch(Exception e){
				/* This extra try-catch block has been added so that upload 
				   processing is not stopped if any one exception is 
				   encountered 
				*/
				LOGGER.error(e);
			}
		}
	}
	
	/**
	 * This function is used to download a number of files from the 
	 * cloud to the local file system under the local root folder.
	 * @param filePaths An array of cloud files to download
	 * @throws PersistenceException
	 */
	public static void batchDownload(String filePaths[]) 
		throws PersistenceException{
		
		//defer call to other overload of this function
		batchDownload(filePaths, null);
	}
	
	/**
	 * This function is used to download a number of files from the 
	 * cloud to the local file system under the specified local folder.
	 * @param filePaths An array of cloud files to download
	 * @param downloadFolderPath the local folder under which the 
	 * 							downloaded files should be placed
	 * @throws PersistenceException
	 */
	public static void batchDownload(final String filePaths[], 
			final String downloadFolderPath) throws PersistenceException{
		
		// As with upload, only a null or empty array fails the whole call; per-file failures are
		// logged.
		if(filePaths==null || filePaths.length<=0){
			throw new PersistenceException(
					"Input file paths are invalid or null");
		}
		
		/* Get the downloader and initialize the connection to it.
		   Not being done in the loop because it involves creating a 
		   connection to the cloud and should be done once
		*/
		IFileDownloader downloader = null;
		// One downloader serves the whole batch.
		downloader = FileFactory.getDownloaderInstance();
		
		for(int index=0; index<filePaths.length; index++){
			/*Starting to handle exceptions within the loop so as not to
			  break out of the loop body due to exceptions*/
			
			try{
				/*If exception is thrown here, essentially can't be able to handle 
				  it in any way, so the next instance of the loop should be 
				  accessed*/
				String downloadFilePath = filePaths[index];
				if(StringUtil.isEmpty(downloadFilePath)){
					throw new PersistenceException(
							String.format(
								"Download paths contain invalid path at index %d", 
								index));
				}
				
				byte downloadedBytes[] = null;
				FileOutputStream localFileOutStream = null;
				
				try{ 
					//exception not being handled within this block 
					
					//download the contents of the file
					downloadedBytes = downloader.download(downloadFilePath);
					
					// Empty content counts as a failure, so a zero-byte remote file is never
					// written locally.
					if(downloadedBytes==null || downloadedBytes.length<=0){
						/*This is assumed to be a method API violation and 
						  hence a PersistenceException being thrown here to
						  indicate the same*/
						
						throw new PersistenceException(
							String.format(
								"Could not download file %s for unknown reason", 
								downloadFilePath));
					}
					
					/*All exceptions should be handled inside this try-catch
					  block rather than declaring that this method
					  throws it. This is so that other file processing by this 
					  method do not halt completely if one file download fails 
					 */
					
					String localPath = null;
					// With no folder, the key becomes an absolute local path: "docs/a.txt" gives
					// "/docs/a.txt", or "\docs\a.txt" where the separator is "\".
					if(downloadFolderPath==null){
						localPath = 
							downloadFilePath.replace("/", File.separator);
						if(!localPath.startsWith(File.separator)){
							localPath = File.separator+localPath;
						}
						
					}else{
						/*Replace "/" in the source filename with the
						  specific OS file separator to avoid losing
						  information in the filename*/
						
						String changedFilePath = 
							downloadFilePath.replace("/", File.separator);
						String changedFolderPath = 
							downloadFolderPath.replace("/", File.separator);
						
						// With a folder, only the file name is kept: "docs/a.txt" into "out" gives
						// "out" + separator + "a.txt". Either way localPath contains a separator,
						// so the folder substring below never sees -1.
						localPath = changedFolderPath.endsWith(File.separator)?
								changedFolderPath:changedFolderPath+File.separator;
						localPath += changedFilePath.substring(
								changedFilePath.
								lastIndexOf(File.separator)+1);
						
					}
					
					/*Creating the local folder structure beforehand so as to
					  not cause the FileOutputStream constructor to throw
					  an exception in case a local folder structure is absent*/
					
					File localFolder = null;
					//stripping beyond the last file separator to get just the folder path
					localFolder = new File(localPath.substring(0,
							localPath.lastIndexOf(File.separator)));
					
					/*
					 Once the folder structure has been created for the 
					 target file's local path, attempt to create a 
					 fileOutputStream inside it such that all data can 
					 be downloaded to the local file 
					 */
					
					boolean isValidFolder = false;
					
					// mkdirs returns false when the folder already exists, so an existing folder
					// is also counted as valid.
					try{
						isValidFolder = localFolder.mkdirs() || localFolder.isDirectory();
					
					}catch(SecurityException e){
						/*
						 * In case the folders cannot be made because of 
						 * security restrictions, it is important that the
						 * download processing should still not be halted.
						 * So these exceptions are caught here and
						 * indicated through the isValidFolder flag.
						 */
						isValidFolder = false;
					}
					finally{
						// The retry can change localPath itself, so the file is then written under
						// the absolute path. The retry's mkdirs result is ignored; a still-missing
						// folder shows up as FileNotFoundException from the output stream.
						if(!isValidFolder){
							/*
							 * If download folder creation was not successful then 
							 * retry folder structure creation with File.separator 
							 * prepended to the path.
							 */
							if(!localPath.startsWith(File.separator)){
								localPath = File.separator + localPath;
							}
							localFolder = new File(localPath.substring(0,
									localPath.lastIndexOf(File.separator)));
							localFolder.mkdirs();
						}
					}
					
					//write the downloaded contents to the local file
					localFileOutStream = new FileOutputStream(localPath);
					// The whole download is held in memory and written in one call.
					localFileOutStream.write(downloadedBytes);
					
				}catch(FileNotFoundException e){
					
					//In case the local FileOutputStream cannot be created
					throw new PersistenceException(
						"Exception occurred during creation of local file",
						e);
					
				}catch(SecurityException e){
					
					/*In case the local FileOutputStream instance cannot be
					  written to, handling the security exception here and
					  throwing a PersistenceException. This is done 
					  to not break out of execution of the batch download*/
					
					throw new PersistenceException(
						"Exception occurred during creation of local file",
							e);
					
				}catch(IOException e){
					throw new PersistenceException(
						"Exception occurred during writing to local file",
						e);
					
				}finally{
					
					/*This block is for closing locally opened file. For example 
					  the localFileOutStream instance. None of the exceptions in 
					  this block need to be handled by the calling method code
					  so this is wrapped in a try-catch to ensure that there is 
					  no effect to or from the loop. */
					
					try{
						// Same rule as upload: always closed, and a close failure is only logged.
						if(localFileOutStream!=null){
							localFileOutStream.close();
							localFileOutStream = null;
						}
						
					}catch(Exception e){
						e.printStackTrace();
						/*
						 * Not throwing an exception here so download
						 * processing is not aborted; the error is only logged.
						 */
						LOGGER.error(e);
					}
				}
			}catch(Exception e){
				/*This extra try-catch block has been added so that 
				  download processing is not stopped if any one exception 
				  is encountered*/
				
				LOGGER.error(e);
			}
		}
	}
}
