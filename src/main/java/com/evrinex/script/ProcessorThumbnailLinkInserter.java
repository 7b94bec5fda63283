package com.evrinex.script;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.BufferedEntryWriter;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/**
 * This class is used to fix entries whose rfa or rvt links are missing the thumbnail file, by
 * assigning them the thumbhosted link of the entry.
 *
 */
public class ProcessorThumbnailLinkInserter
{
	/**
	 * Main method that reads the input path and iterates over all files found under it, by reading
	 * entry after entry. If an entry has a thumbhosted link, its value is assigned as thumbnail file
	 * to every rfa or rvt link that has no thumbnail file. The entries are written to the output path.
	 *  
	 * @param args Arguments received from the command line.
	 * @throws Exception Exception thrown if an error occurs.
	 */
	public static final void main (String[] args) throws Exception
	{
		String inputPath	= null;
		String outputPath	= null;
		// Exactly two arguments are required; otherwise both paths are prompted for.
		if (args.length == 2)
		{
			inputPath	= args[0];
			outputPath	= args[1];
		}
		else
		{
			System.out.print ("Input path is: ");
			BufferedReader reader	= new BufferedReader (new InputStreamReader (System.in));
			inputPath	= reader.readLine();
			System.out.print ("Output path is: ");
			outputPath	= reader.readLine();
		}
		
		XMLEntryReader xmlEntryReader	= null;
		BufferedEntryWriter writer		= null;
		
		try
		{
			IFileDownloader download		= FileFactory.getDownloaderInstance();
			List<String> files				= download.getFileIdentifiers (inputPath);
			for (String file : files)
			{
				// The previous file's writer and reader are closed before the next pair is opened,
				// so only one pair is open at a time. The finally block closes the last pair.
				if (writer != null)
				{
					writer.close();
				}
				
				if (xmlEntryReader != null)
				{
					xmlEntryReader.close();
				}
				
				// Keeps the sub-path below inputPath. Example: inputPath "/in", file "/in/a/b.xml"
				// and outputPath "/out" give "/out/a/b.xml".
				writer			= new BufferedEntryWriter (outputPath + getRelativeFilename (inputPath, file));
				xmlEntryReader	= new XMLEntryReader (file);
				Entry entry		= null;
				while ((entry = xmlEntryReader.readEntry()) != null)
				{
					if (entry.getLinks() != null)
					{
						String thumbhosted	= null;
						for (Link link : entry.getLinks())
						{
							// Only the first thumbhosted link is used.
							if (Link.Relationship.THUMBHOSTED.equals (link.getRelationship()))
							{
								thumbhosted	= link.getHref();
								break;
							}
						}

						if (thumbhosted != null)
						{
							for (Link link : entry.getLinks())
							{
								// The type match is a case-insensitive substring test. Existing
								// thumbnail files are never overwritten.
								if (!StringUtil.isEmpty (link.getType()) &&
									(link.getType().toLowerCase().contains ("rfa") || link.getType().toLowerCase().contains ("rvt")) &&
									 StringUtil.isEmpty (link.getThumbnailFile()))
								{
									link.setThumbnailFile (thumbhosted);
								}
							}
						}
					}
					
					// Every entry is written, changed or not.
					writer.write (entry);
				}
			}
		}
		finally
		{
			if (writer != null)
			{
				writer.close();
			}
			
			if (xmlEntryReader != null)
			{
				xmlEntryReader.close();
			}
		}
	}
	
	/**
	 * Returns filename unchanged when either value is empty or filename does not contain
	 * inputPath.
	 */
	private static String getRelativeFilename (String inputPath, String filename)
	{
		if (StringUtil.isEmpty (inputPath) || StringUtil.isEmpty (filename))
		{
			return filename;
		}
		
		if (filename.contains (inputPath))
		{
			return filename.substring (inputPath.length());
		}
		
		return filename;
	}
}
