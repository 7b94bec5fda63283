package com.evrinex.search.precrawler.shard;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.plato.partatom.PartAtomWriter;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.util.ShardUtil;
import com.evrinex.search.precrawler.PreCrawlerConstants;
import com.evrinex.seek.common.entry.Entry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class contains methods to manage the sharding operation 
 * for the input received from (prepare crawl job application) 
 * and creates shard files, delete shard files, and all other data 
 * that can help a crawler in crawling feeds.
 */
public final class ShardManager
{
	private final static Logger LOGGER = Logger.getLogger(ShardManager.class);
	
	private IFileDownloader downloader = null;
	private IFileUploader uploader = null;
	/**
	 * nextFolderVersion and versionsFolderLocation are set per feed by createNewVersionFolder and
	 * read later by processEntries, so one instance holds only one feed's state at a time;
	 * concurrent calls on one instance would mix them.
	 */
	private String nextFolderVersion = null;
	private String versionsFolderLocation = null;
	
	/**
	 * This is a map of entry ID to shard location (relative path).
	 */
	private Map<String, String> entryToShardMap = null;
	
	/**
	 * This method returns a feed ID string from the given shard 
	 * folder path.
	 * @param shardFolder a string containing complete path of a shard folder.
	 * @param retainPathDelimiter a flag to indicate whether a path delimiter 
	 * '/' is requires to be part of the returned feed ID string, or not.
	 * @return the feed ID from the given shard folder path, if found.
	 */
	public static String getFeedIDFromShardFolder(final String shardFolder, boolean retainPathDelimiter) {
		
	    String feedID = null;
	    
	    // shardFolder must not be null. Returns null when the pre-crawler location or "versions"
	    // is not found in it.
	    int start = shardFolder.indexOf(PreCrawlerConstants.PRECRAWLER_FOLDER_LOCATION);
	    if (start != -1) {
	        start += PreCrawlerConstants.PRECRAWLER_FOLDER_LOCATION.length();
	        // "versions" is searched from the start of the whole string. For
	        // "<location>abcd/1234/versions/5/" the result is "abcd/1234/" with the delimiter
	        // kept.
	        int end = shardFolder.indexOf("versions");
	        if (end != -1) {
	        	if (retainPathDelimiter) {
	        		feedID = shardFolder.substring(start, end);
	        	} else {
	        		// replaceAll takes a regex, but "/" has no special meaning there, so this
	        		// removes every slash: "abcd/1234/" becomes "abcd1234".
	        		feedID = shardFolder.substring(start, end).replaceAll("/", "");
	        	}
	        }
	    }
	    return feedID;
	}
	
	/**
	 * This method returns a feed ID string from the given shard 
	 * folder path with removing the path delimiter '/' from the 
	 * returned ID string. For a feed ID string with path delimiter 
	 * '/', refer to <code>getFeedIDFromShardFolder</code> method. 
	 * @param shardFolder a string containing complete path of a shard folder.
	 * @return the feed ID from the given shard folder path, if found.
	 * @see #getFeedIDFromShardFolder(String, boolean)
	 */
	public static String getFeedIDFromShardFolder(final String shardFolder) {
		return getFeedIDFromShardFolder(shardFolder, false);
	}
	
