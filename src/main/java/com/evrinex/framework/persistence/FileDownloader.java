/*
 * Downloads one URL into a target file as a Runnable task and reports the outcome to the shared
 * MultifileDownloader: markDone on success, or markError with the exception message on any
 * failure.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.util.HttpUtils;

import org.apache.log4j.Logger;

public class FileDownloader implements Runnable{
	
	String [] retryErrors = { 
			"AccessDenied",
			"Read timed out",
			"InternalError",
			"Connection reset",
	};
	
	static Logger logger = Logger.getLogger(FileDownloader.class);
	
	MultifileDownloader mfd ;
	String url ;
	String targetFile ;
	
	public FileDownloader(MultifileDownloader mfd,String url,String targetFile){
		this.mfd = mfd;
		this.url = url;
		this.targetFile = targetFile;
	}
	
	/**
	 * Returns true when the exception message contains one of the retryErrors substrings. For
	 * example, "Read timed out after 30s" matches. run does not call this method.
	 */
	boolean retry(Exception e){
		for (int i=0;i<retryErrors.length; i++){
			if (e.getMessage().indexOf(retryErrors[i]) != -1) return true;
		}
		return false;
	}
	
	@Override
	public void run() {
			try {
				System.out.println(Thread.currentThread().getName()+"-Downloading.." + url);
				HttpUtils.streamContent(url, targetFile);
				System.out.println(Thread.currentThread().getName()+"-Downloaded.." + url);
				mfd.markDone(url);
			} catch (Exception e) {
				logger.error("Failed to download: "+url ,e);
				mfd.markError(url,e.getMessage());
			} 
	}

}
