/*
 * Groups the spreadsheet cells that name local files by entry id and tracks their upload status.
 * add builds one FeedEntry per id. getNextLocalFile hands out a file whose status is still empty.
 * updateStatus marks a path complete and drops entries whose files are all complete. toXML
 * serialises whatever entries remain.
 */
package com.evrinex.plato.upload;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;

import java.util.HashMap;
import java.util.Iterator;

public class Feed
{
	public String feedId = "";
	
	/**
	 * Keyed by entry id, and each id maps to one FeedEntry, which is created on the first add for
	 * that id.
	 */
	public HashMap<String, FeedEntry> entries = new HashMap<String, FeedEntry>();
	
	public String toXML()
	{
		// Spreadsheet coordinates, the local path and the entry id are left out of the XML, so
		// each file is written only with its status and filename under its map key.
		XStream.omitField("rowIndex", LocalFile.class);
		XStream.omitField("colIndex", LocalFile.class);
		XStream.omitField("sheetIndex", LocalFile.class);
		XStream.omitField("localPath", LocalFile.class);
		XStream.omitField("entryId", FeedEntry.class);
		return XStream.toXML(this);
	}
	
	public void add(String entryid, LocalFile lf)
	{
		if (!entries.containsKey(entryid))
		{
			FeedEntry ent = new FeedEntry();
			ent.entryId = entryid;
			ent.add(lf);			
			entries.put(entryid, ent);
		}
		else
		{
			FeedEntry ent = entries.get(entryid);
			ent.add(lf);
		}
	}

	public void updateStatus(String localPath)	{		
		Iterator entryIterator = entries.values().iterator();
		while(entryIterator.hasNext())
		{
			FeedEntry e = (FeedEntry)entryIterator.next();
			if (e.contains(localPath))
			{
				e.setComplete(localPath);
			}
			
			if (e.isComplete())
			{
				// Removal goes through the iterator, so the map can shrink while it is walked; an
				// entry with no files counts as complete and is dropped as well.
				entryIterator.remove();
			}
		}	
	}

	public LocalFile getNextLocalFile()
	{
		if (entries.isEmpty())
			return null;
		
		Iterator entryIterator = entries.values().iterator();
		while(entryIterator.hasNext())
		{
			FeedEntry e = (FeedEntry)entryIterator.next();
			Iterator keyIterator = e.localFiles.keySet().iterator();
			while (keyIterator.hasNext())
			{
				String localPath = keyIterator.next().toString();
				LocalFile localFile = e.localFiles.get(localPath);
				// Map iteration order is not defined, so which pending file comes back first is
				// not fixed; null means the feed is empty or every file already has a status.
				if (StringUtil.isEmpty(localFile.status))
				{
					if (StringUtil.isEmpty(localFile.localPath))
					{
						//fill in the path from the map key
						localFile.localPath = localPath;
					}
					return localFile;
				}					
			}
		}
		return null;
	}
}