    /**
     * Processes raw part atom input file and creates shard files, delete 
     * shard files and other crawler specific data for each feed identified in the input file.
     * @param rawPartAtomLocation a string with complete path of the pre-crawler input file.
     * @return an instance of <code>ShardInformationHolder</code> that contains data about 
     * new shard files and corresponding delete shard files created as a result of this operation.
     * @throws ShardException if any error occurs while processing the pre-crawler input file.
     * @see com.evrinex.search.precrawler.shard.ShardInformationHolder
     */
    public ShardInformationHolder processRawPartAtom(String rawPartAtomLocation) throws ShardException
    {
    	try {
    		List<String> allFeedsShardFiles = new ArrayList<String>();
    		List<String> allFeedsDeleteFiles = new ArrayList<String>();
    		XMLEntryReader entryReader = new XMLEntryReader(rawPartAtomLocation);
    		Entry entry = null;
    		String lastFeedId = null;
    		List<Entry> feedEntries = new ArrayList<Entry>();
    		String shardName = null;
    		int shardNumber = 0;    		
    		// One timestamp serves the whole run, so within a feed only shardNumber tells the
    		// shard names apart.
    		Date currentTime = new Date();
    		
    		String newVersionFolderLocation = null;
    		// Maps an old shard location to the entry IDs to drop from it. It accumulates over all
    		// chunks of the current feed and is cleared on a feed change, so later chunks rewrite
    		// earlier delete files and the same path can appear more than once in the result.
    		HashMap<String, ArrayList<String>> oldShardIDToDeleteEntriesMap = new HashMap<String, ArrayList<String>>();
    		while((entry = entryReader.readEntry()) != null) {
    			// An entry without a feed cannot be placed, so the run stops. The ShardException
    			// is rethrown below without wrapping.
    			if (entry.getFeed() == null) {
    				throw new ShardException("feed should not be null. entry id is: " + entry.getId());
    			}
    			// lastFeedId starts null, so the first entry always sets up a version folder here.
    			// Each feed's entries are expected to be contiguous: a feed ID that reappears
    			// later gets another version folder, and its numbering restarts at 0.
    			if (!entry.getFeed().getId().equals(lastFeedId)) {
    				// The previous feed's remaining entries must be flushed before line 222
    				// overwrites the folder and the version fields.
    				if (feedEntries.size() != 0) {
    					LOGGER.info("Logging all feed entries for feedId'"
    			    			+ lastFeedId
    			    			+ "' number is:"
    			    			+ feedEntries.size());
    					shardName = ShardUtil.getNewShardName(currentTime,
    							String.valueOf(shardNumber));
    					processEntries(feedEntries, newVersionFolderLocation,
    							shardName, allFeedsShardFiles,
    							allFeedsDeleteFiles,
    							oldShardIDToDeleteEntriesMap);
    					feedEntries.clear();
    				}
    				// Clearing this after the flush keeps the previous feed's old shards out of
    				// the next feed's delete files.
    				oldShardIDToDeleteEntriesMap.clear();
    				// The order matters: the new version N+1 is read from last-version.version,
    				// then folder N is copied into it so existing shards and the map carry
    				// forward. For example, a stored "4" gives ".../versions/5/" copied from
    				// ".../versions/4/".
    				newVersionFolderLocation = createNewVersionFolder(entry.getFeed().getId());
    				copyVersion(getLastFolderVersionFromNewVersion(newVersionFolderLocation), newVersionFolderLocation);
    				shardNumber = 0;
    				lastFeedId = entry.getFeed().getId();
    			}
    			// The check runs before the add, so each shard holds at most SHARD_MAX_CAPACITY
    			// entries. With capacity C, 2C+1 entries of one feed give shards 0 and 1 with C
    			// entries each and shard 2 with one entry.
    			if (feedEntries.size() >= PreCrawlerConstants.SHARD_MAX_CAPACITY) {
	    			LOGGER.info("Logging all feed entries for feedId'"
	    			        + entry.getFeed().getId()
	    			        + "' number is:"
	    			        + feedEntries.size());
	    			shardName = ShardUtil.getNewShardName(currentTime, String.valueOf(shardNumber));
	    			processEntries(feedEntries, newVersionFolderLocation, shardName, allFeedsShardFiles,
	    					allFeedsDeleteFiles, oldShardIDToDeleteEntriesMap);
	    			feedEntries.clear();
	    			shardNumber++;
	    		}
    			feedEntries.add(entry);
    		}
    		// The loop only flushes on a feed change or a full chunk, so the last chunk of the
    		// last feed is written here.
    		if (!feedEntries.isEmpty()) {
    			LOGGER.info("Logging all feed entries for feedId'"
    					+ lastFeedId + "' number is:" + feedEntries.size());		
    			shardName = ShardUtil.getNewShardName(currentTime, String.valueOf(shardNumber));	
    			LOGGER.info("Logging info: " 
        						+ "feedEntries size: '" + feedEntries.size() + "'  "
        						+ "newVersionFolderLocation: '" + newVersionFolderLocation + "'  "
        						+ "shardName: '" + shardName + "'.");
    			processEntries(feedEntries, newVersionFolderLocation, shardName, allFeedsShardFiles,
						allFeedsDeleteFiles, oldShardIDToDeleteEntriesMap);
    		}
    		// With no entries in the input, both lists are empty, not null.
    		ShardInformationHolder shardInformationHolder = null;
    			shardInformationHolder = new ShardInformationHolder();
    			shardInformationHolder.newShardFileLocations = allFeedsShardFiles;
    			shardInformationHolder.removalShardFileLocations = allFeedsDeleteFiles;
    		return shardInformationHolder;
    		
    	} catch (ShardException e) {
    		// Rethrown unwrapped so its own message is kept.
    		throw e;
    	} catch (Exception e) {
    		throw new ShardException(e);
    	}
    }
    
    
//**********************************************************************************************
//**********************************************************************************************
//**************** All methods following are private
//**********************************************************************************************
//**********************************************************************************************
    
