/*
 * Deletes and copies files in Amazon S3 buckets through the JetS3t service and bucket fields
 * inherited from JetS3Base, keeping one shared instance per bucket. getInstance looks an instance
 * up in a static map under a lock on that map, and builds and registers one only on a miss. Both
 * deleteFile and copy first list the object keys found under a path with
 * Jets3tUtils.getFileIdentifiers, then act on each returned key in turn.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jets3t.service.S3ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Object;

public class UtilityJetS3 extends JetS3Base implements IFileUtility {

	
	/**
	 * Cache of instances keyed by bucket name; every read and write happens inside the
	 * synchronized block in getInstance.
	 */
	private static Map<String, UtilityJetS3> bucketToUtilityMap = new HashMap<String, UtilityJetS3>();

	private UtilityJetS3() throws PersistenceException
	{
		super();
	}
	
	private UtilityJetS3(String adskBucketName, boolean createBucket) throws PersistenceException
	{
		super(adskBucketName, createBucket);
	}
	
	public static UtilityJetS3 getInstance() throws PersistenceException {
		return getInstance(null,false);
	}
	
	/**
	 * A new instance is stored under the name it reports from getBucketName, which may differ from
	 * the name passed in when that name is null.
	 */
	public static UtilityJetS3 getInstance(String adskBucketName, boolean createBucket) throws PersistenceException {
		
		UtilityJetS3 utilityForBucket =  null;
		
		synchronized(bucketToUtilityMap)
		{
			utilityForBucket = bucketToUtilityMap.get(adskBucketName);
			
			if (utilityForBucket == null)
			{
				utilityForBucket = new UtilityJetS3 (adskBucketName, createBucket);
				bucketToUtilityMap.put(utilityForBucket.getBucketName(), utilityForBucket);
			}
		}
		
		return utilityForBucket;
	}
	
	public void deleteFileRecursive(String fileName) throws IOException {
		deleteFile(fileName);
	}
	
	public void deleteFile(String fileName) throws IOException {
		
		try {
			//get file paths for files to be deleted
			List<String> filesToBeDeleted = null;
			
			// An empty or null listing deletes nothing and raises no error.
			filesToBeDeleted = Jets3tUtils.getFileIdentifiers(s3Service, adskBucket, fileName, null);
			
			if (filesToBeDeleted != null && filesToBeDeleted.size() > 0) {
				for (String filePath : filesToBeDeleted) {
				     s3Service.deleteObject(adskBucketName, filePath);
				}
			}			
		}
		catch(Exception e) {
			// Any failure, including a failed delete partway through the list, surfaces as an
			// IOException carrying only the original message, so the remaining keys are left
			// undeleted.
			throw new IOException(e.getMessage());
		}
		
	}
	
	public void copy(String sourceBucket, String sourcePath, String destinationBucket,
			String destinationPath) throws IOException  {
		
		if(StringUtil.isEmpty(sourcePath)) {
			throw new IOException("Invalid source path");
		}
		
		if(StringUtil.isEmpty(destinationPath)) {
			throw new IOException("Invalid destination path");
		}
		
		try {
		
			
			// The leading slash anchors the later indexOf so the path matches a whole path segment
			// inside each key.
			if (!sourcePath.startsWith("/")) {
				sourcePath = "/"+sourcePath;
			}
			
			if (!destinationPath.startsWith("/")) {
				destinationPath = "/"+destinationPath;
			}	
				
			
			//get the list of files from S3
			List<String> sourceFiles = null;
			
			try {
				sourceFiles=Jets3tUtils.getFileIdentifiers(s3Service, 
						s3Service.getBucket(sourceBucket), 
						sourcePath, null);
			} catch (S3ServiceException e) {
				throw new IOException(e.getMessage());
			} catch (PersistenceException e) {
				throw new IOException(e.getMessage());
			}
			
			if(sourceFiles != null && sourceFiles.size()>0){
												
				for (String sourceFileKey : sourceFiles) {
					
					boolean isDirectory = true;
										
					String sourceFileName = null;
					
					if(sourceFileKey.contains("/")) {
						
						// The part of the key after the source path becomes the file name. For
						// example, path "x" becomes "/x"; key "data/x/a.txt" leaves "/a.txt", then
						// "a.txt", and destination "out" yields "out/a.txt".
						sourceFileName = sourceFileKey.substring(sourceFileKey.indexOf(sourcePath) + sourcePath.length());
						
						
						// An empty remainder means the key ends at the source path itself, so it
						// is copied straight onto destinationPath without appending a name.
						isDirectory = sourceFileName.length() > 0 ? true:false;
						
						if(sourceFileName.startsWith("/")) {
							sourceFileName = sourceFileName.substring(1);
						}
						
					}
					else {
						
						// A key with no slash is copied to destinationPath as-is.
						isDirectory =false;
						
						sourceFileName=sourceFileKey;
					}					
					
					String completeDestinationPath = destinationPath;
					
					if(isDirectory) {
						completeDestinationPath = completeDestinationPath + ( destinationPath.endsWith("/") ? sourceFileName : "/" + sourceFileName );
					}
					
					if (sourceBucket.startsWith("/")) {
						sourceBucket = sourceBucket.substring(1);
					} 
					
					// Object keys are written without a leading slash, so the one added above is
					// removed again.
					if (completeDestinationPath.startsWith("/")) {
						completeDestinationPath = completeDestinationPath.substring(1);
					}
												
					S3Object destination = new S3Object(completeDestinationPath);
					// Every copied object is made publicly readable.
					destination.setAcl(AccessControlList.REST_CANNED_PUBLIC_READ);
					s3Service.copyObject(sourceBucket, sourceFileKey, 
							destinationBucket, 
							destination, true);
					
				}				
			}
			else {
				// Unlike deleteFile, an empty listing is treated as an error.
				throw new IOException("Source path does not contain any files on S3");
			}
		}
		catch(Exception e) {
			// This also catches the IOExceptions thrown inside the try, so their messages arrive
			// with this prefix added.
			throw new IOException("Exception caught while coying file on amazon S3" + e.getMessage());
		}
	}
	
	public void copy(String sourcePath, String destinationPath) throws IOException {
		// Copies within this instance's own bucket.
		copy(adskBucketName, sourcePath, adskBucketName, destinationPath);
	}
	
	/**
	 * Manual run that uses the private no-argument constructor, so the instance is not placed in
	 * the cache.
	 */
	public static void main(String[] argv) {
		
		try {
			
			UtilityJetS3 utility = new UtilityJetS3();
			
			utility.deleteFile("data/partatom/uploaded/PartAtom_1204245268559.xml");
			
			utility.copy("uploaded/content/",
					"data/partatom/initial/");
			utility.copy("autodesk-content-local",
					"test1.txt",
					"autodesk-content-ec2-seek-qa-sf",
					"test1.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
