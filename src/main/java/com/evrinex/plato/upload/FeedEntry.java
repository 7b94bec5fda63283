/*
 * Holds the LocalFile records of one entry, keyed by local path, and reports the entry complete
 * once every file's status equals "complete", ignoring case.
 */
package com.evrinex.plato.upload;

import java.util.HashMap;
import java.util.Iterator;

public class FeedEntry
{
	private static final String COMPLETESTATUS = "complete";
	private static final String ERRORSTATUS = "error";
	public String entryId = "";
	public String status = "";
	public HashMap<String, LocalFile> localFiles = new HashMap<String, LocalFile>();
	
	public void add(LocalFile lf)
	{
		// A path already present keeps its first record, and later duplicates are ignored.
		if (!localFiles.containsKey(lf.localPath))
		{			
			localFiles.put(lf.localPath, lf);
		}		
	}

	public void setComplete(String localFilePath)
	{
		if (localFiles.containsKey(localFilePath))
		{
			LocalFile localFile = localFiles.get(localFilePath);
			localFile.status = COMPLETESTATUS;
			localFiles.put(localFilePath, localFile);
		}
	}

	public boolean contains(String localPath)
	{
		if (localFiles.containsKey(localPath))
		{
			return true;
		}
		return false;
	}

	public boolean isComplete()
	{
		// With no files the loop never runs, so an empty entry counts as complete.
		Iterator fileIter = localFiles.values().iterator();
		while (fileIter.hasNext())
		{
			LocalFile lf = (LocalFile)fileIter.next();
			if (!lf.status.equalsIgnoreCase(COMPLETESTATUS))
			{
				return false;
			}
		}
		
		return true;
	}
}