    /**
	 * Returns the file downloader present in the file-client framework.
	 * 
	 * @return an instance of <code>IFileDownloader</code>, which is used to download input 
	 * files used by the pre-crawler application.
	 * @throws PersistenceException in the case of anything wrong is encountered while creating 
	 * the downloader.
	 */
	private IFileDownloader getDownloader() throws PersistenceException
	{
		// Created once on first use and then reused. A null from the factory becomes a
		// PersistenceException instead of a later NullPointerException.
		if (downloader == null) {
			downloader = FileFactory.getDownloaderInstance();
			if (downloader == null) {
				throw new PersistenceException("Cannot create downloader instance for unknown reason");
			}
		}
		return downloader;
	}
	
	/**
	 * Returns the file uploader present in the file-client framework.
	 * 
	 * @return an instance of <code>IFileUploader</code>, which is used to upload output files 
	 * generated by the pre-crawler application.
	 * @throws PersistenceException in the case of anything wrong is encountered while creating 
	 * the uploader.
	 */
	private IFileUploader getUploader() throws PersistenceException
	{
		// Created once on first use and then reused, the same way as the downloader.
		if (uploader == null) {
			uploader = FileFactory.getUploaderInstance();
			if (uploader == null) {
				throw new PersistenceException("Cannot create uploader instance for unknown reason");
			}
		}
		return uploader;
	}
    
    /**
     * This method creates new version folder for each feed. The returned folder is in the 
     * following format:
     * [precrawler-location]/[first 4 characters]/[next 4 characters of the hashed feed id]/versions/[new version folder]
     * 
	 * @param feedID - The ID of the feed for which the folder must be created. It is hashed 
	 * with FNV-1a (32 bit) to build the folder path.
     * @return the full path of newly created folder so that the files generated for the feed ID in 
     * operation can be written in the folder.
     * @throws EncodingException if an error occurs during the encoding of the given feed ID.
     * @throws PersistenceException if an error occurs in creating a new version folder.
     * @throws UnsupportedEncodingException Encoding exception.
     */
	private String createNewVersionFolder(final String feedID)
		throws EncodingException, PersistenceException, UnsupportedEncodingException
	{
		String newVersionFolderLocation = null;
		String hashedFeedID = null;
		hashedFeedID = EncodingUtil.encode(feedID, EncodingUtil.ALGO.FNV1A32);
		if (StringUtil.isEmpty(hashedFeedID)) {
			throw new EncodingException("could not hash feed ID for unknown reason");
		}
		
		String preCrawlerFolder = PreCrawlerConstants.PRECRAWLER_FOLDER_LOCATION;
		if (StringUtil.isEmpty(preCrawlerFolder)) {
			new ShardException("Could not find pre crawler folder location");
		}
		
		newVersionFolderLocation = preCrawlerFolder.endsWith("/") ?
								   preCrawlerFolder :
								   preCrawlerFolder + "/";
		
		// The hash must have at least 8 characters; a shorter one throws
		// StringIndexOutOfBoundsException, which processRawPartAtom wraps. For hash "abcd1234"
		// this gives "<location>/abcd/1234/versions/".
		newVersionFolderLocation += hashedFeedID.substring(0, 4) + "/" + hashedFeedID.substring(4, 8) + "/";
		newVersionFolderLocation += "versions/";
		// Kept so saveLastVersionFile can write last-version.version beside the numbered folders.
		versionsFolderLocation = newVersionFolderLocation;
		// No stored version gives "-1", so the first folder is "0".
		nextFolderVersion = getNextFolderVersion(newVersionFolderLocation);
		newVersionFolderLocation += nextFolderVersion + "/";
		
		return newVersionFolderLocation;
	}
	
