/*
 * Reads part atom XML entries and caches every link whose resolved extension is "dwg" under a
 * local folder. The input is either one ".xml" file or a folder whose listed identifiers are each
 * read as entry XML. downloadFiles walks entries and their links, and for aspx or servlet links it
 * resolves the real file name before testing the extension. It then passes matching links to
 * downloadLink, which builds a FileMessage for the caching utility.
 */
package com.evrinex.script;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.search.common.util.CachingUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Download files from the provided part atom xml files, based on the provided 
 * extension.
 *
 */
public class PartAtomLinkDownloader
{
    /**
     * The cap holds per input file, because downloadFiles starts its counter at zero on each call;
     * a folder with 3 files can yield up to 600 downloads.
     */
    private static final int MAX_NUMBER_OF_DOWNLOADS    = 200;
    
    private static final String DEFAULT_FOLDER          = "/data/downloads";
    
    /**
     * Filled once by the static block below and only read afterwards.
     */
    private static Set<String> checkRealExtension	= new HashSet<String>();
	
    /*
     * For URLs with the extension aspx or servlet the real file name is resolved
     */
    static
	{
		checkRealExtension.add ("aspx");
		checkRealExtension.add ("servlet");
	}

    /**
     * Main method for running the PartAtomLinkDownloader.
     * 
     * @param args
     *            Should contain the name of the input XML file or folder.
     */
    public static void main (String[] args) throws Exception
    {
        String file;
        if (args.length != 0)
        {
            file    = args[0];
        }
        else
        {
            System.out.print ("Please enter a part atom file or folder: ");
            BufferedReader reader   = new BufferedReader (new InputStreamReader (System.in));
            file    = reader.readLine();
        }
        
        // The suffix test ignores case, so "Parts.XML" is read directly. Any other path is listed
        // as a folder, and every identifier in it is parsed as XML whatever its extension.
        if (file.toLowerCase().endsWith (".xml"))
        {
            downloadFiles (file, "dwg", MAX_NUMBER_OF_DOWNLOADS, DEFAULT_FOLDER);
        }
        else
        {
            IFileDownloader downloader	= FileFactory.getDownloaderInstance();
            List<String> files          = downloader.getFileIdentifiers (file);
            for (String innerFile : files)
            {
                downloadFiles (innerFile, "dwg", MAX_NUMBER_OF_DOWNLOADS, DEFAULT_FOLDER);
            }
        }
    }
    
    private static void downloadFiles (String file, String ext, int maxNumberOfDownloads, String baseFolder) throws Exception
    {
        // The reader is closed in the finally block even when an exception other than a download
        // failure escapes. That exception also ends main, so in folder mode the remaining files
        // are skipped.
        XMLEntryReader reader               = new XMLEntryReader (file);
        try
        {
        Entry entry                         = null;
        int currentNumberOfDownloads        = 0;
        // The inner break only leaves the link loop, so this condition is what stops reading
        // further entries once the cap is reached.
        while ((entry = reader.readEntry()) != null && currentNumberOfDownloads < maxNumberOfDownloads)
        {
            if (entry.getLinks() == null || entry.getLinks().isEmpty())
            {
            	continue;
            }
            
            for (Link link : entry.getLinks())
            {
            	String filename = null;
	        	String extension = IOUtils.getFileExtension (link.getHref(), "servlet");
	        	if (checkRealExtension.contains (extension))
				{
	        		// The URL is first transformed with the feed id, and the extension is
	        		// re-derived from the resolved name. This lets a handler link match when the
	        		// name it resolves to ends in the wanted extension.
	        		filename	= IOUtils.getRealFileName (Aggregators.tranformURL (link.getHref(), entry.getFeedId()));
	        		extension 	= IOUtils.getFileExtension (filename, extension);
				}
	        	else
	        	{
	        		filename	= IOUtils.extractFilename (link.getHref());
	        	}
	        	
	        	// Only the link's extension is lowercased, so ext must be given in lowercase:
	        	// "DWG" as ext would match nothing.
	        	if (extension.toLowerCase().equals (ext))
                {
	        		try
					{
						downloadLink (entry.getFeedId(), entry.getId(), filename, link.getHref(), baseFolder);
						// Counted only when downloadLink returns normally, so failed downloads do
						// not use up the cap.
						currentNumberOfDownloads++;
					}
					catch (Exception e)
					{
						// failed downloads are reported and skipped
						System.err.println ("Failed to download " + link.getHref() + ": " + e);
					}
	        		
                    if (currentNumberOfDownloads >= maxNumberOfDownloads)
                    {
                        break;
                    }
                }
            }
        }
        }
        finally
        {
            reader.close();
        }
    }
    
    private static void downloadLink (String feedId, String entryId, String filename, String href, String baseFolder) throws Exception
    {
        // The "{hosted}" placeholder is replaced by the content host base URL (setting
        // com.evrinex.content.host.url) before the file is cached under baseFolder.
        href    = href.replace ("{hosted}", com.evrinex.framework.util.PropertiesManager.getProperties().getProperty("com.evrinex.content.host.url", "http://content-host.example/content"));
        // The filename comes from downloadFiles, while the href is the expanded one, so both the
        // cached name and the fetched URL are settled before caching.
        FileMessage fileMessage = new FileMessage (feedId, entryId, filename, href, FileMessage.Protocol.HTTP);
        CachingUtil.cacheFile (baseFolder, fileMessage);
    }
}
