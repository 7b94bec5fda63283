/*
 * Command-line tool that finds the gzipped tar of the highest-numbered "build-N" folder under an
 * S3 prefix and streams it into a local directory. main takes five arguments, or one
 * space-separated line from standard input, checks the output directory and trims any local path
 * up to the "/xml-data/" marker. It then calls getTarBallPath to choose the object key and
 * download to copy it. Both helpers build their own S3 client from the same access id and key.
 */
package com.evrinex.framework.build.downloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;

/**
 * BuildDownloader - use this class to download the tar file of the latest build contained under 'downloadPath'
 * (or the tar file itself when 'downloadPath' points to one) into the output directory 'outputDir'.
 *
 */
public class BuildDownloader {

    //The below 2 properties are use to identify the partial download path after localpath when the downloads need to be downloaded
    //under a directory.
    private static final String LOCAL_PATH = "/xml-data/";
    /**
     * Marks the folder segment whose numeric suffix ranks builds, as in "build-42".
     */
    private static final String BUILD_NAME_PREFIX = "build-";
	
	public static void main(String[] args) {
		
		// With fewer than five arguments one line is read and split on single spaces, so two
		// spaces in a row give an empty token.
		if(args == null || args.length < 5) {
			String helpStr = "Usage: build-downloader <accessId> <acccessKey> <bucket> <downloadPath> <outputDir>\n";
			System.out.println(helpStr);		
			BufferedReader  reader = new BufferedReader(new InputStreamReader(System.in));
			try {
				String line = reader.readLine();
				if(line == null)
					return;
				args = line.split("[ ]");
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		String accessId = args[0];
		String accessKey = args[1];
		String bucket = args[2];
		String downloadPath = args[3];
		String outputDir = args[4];
		

		
		File deployDir = new File(outputDir);
		 if (!deployDir.isDirectory()) {
	            Logger.getLogger(BuildDownloader.class.getName()).log(Level.SEVERE, "Invalid output directory specified.");
	            return;
	     }
		 
		 deployDir = null;
		 
		//Extract the necessary S3path after the localPath
		if(downloadPath.contains(LOCAL_PATH)){
			// The minus one keeps the slash that ends the marker: for
			// "/home/u/xml-data/builds/app" the index is 7, and 7 + 10 - 1 = 16 gives
			// "/builds/app".
			String s3path = downloadPath.substring(downloadPath.indexOf(LOCAL_PATH) + LOCAL_PATH.length()-1);
			downloadPath = s3path;
			System.out.println("updated downloadpath = "+ downloadPath);
		}
		
        String completeTarFilePath = null;
        String buildName = null;

        //Find the tar file of the latest build under the download path and download it.
        completeTarFilePath = getTarBallPath(accessId, accessKey, bucket, downloadPath);
        if (completeTarFilePath == null) {
            return;
        }
        // Only the last key segment names the local file, e.g. "builds/app/build-12/app.tar.gz"
        // becomes "/app.tar.gz", appended to outputDir.
        buildName = "/" + completeTarFilePath.substring(completeTarFilePath.lastIndexOf("/") + 1);
        download(accessId, accessKey, bucket, completeTarFilePath,outputDir, buildName);           
		
	}
	
	private static String getTarBallPath(String accessId, String accessKey, String bucket, String downloadPath){
		String completeTarFilePath = null;
		// A path already ending in "tar.gz" is used as given, without listing the bucket.
		if (downloadPath.endsWith("tar.gz")){
			return downloadPath;
		}
		
		try{
			S3Service s = new RestS3Service(new AWSCredentials(accessId, accessKey));
			S3Bucket publicBucket = s.getOrCreateBucket(bucket);
			// The leading slash is removed because the listing prefix is compared against object
			// keys as written.
			if(downloadPath.startsWith("/")){
				downloadPath = downloadPath.substring(1);
			}
			S3Object buildList[] = s.listObjects(publicBucket, downloadPath, null);
			
			if(buildList == null || buildList.length <= 0)
			  Logger.getLogger(BuildDownloader.class.getName()).log(Level.WARNING, "No builds found under " + downloadPath);
			
			int latestBuildNumber = 0;
			int tarBuildNumber = -1;
			String currentBuildNamePath = null;
			// latestBuildNumber tracks the highest number on any key, and a tar path is recorded
			// only from keys at least that high; equal numbers pass, so every key in the top
			// folder counts. For app/build-9/app.tar.gz, app/build-10/notes.txt and
			// app/build-10/app.tar.gz the build-10 tar wins in any listing order.
			for(S3Object build:buildList){
				try{
					currentBuildNamePath = build.getKey();
					if(!currentBuildNamePath.contains(BUILD_NAME_PREFIX))
						continue;
					int buildNumberStartIndex = currentBuildNamePath.indexOf(BUILD_NAME_PREFIX);
					// A key with no "/" after the prefix gives -1 here, so substring throws and
					// the key is logged and skipped.
					int buildNumberEndIndex = currentBuildNamePath.indexOf("/",buildNumberStartIndex);
					String currentBuildName = currentBuildNamePath.substring(buildNumberStartIndex,buildNumberEndIndex);
					int currentBuildNumber = Integer.valueOf(currentBuildName.substring(BUILD_NAME_PREFIX.length()));
					if (currentBuildNumber < latestBuildNumber) 
						continue;
					latestBuildNumber = currentBuildNumber;
					if (currentBuildNamePath.endsWith("tar.gz")) {
						completeTarFilePath = currentBuildNamePath;
						tarBuildNumber = currentBuildNumber;
					}
				} catch (Exception e) {
					Logger.getLogger(BuildDownloader.class.getName()).log(Level.WARNING, String.format("Exception thrown while calculating latest build. Path:%s", currentBuildNamePath), e);
					e.printStackTrace();
				}
			}
			
			// A tar found only in an older folder is rejected: with build-12/app.tar.gz and
			// build-13/log.txt, latest is 13 but tarBuildNumber is 12, so null is returned.
			if(completeTarFilePath == null || completeTarFilePath.length() <= 0 || tarBuildNumber != latestBuildNumber){
				Logger.getLogger(BuildDownloader.class.getName()).log(Level.WARNING, "No tar file found under latest build folder");
				return null;
			}
			return completeTarFilePath;
		}
		catch (Exception e) {
			Logger.getLogger(BuildDownloader.class.getName()).log(Level.SEVERE, null, e);
			e.printStackTrace();	
			return null;
        }
	}
	
	
	private static void download(String accessId, String accessKey, String bucket, String downloadPath, String outputDir, String buildName){
		
		InputStream is = null;
		FileOutputStream fos = null;
		try{
			// The timeouts of 500000 ms, the thread and connection counts and the retry buffer are
			// set on the shared jets3t.properties instance before the client below is created.
			Jets3tProperties.getInstance("jets3t.properties").setProperty("httpclient.connection-timeout-ms", Integer.toString(500000));
			Jets3tProperties.getInstance("jets3t.properties").setProperty("httpclient.socket-timeout-ms", Integer.toString(500000));
			Jets3tProperties.getInstance("jets3t.properties").setProperty("s3service.max-thread-count", Integer.toString(30));
			Jets3tProperties.getInstance("jets3t.properties").setProperty("httpclient.max-connections", Integer.toString(30));
			Jets3tProperties.getInstance("jets3t.properties").setProperty("s3service.stream-retry-buffer-size", Integer.toString(1024*1024));
			
			S3Service s = new RestS3Service(new AWSCredentials(accessId, accessKey));
			S3Bucket publicBucket = s.getBucket(bucket);
			if(downloadPath.startsWith("/")){
				downloadPath = downloadPath.substring(1);
			}
			S3Object obj = s.getObject(publicBucket, downloadPath);
			is = obj.getDataInputStream();
		    fos = new FileOutputStream(outputDir + buildName);
			final byte []buf = new byte[1024*4];
			int bytes = 0;
			while((bytes=is.read(buf, 0, 1024*4)) != -1){
				fos.write(buf,0, bytes);
			}
		}
		catch (Exception e) {
			Logger.getLogger(BuildDownloader.class.getName()).log(Level.SEVERE, null, e);
			e.printStackTrace();	
			// On failure a partly written file is closed and deleted, and the error is rethrown
			// unchecked, so main ends with an exception.
			if(fos != null) {
				try { fos.close(); } catch(Exception ex) { }
				new File(outputDir + buildName).delete();
			}
			throw new RuntimeException(e);
        }
		finally { 
			if(is != null) try { is.close(); } catch(Exception ex) { }
			if(fos != null) try { fos.close(); } catch(Exception ex) { }
		}		
	}
	
}