	/**
	 * Saves the version number corresponding to the next version folder in the 
	 * last-version.version file.
	 * @param versionsFolderLocation The location where last-version.version file is located (folder)
	 * @param newFolderVersion Next version number that needs to be stored.
	 * @throws PersistenceException if an error occurs during file upload operation.
	 * @throws UnsupportedEncodingException Thrown when new folder version string encoding using UTF-8 ecoding.
	 */
	private void saveLastVersionFile(String versionsFolderLocation, String newFolderVersion)
		throws PersistenceException, UnsupportedEncodingException
	{
		String lastVersionFileLocation = versionsFolderLocation.endsWith("/") ?						  
										 versionsFolderLocation :
										 versionsFolderLocation + "/";
		lastVersionFileLocation += "last-version.version";
		// This is written after every successful chunk, so the next run starts from this folder's
		// version.
		getUploader().upload(lastVersionFileLocation, newFolderVersion.getBytes("UTF-8"));
	}
	
	/**
	 * Generates the last version folder name from the new version folder name.
	 * The last version folder name is found by simply reducing the last version 
	 * number found at the end of new version folder name.
	 * In other words, the last version folder name is similar to the new version 
	 * folder name except that the last version number must be less than the last 
	 * version number in new version folder name by 1.
	 * @param newFolderVersion the new folder name created for the feed.
	 * @return the last version folder name.
	 */
	private String getLastFolderVersionFromNewVersion(String newFolderVersion)
	{
		String lastFolderVersion = null;
		int lastSlashIndex = -1;
		
		// ".../versions/5/" gives ".../versions/4/"; ".../versions/0/" gives ".../versions/-1/". A
		// non-numeric last segment throws NumberFormatException.
		lastSlashIndex = newFolderVersion.endsWith("/") ?
						newFolderVersion.substring(0, newFolderVersion.length() - 1).lastIndexOf("/")
						: newFolderVersion.lastIndexOf("/");
		
		String thisFolderVersion = newFolderVersion.substring(lastSlashIndex + 1);
		thisFolderVersion = thisFolderVersion.replace("/", "");
		lastFolderVersion = String.valueOf(Integer.parseInt(thisFolderVersion) - 1);
		String oldFolderVersionPath = newFolderVersion.substring(0, lastSlashIndex + 1) +
									  lastFolderVersion + "/";
		return oldFolderVersionPath;
	}
	
	/**
	 * Reads the last-version.version file and returns the last version used 
	 * in the last processing. 
	 * @return -1 if the last-version file is not found or is discovered to be 
	 * empty which essentially means we want to start from the very beginning.
	 * @param versionsFolderLocation - The location of the versions folder
	 */
	private String getLastFolderVersion(String versionsFolderLocation)
	{
		String lastFolderVersion = null;		
		String lastVersionFileLocation = versionsFolderLocation.endsWith("/") ?						  
										 versionsFolderLocation :
										 versionsFolderLocation + "/";
		lastVersionFileLocation += "last-version.version";
		byte[] lastVersionBytes = null;
		try {
			// A missing file and a failed download are treated the same way, as no history, which
			// restarts numbering at 0.
			lastVersionBytes = getDownloader().download(lastVersionFileLocation);
		} catch (FileNotFoundException e) {
			lastVersionBytes = null;
		} catch (PersistenceException e) {
			lastVersionBytes = null;
		}
		if (lastVersionBytes != null && lastVersionBytes.length > 0) {
			// The content is taken as-is, so surrounding whitespace or a newline makes parseInt
			// fail in getNextFolderVersion.
			lastFolderVersion = new String(lastVersionBytes);
		} else {
			lastFolderVersion = String.valueOf(-1);
		}
		return lastFolderVersion;
	}
    
    /**
	 * Downloads and increments the version number to be used in next invocation.
	 * @param versionsFolderLocation - The location of the versions folder
	 * @return the last version incremented by one.
	 * @throws PersistenceException if the last version file does not contain a valid version number.
	 */
    private String getNextFolderVersion(String versionsFolderLocation) throws PersistenceException
    {  
		int lastVersion = -1;
		try {
			// "4" gives "5" and "-1" gives "0".
			lastVersion = Integer.parseInt(getLastFolderVersion(versionsFolderLocation));
		} catch (NumberFormatException e) {
			// Unreadable content stops the run instead of silently restarting at version 0.
			throw new PersistenceException("Last version file was corrupted and does not contain valid version information");
		}
		
		return String.valueOf((lastVersion + 1));
    }
    
