/*
 * Performs the same delete and copy operations on the local file system through one eagerly
 * created shared instance, ignoring bucket names. Deletes go straight to FileUtil. copy turns
 * separators into "/", checks its paths, and creates the destination folder. It then streams each
 * file that FileUtil.getFilesFromLocation lists to destinationPath plus that file's path relative
 * to the source.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.SortedSet;

/**
 * Description: Contains local file system based common file system operation
 * APIs
 * 
 * 
 */
public class UtilityLocal implements IFileUtility {

	
	private static UtilityLocal instance = new UtilityLocal();
	
	private UtilityLocal()
	{
		
	}
	
	public static UtilityLocal getInstance()
	{
		return instance;
	}
	
	public void deleteFile(String fileName) throws IOException {
		FileUtil.deleteFile(fileName);
	}
	
	public void deleteFileRecursive(String fileName) throws IOException {
		FileUtil.deleteFileRecursive(fileName);
	}
	
	
	public void copy(String sourcePath, String destinationPath) 
			throws IOException {

		// Normalising to "/" lets the later slash searches and comparisons work the same on every
		// platform.
		sourcePath = sourcePath.replace(File.separator, "/");
		destinationPath = destinationPath.replace(File.separator, "/");
		
		if(StringUtil.isEmpty(sourcePath)) {
			throw new IOException("Source path cannot be empty or null");
		}

		if(StringUtil.isEmpty(destinationPath)) {
			throw new IOException("Destination path cannot be empty or null");
		} 
		
		// Paths differing only in case are rejected as the same location.
		if (sourcePath.compareToIgnoreCase(destinationPath) == 0) {
			throw new IOException("Source and destrination path cannot be same ");	
		}
		
		File sourceFile = null;
		
		boolean isSourceFolder = false;
		
		sourceFile = new File(sourcePath);
		if (!sourceFile.exists()) {
			throw new IOException("Source path doesnot exist");
		} else if (sourceFile.isDirectory()) {
			isSourceFolder = true;
		} 
		
		String destinationFolderPath=null;
					
		if (destinationPath.contains("/")) {
			if( isSourceFolder ) {
				destinationFolderPath = destinationPath;
			}
			else {
				// For a single file the folder is the destination up to its last slash, e.g.
				// "out/b.xml" gives "out/"; with no slash it is the current directory ".".
				destinationFolderPath = 
        	        destinationPath.substring(0, destinationPath.lastIndexOf("/")+1);			
			}
        } else {
        	destinationFolderPath = isSourceFolder ? destinationPath : ".";
        }
						
		File destinationFolder = null;
     			        		       
        destinationFolder = new File(destinationFolderPath);
        if (!destinationFolder.exists()) {
        	// mkdirs returning false is fatal here, but only when the folder did not already
        	// exist.
        	if (!destinationFolder.mkdirs()) {
        		throw new IOException("Could not get to the destination location");
        	}    
        }
        
        FileInputStream sourceFileStream = null;
        FileOutputStream destinationFileStream = null;
        
        SortedSet<File> sourceFiles = FileUtil.getFilesFromLocation(sourcePath, 
        		null, false, true);
        for (File sourceFileInSet : sourceFiles) {
        	
        	try {
        		// The path below the source is appended to destinationPath. Source "foo/" and file
        		// "/h/foo/x/y.xml" give "/x/y.xml", so destination "out" becomes "out/x/y.xml". A
        		// single-file source gives "" and copies onto destinationPath itself.
        		String relativeSubFolderPath = getRelativePath(sourcePath, sourceFileInSet.getAbsolutePath().replace(File.separator, "/"));
        		
        		sourceFileStream = new FileInputStream(sourceFileInSet);
        		String completeDestinationPath = destinationPath + relativeSubFolderPath;
        		String completeDestinationFolderPath = completeDestinationPath.substring(0, completeDestinationPath.lastIndexOf("/")+1);
        		File folderPath=new File(completeDestinationFolderPath);
        		// Creates intermediate folders for files nested below the source.
        		folderPath.mkdirs();
     			destinationFileStream = new FileOutputStream(completeDestinationPath);
        		int bytesRead = -1;
       		 		       		 
        		// Copies in 1024-byte blocks until read returns -1, writing only the bytes
        		// actually read.
        		byte block[] = new byte[1024];
       		 
        		do {	       		 
        			bytesRead = sourceFileStream.read(block);        			
        			if (bytesRead != -1) {	       			
        				destinationFileStream.write(block, 0, bytesRead);        				
        			}
        		} while (bytesRead != -1);    
        		destinationFileStream.flush();
        	} finally {
        		// Streams are closed and nulled after every file so the next iteration starts
        		// clean; errors on close are dropped.
        		try {
        			if (sourceFileStream != null) {
        				sourceFileStream.close();
        				sourceFileStream = null;
        			}
        			if (destinationFileStream != null) {
        				destinationFileStream.close();
        				destinationFileStream = null;
        			}
        		} catch (IOException ex) {
        			//ignore
        		}
        	}
       	 }				 
	}
	
	public void copy(String sourceBucket, String sourcePath, String destinationBucket, 
			String destinationPath) throws IOException {
		// Bucket names have no meaning locally and are discarded.
		copy(sourcePath, destinationPath);
	}
	
	private String getRelativePath(String originalPath, String completePath) {		
		// A trailing slash is trimmed so the result keeps its leading "/" separator.
		originalPath = originalPath.endsWith("/") ? originalPath.substring(0, originalPath.length() -1) : originalPath;		
		return completePath.substring(completePath.indexOf(originalPath) + originalPath.length());
	}
		
	/**
	 * Manual run copying one file into a subfolder of its own directory.
	 */
	public static void main(String[] argv) {
		
		try {			
			UtilityLocal utility = new UtilityLocal();
			
			utility.copy("foo/foo/downloderTest_13.xml", "foo/foo/foo2/downloderTest_13.xml");
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	} 

}
