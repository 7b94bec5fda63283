/*
 * Reads files from the local file system behind IFileDownloader, through one shared instance
 * created when the class loads. download loads a whole file into memory, while downloadAsStream
 * returns an open stream. getFileIdentifiers turns a folder path, which may end in "*.*", into a
 * list of absolute file paths. getFileInfo walks a directory tree, wraps each regular file in an
 * S3Object keyed by its path, and passes it to a FileAction, which filters it and then runs on it.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;

public class DownloaderLocal implements IFileDownloader
{

	private static final Logger	LOGGER		= Logger.getLogger(DownloaderLocal.class);

	/** Singleton instance **/
	private static DownloaderLocal	instance				= new DownloaderLocal();

	/**
	 * Private constructor, use getInstance()
	 **/
	private DownloaderLocal()
	{
		// do nothing
	}

	public static DownloaderLocal getInstance()
	{
		return instance;
	}
	 
	public byte[] download(String fileIdentifier) throws PersistenceException, FileNotFoundException
	{
		byte[] buf = null; 
		FileInputStream inStream = null;
		
		try
		{ 
			File f = new File(fileIdentifier);
			inStream = new FileInputStream(f);
			// The buffer is sized from the file length before any read, so readFully must fill
			// exactly that many bytes.
			buf = new byte[(int) f.length()];
			
			// Throws an EOFException when the file ends before the buffer is full.
			org.apache.commons.io.IOUtils.readFully(inStream, buf);
		} 
		catch (FileNotFoundException fne) 
		{
			// A missing file is rethrown unchanged so callers can tell it apart. Every other
			// failure is wrapped in a PersistenceException that carries the path and the message.
			LOGGER.error(fne.getMessage());
			throw fne;
		}
		catch (Exception e)
		{
			LOGGER.error(e.getMessage());
			String s  = String.format( "Failed to download file %s.",fileIdentifier) ;
			throw new PersistenceException(s + "Exception: " + e.getMessage());
		}
		finally
		{
			// Errors on close are swallowed, so they cannot replace the result or an exception
			// that is already being thrown.
			try {
				if (inStream != null)
				{
					inStream.close();
				}
			}
			catch (Exception ex){}
		}
	
		return buf;
	}

	public InputStream downloadAsStream(String fileIdentifier) throws PersistenceException
	{
		try
		{
			File f = new File(fileIdentifier);
			// The caller owns the returned stream and must close it. Unlike download, this method
			// turns a missing file into a PersistenceException.
			return new FileInputStream(f);
		}
		catch (Exception e)
		{
			String s  = String.format( "Failed to download file %s.",fileIdentifier) ;
			System.out.println(s);
			throw new PersistenceException(s + "Exception: " + e.getMessage());
		}
	}
	 
	public List<String> getFileIdentifiers(String folderPath ) throws PersistenceException, FileNotFoundException{
		
		LOGGER.info( String.format("Looking for list of files under %s", folderPath) );
		
		if(StringUtil.isEmpty(folderPath)){
			throw new PersistenceException(new IllegalArgumentException("Folder Path cannot be null or empty"));
		}
		
		ArrayList<String> fileList = new ArrayList<String>();
		 
		try{
			
			// "<folder>/*.*" names every file under the folder (FileUtil.getFilesFromLocation)
			File folder = new File(folderPath.endsWith("*.*") ? folderPath.substring(0, folderPath.length() - 3) : folderPath);
			if(!folder.exists()){
				throw new FileNotFoundException("Folder path does not exist");
			}
			// For a plain file, the argument is returned as given, not as an absolute path.
			if( !folder.isDirectory())
			{
				// a single file is its own identifier
				fileList.add( folderPath ) ;
				return fileList;
			}

			 SortedSet<File> files = FileUtil.getFilesFromLocation(folderPath, null, true, true) ;

			// Null entries, and files deleted since the listing, are skipped.
			for( File file : files ) {
				if( null != file && file.exists() ) {
					fileList.add( file.getAbsolutePath() );
				}
			}
		 
			return fileList;
		}
		catch (NullPointerException e) {
			// On any failure the partly built list is dropped. FileNotFoundException passes
			// through unchanged, and the other caught exceptions are wrapped.
			if( fileList != null )
			{
				fileList.clear();
				fileList = null;
			}
			throw new PersistenceException(e);
		}
		catch (IllegalArgumentException e) {
			if( fileList != null )
			{
				fileList.clear();
				fileList = null;
			}
			throw new PersistenceException(e);
		}
		catch (FileNotFoundException fne) {
			if( fileList != null )
			{
				fileList.clear();
				fileList = null;
			}
			
			throw fne;
		}
		catch (IOException e) {
			if( fileList != null )
			{
				fileList.clear();
				fileList = null;
			}
			throw new PersistenceException(e);
		}
	}

	private void loopThroughDir(FileAction fileAction,File rootDir) throws PersistenceException
	{
		// listFiles returns null when rootDir is not a directory or cannot be read. An empty
		// directory gives an empty array and no exception.
		File[] files = rootDir.listFiles();
		
		if ( files == null)
		{
			throw new PersistenceException(rootDir.getAbsolutePath() + " empty");
		}

		for( int i=0; i<files.length; i++){
			File file = files[i];
			// The walk is depth first: each subdirectory is finished before the rest of this
			// directory's entries.
			if( file.isDirectory()){
				loopThroughDir(fileAction,file);
			}
			else{
				try
				{
					S3Object object = new S3Object(null,file);
					String filePath = file.getAbsolutePath();
					// For "C:\dir\a.dwg", indexOf gives 1, so the key becomes "dir\a.dwg". With no
					// ":", indexOf gives -1, so "/data/tmp/a.dwg" becomes "data/tmp/a.dwg".
					filePath = filePath.substring(filePath.indexOf(":") + 2); // This will cut out the first part of the file path upto the ":" plus 1
					object.setKey(filePath);
					object.setLastModifiedDate(new Date(file.lastModified()));
					fileAction.applyFilter(object);
				}
				catch(Exception e)
				{
					// A failure on one file is logged, and the walk goes on with the next entry.
					LOGGER.error(e);
				}
			}
		}
	
	}
	public void getFileInfo(String path, FileAction fileAction ) throws PersistenceException{
		// The path must name a readable directory, or loopThroughDir throws PersistenceException.
		File rootDir = new File(path);
		loopThroughDir(fileAction, rootDir);
	}
	
	public static void main(String[] argv)
	{
		try
		{
			// Turns off logging, then prints each ".dwg" file under /data/tmp with a running
			// number held in the anonymous action's count field.
			Logger.getRootLogger().removeAllAppenders();
			FileFactory.getDownloaderInstance().getFileInfo(
					"/data/tmp", 
					new FileAction(new FileActionExtensionFilter(".dwg")) {
						int count = 0;
						@Override
						public void execute(S3Object object) {
							System.out.println(++count + "------" + object.getKey());
						}
					});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