    /**
     * Uses the file utility to copy an existing version of feed to a new version. 
     * Uses a try-catch block to account for the case when there is no existing feed.
     * @param oldVersionFolderLocation the folder name from where the files needs to be copied
     * @param newVersionFolderLocation the folder name to where the files needs to be copied
     * @throws PersistenceException if an error occurs during downloading or uploading.
     */
    private void copyVersion(final String oldVersionFolderLocation,
			final String newVersionFolderLocation)
		throws PersistenceException
	{
		List<String> oldShardFilesList = null;
		try {
			// A listing failure or a missing folder means there is no previous version to copy.
			oldShardFilesList = getDownloader().getFileIdentifiers(oldVersionFolderLocation);
		} catch (PersistenceException e) {
			oldShardFilesList = null;
		} catch (FileNotFoundException fne) {
			oldShardFilesList = null;
		}
		// Copying happens only when the old folder lists at least one file, so the "-1" folder of
		// a new feed is never copied. A failure during the copy itself is fatal.
		if (oldShardFilesList != null && oldShardFilesList.size() > 0) {
			try {
				FileFactory.getFileUtilityInstance().copy(oldVersionFolderLocation,	newVersionFolderLocation);
			} catch (IOException e) {
				throw new PersistenceException(e);
			}
		}
	} 
    
    /**
     * Creates entryToShardMap map object reading the file location.
     * @param versionFolderLocation the location of the current feed files
     * @throws PersistenceException if an error occurs while creating/downloading file downloader.
     */
    private void getEntryToShardMap(final String versionFolderLocation)
    throws PersistenceException
    {
		// The map loads only while null. processEntries resets it after every chunk, so each chunk
		// reads the map saved by the chunk before it from the new version folder.
		if (entryToShardMap == null) {
			InputStream mapXmlStream = null;
			try {
				mapXmlStream = getDownloader().downloadAsStream(getEntryToShardMapFileLocation(versionFolderLocation));
				if (mapXmlStream != null) {
					// The stored XML must hold a map from entry ID to shard name; the cast is
					// unchecked.
					entryToShardMap = (Map<String, String>)XStream.getXStream().fromXML(mapXmlStream);
				}
			}  catch (PersistenceException e) {
				// With no readable map every entry counts as new, so no delete files are produced.
				LOGGER.warn("The entryToShardMap could not be created for version " +
						"location: '" + versionFolderLocation + "'.");
			}  finally {
				// This runs in finally, so the map is non-null even when the stream is null or
				// parsing throws.
				if (entryToShardMap == null) {
					entryToShardMap = new HashMap<String, String>();
				}
				try {
					if (mapXmlStream != null) {
						mapXmlStream.close();
						mapXmlStream = null;
					}
				} catch (IOException log) {
					LOGGER.info("Exception caught while closing shard map xml stream", log);
				}
			}
		}
    }

    /**
     * Gives the location (folder) of Entry-To-Shard-Map.xml file. 
     * Used to create and update the entry to shard map.
     * @param versionFolderLocation - This should be the new version folder or existing one.
     * @return the location of entry to shard map xml file.
     */
	private String getEntryToShardMapFileLocation(String versionFolderLocation)
    {
    	String entryToShardMapLocation = null;
		entryToShardMapLocation = versionFolderLocation.endsWith("/") ?
								 versionFolderLocation :
								 versionFolderLocation + "/";
		entryToShardMapLocation += "Entry-To-Shard-Map.xml";  
    	return entryToShardMapLocation;
    }
    
    /**
     * Saves the entry to shard map as an xml file in version folder.
     * @param versionFolderLocation - The location of the current feed's folder.
     * @param entryToShardMap - the map to be saved.
     * @throws UnsupportedEncodingException Thrown when xml map string encoding using UTF-8 ecoding.
     * @throws PersistenceException if an error occurs while creating/downloading file uploader.
     */
    private void saveEntryToShardMap(String versionFolderLocation,
    		Map<String, String> entryToShardMap)
		throws PersistenceException, UnsupportedEncodingException
	{
		String xmlMap = null;
		xmlMap = XStream.toXML(entryToShardMap);
		getUploader().upload(getEntryToShardMapFileLocation(versionFolderLocation)
				, xmlMap.getBytes("UTF-8"));
	}
    
    /**
     * Process glob of entries by storing them in a shard. It also records the shard and 
     * delete file locations and saves the entry to shard map.
     * @param entriesInFeed - list of entries for a particular feed
     * @param newVersionFolderLocation - the folder where the resulting files are to be stored
     * @param shardName - the name of the shard
     * @param shardLocationsList - List of shard file names 
     * @param deleteFilesList - List of delete file names
     * @throws IllegalArgumentException if an error occurs while finding names of previous shard files 
     * while creating a map of old shard ID to delete entries.
     * @throws ShardException if an error occurs while finding names of previous shard files 
     * while creating a map of old shard ID to delete entries.
     * @throws EncodingException if an error occurs while encoding the delete file names in 
     * XML format.
     * @throws UnsupportedEncodingException Shard file not uploaded successfully.
     */
    private void processEntries(List<Entry> entriesInFeed,
			String newVersionFolderLocation, String shardName,
			List<String> shardLocationsList,
			List<String> deleteFilesList,
			HashMap<String, ArrayList<String>> oldShardIDToDeleteEntriesMap)
		throws IllegalArgumentException, ShardException, EncodingException, UnsupportedEncodingException
	{
    	// An empty chunk writes nothing and does not advance last-version.version.
    	if (entriesInFeed == null || entriesInFeed.isEmpty()) {
    		// DO NOTHING
    	} else {
    		try {
	    		ArrayList<String> allDeleteFiles = new ArrayList<String>();
	    		
	    		String[] deleteFiles = processEntriesInRawPartAtom(entriesInFeed
	    				, newVersionFolderLocation, shardName, oldShardIDToDeleteEntriesMap);
	    		
	    		if (deleteFiles != null && deleteFiles.length > 0) {
	    			for (int j = 0; j < deleteFiles.length; j++) {
	    				allDeleteFiles.add(deleteFiles[j]);
	    			}
	    		}
	    		
	    		String completePath = newVersionFolderLocation.endsWith("/") ?
									  newVersionFolderLocation :
									  newVersionFolderLocation + "/";
	    		completePath += shardName;
	    		// This path matches the upload path used in processEntriesInRawPartAtom.
	    		shardLocationsList.add(completePath); 
	    			    		
	    		deleteFilesList.addAll(allDeleteFiles);
	    		// Saved only after the shard and delete files are uploaded, so the next run builds
	    		// on this folder.
	    		saveLastVersionFile(versionsFolderLocation, nextFolderVersion);
	    		
	    		try {
					saveEntryToShardMap(newVersionFolderLocation, entryToShardMap);
				} catch (UnsupportedEncodingException e) {
					throw new EncodingException(e);
				}
			} catch (PersistenceException e) {
				LOGGER.error("Error persisting !!!! "
								+ "folder location: '" + newVersionFolderLocation + "'.\n"
								+ "starting entry id: '" + entriesInFeed.get(0) + "'\n"
								+ "ending entry id: '" + entriesInFeed.get(entriesInFeed.size() - 1) + "'.", e);
				throw new ShardException(e);
			} finally {
				// The reset runs in finally, on success and failure alike, so the next chunk
				// reloads the map from its last saved state.
				if (entryToShardMap != null) {
					entryToShardMap.clear();
					entryToShardMap = null;
				}
			}
    		
    	}
    }
    
    /**
     * Writes the raw part atom entries into a new shard file and updates the entry to shard map.
     * @param rawPartAtomEntries - the list of raw part atom entries
     * @param versionFolderLocation - This should be the new version folder or existing one.
     * @return locations of the delete files written for old shards, or null if there are none.
     * @throws PersistenceException  Thrown when occurs error while creating file download/uploader object.
     */
    private String[] processEntriesInRawPartAtom(List<Entry> rawPartAtomEntries,
    											 String versionFolderLocation,
    											 String newShardLocation,
    											 HashMap<String, ArrayList<String>> oldShardIDToDeleteEntriesMap)
		throws PersistenceException
	{
    	getEntryToShardMap(versionFolderLocation);
    	
    	for (Entry currentEntry : rawPartAtomEntries) {
    		String entryID = null;
    		entryID = currentEntry.getId();
    		String oldShardLocation = null;
    		oldShardLocation = entryToShardMap.get(entryID);
    		// An entry already mapped to a shard, including one written earlier in this run, is
    		// queued for removal from that shard.
    		if (!StringUtil.isEmpty(oldShardLocation)) {
    			LOGGER.info("old entry: '" + entryID + "' oldShardLocation: '" + oldShardLocation + "'.");
	    		ArrayList<String> deleteEntryIDList = null;
	    		deleteEntryIDList = oldShardIDToDeleteEntriesMap.get(oldShardLocation);
    			if (deleteEntryIDList == null) {
		    		deleteEntryIDList = new ArrayList<String>();
		    	}
    			deleteEntryIDList.add(entryID);
		    	// The put is needed when the list was just created; for an existing list it is a
		    	// no-op.
		    	oldShardIDToDeleteEntriesMap.put(oldShardLocation, deleteEntryIDList);
    		} else {
    			LOGGER.info("new entry: '" + entryID + "'.");
    		}
    		// Every entry now points to the new shard name. processEntries persists the map after
    		// this returns.
    		entryToShardMap.put(entryID, newShardLocation); // Remember to save this map
    	}
    	
    	try {
    		byte[] newShardBytes = PartAtomWriter.writePartAtom(rawPartAtomEntries);
    		getUploader().upload(versionFolderLocation.endsWith("/")
						 ? versionFolderLocation + newShardLocation
						 : versionFolderLocation + "/" + newShardLocation
    				, newShardBytes);
    	} catch (Exception e) {
    		// Any failure while writing or uploading the shard surfaces as PersistenceException.
    		throw new PersistenceException(e);
    	}

		// Delete files are written from the whole accumulated map, not only from this chunk's
		// entries.
		if (!(oldShardIDToDeleteEntriesMap == null || oldShardIDToDeleteEntriesMap.isEmpty())) {
			try {
				return saveDeleteShardFiles(versionFolderLocation
    				, oldShardIDToDeleteEntriesMap);
			} catch (UnsupportedEncodingException e) {
				throw new PersistenceException(e);
			}
		} else {
			return null;
		}
	}
    
    /**
     * Creates XML file representing entries that needs to be deleted from the shard based on old shard ID.
     * @param versionFolderLocation - This should be the new version folder or existing one.
     * @param shardToDeleteEntriesMap - map of shard ID to entries that need to be deleted.
     * @return list of location of delete files.
     * @throws UnsupportedEncodingException Thrown when shard string encoding using UTF-8 enconding.
     * @throws PersistenceException Thrown when occurs error while creating file download/uploader object.
     */
    private String[] saveDeleteShardFiles(String versionFolderLocation,
    		Map<String, ArrayList<String>> shardToDeleteEntriesMap)
		throws UnsupportedEncodingException, PersistenceException
	{
    	if (shardToDeleteEntriesMap != null && shardToDeleteEntriesMap.size() > 0) {
    		Iterator<Map.Entry<String, ArrayList<String>>> itr = shardToDeleteEntriesMap.entrySet().iterator();
    		Map.Entry<String, ArrayList<String>> currentEntry = null;
    		String shardID = null;
    		// There is one delete file per old shard, in HashMap iteration order, which is
    		// unspecified.
    		String[] deleteFiles = new String[shardToDeleteEntriesMap.size()];
    		int deleteFileIndex = 0;
    		String completePath = null;
    		while (itr.hasNext()) {
    			currentEntry = itr.next();
    			shardID = currentEntry.getKey();
    			completePath = versionFolderLocation.endsWith("/") ?
						   versionFolderLocation :
						   versionFolderLocation + "/";
    			// The delete file goes into the new version folder, next to the copied shard it
    			// refers to.
    			completePath += getDeleteFileNameForShard(shardID);
    			deleteFiles[deleteFileIndex] = completePath;
	    		ArrayList<String> entriesToBeDeleted = currentEntry.getValue();
				
	    		String deletEntriesXml = XStream.getXStream().toXML(entriesToBeDeleted);
	    		// An existing delete file of the same name, for example from an earlier chunk, is
	    		// overwritten.
	    		getUploader().upload(completePath, deletEntriesXml.getBytes("UTF-8"));
	    		
	    		deleteFileIndex++;
    		}
    		return deleteFiles;
    	} else {
    		return null;
    	}
	}
    
    /**
     * Returns delete file name corresponding to a shard file name.
     * @param shardID - file name of shard.
     * @return corresponding delete file name.
     */
    private String getDeleteFileNameForShard(String shardID)
    {
    	int dotIndex = -1;
    	// The shard name must contain a dot. Without one, lastIndexOf returns -1 and substring
    	// throws. "abc.xml" gives "abc_REMOVE.xml"; "a.b.xml" gives "a.b_REMOVE.xml".
    	dotIndex = shardID.lastIndexOf(".");
    	return shardID.substring(0, dotIndex) + "_REMOVE" + ".xml";
    }
}
