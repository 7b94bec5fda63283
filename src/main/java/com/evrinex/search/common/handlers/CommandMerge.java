package com.evrinex.search.common.handlers;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.plato.partatom.PartAtomWriter;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * @description   CommandMerge is used for merging DeleteFile into PartAtomFile
 * 
 *      usage       :: Merge c:/data/partatom/atom_file.xml c:/data/partatom/atom_file_remove.xml
 * 
 */
public class CommandMerge implements INetServerCommandHandler {

  public static final  String   COMMAND_MERGE                = "Merge";
  private static final String	USAGE = "usage:\n" + COMMAND_MERGE + 
  		" c:/data/partatom/atom_file.xml c:/data/partatom/atom_file_remove.xml";

  
	@Override
	public String usage() {
		return "Merge - " + USAGE;
	}
	
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		if (params == null || params.length != 2) {
			throw new IOException("Input parameters should contain shard file location and delete file location for merging");
		}
		String shardLocation = null;
	  String deleteFileLocation = null;

		shardLocation = params[0];
	  deleteFileLocation = params[1];
	  
  	if (StringUtil.isEmpty(shardLocation) || StringUtil.isEmpty(deleteFileLocation)) {
  		throw new IOException("Shard or delete file location is invalid");
  	}
  	
  	ArrayList<Entry> partAtomEntries = null;
  	List<String> deleteEntriesList = null;
  	ArrayList<Entry> mergedList = null;

  	try {
    	partAtomEntries = readPartAtomEntries(shardLocation);
    	deleteEntriesList = getDeleteEntryList(deleteFileLocation);
    	//No merging needs to be done
    	if (deleteEntriesList == null || deleteEntriesList.size() <= 0) {
    		ds.writeInt(NetServer.STANDARD_SUCCEESS_MESSAGE.length());
    		ds.writeBytes(NetServer.STANDARD_SUCCEESS_MESSAGE);
    		return;
    	}
    	
    	//Logic for merging
    	
    	//Generating hashset from deleteEntriesList so as to compare existence easily
    	HashSet<String> deleteEntriesSet = new HashSet<String>();
    	String feedIDForShard = partAtomEntries.get(0).getFeedId();
    	for (String deleteEntryID : deleteEntriesList) {
    		deleteEntriesSet.add(deleteEntryID);
    		deleteEntriesSet.add(EntryUtil.getUniqueEntryID(deleteEntryID, feedIDForShard));
    	}
    	
    	mergedList = getMergedList(partAtomEntries, deleteEntriesSet);

    	//Generating byte array for the merged part atom
    	byte[] mergedPartAtom = null;
    	
    	if (mergedList != null && !mergedList.isEmpty()) {
    		mergedPartAtom = PartAtomWriter.writePartAtom(mergedList);
    	} else {
    		mergedPartAtom = PartAtomWriter.writeEmptyPartAtom(partAtomEntries.get(0).getFeed());
    	}
    	
    	IFileUploader uploader = FileFactory.getUploaderInstance();
  		uploader.upload(shardLocation, mergedPartAtom);
    	
    } catch (PersistenceException e) {
    	ds.writeInt(NetServer.STANDARD_FAILURE_MESSAGE.length());
 	    ds.writeBytes(NetServer.STANDARD_FAILURE_MESSAGE);
 	    throw new IOException(e.getMessage());
    } catch (Exception e) {
    	ds.writeInt(NetServer.STANDARD_FAILURE_MESSAGE.length());
 	    ds.writeBytes(NetServer.STANDARD_FAILURE_MESSAGE);
 	    throw new IOException(e.getMessage());
    } finally {//Cleaning up the generated objects
    	
    	if (partAtomEntries != null) {
    		partAtomEntries.clear();
    		partAtomEntries = null;
    	}
    	
    	if (deleteEntriesList != null) {
    		deleteEntriesList.clear();
    		deleteEntriesList = null;
    	}
    	
    	if (mergedList != null) {
    		mergedList.clear();
    		mergedList = null;
    	}
    }
   
    ds.writeInt(NetServer.STANDARD_SUCCEESS_MESSAGE.length());
    ds.writeBytes(NetServer.STANDARD_SUCCEESS_MESSAGE);
	}
	
	/**
	 * Reads the partAtomLocation and returns a list of entries
	 * @param partAtomLocation location of partAtom file
	 * @return list of entries reades from partAtom
	 * @throws Exception exception reading partAtom
	 */
	private ArrayList<Entry> readPartAtomEntries(String partAtomLocation) throws Exception {
  	
  	ArrayList<Entry> partAtomEntries = new ArrayList<Entry>();
  	XMLEntryReader entryReader = new XMLEntryReader(partAtomLocation);

  	Entry entry = null;
  	while ((entry = entryReader.readEntry()) != null)
		{
  		partAtomEntries.add(entry);
		}
  	//Either partAtom feed is corrupted or something wrong with XMLEntryReader
  	if (partAtomEntries == null || partAtomEntries.size() <= 0) 
  		throw new PersistenceException("No entries found in part atom");
  	return partAtomEntries;
	}
	
	/**
	 * Returns a deleteEntryList from the DeleteFile on fileserver
	 * @param deleteFileLocation absolute path for delete file on the fileserver
	 * @return List of entryIDs in the DeleteFile
	 * @throws PersistenceException
	 */
	private List<String> getDeleteEntryList(String deleteFileLocation) throws PersistenceException {
		IFileDownloader downloader = null;
  	InputStream deleteFileStream = null;
		try {
  		IFileDownloader fileDownloader = FileFactory.getDownloaderInstance();
  		deleteFileStream = fileDownloader.downloadAsStream(deleteFileLocation);
  		if (deleteFileStream == null) {
  			throw new PersistenceException("Delete file could not be downloded for some unknown reason");
  		}
  		return (List<String>) XStream.getXStream().fromXML(deleteFileStream);
		} finally {
			try {
				if (deleteFileStream != null) {
					deleteFileStream.close();
					deleteFileStream = null;
				}
			} catch (IOException e) {
				//close failures are ignored
			}
		}
	}

	/**
	 * Returns merged list from the entries in PartAtom and the deleteEntriesSet
	 * @param partAtomEntries list of entries parsed from part atom
	 * @param deleteEntriesSet contains entry IDs set for the entries that needs to be removed from part atom
	 * @return list of entries in partAtom after merging
	 */
	private ArrayList<Entry> getMergedList(ArrayList<Entry> partAtomEntries, HashSet<String> deleteEntriesSet) {
		
		//part atom entries list is blank so no merging can be done
		if (partAtomEntries == null || partAtomEntries.size() <= 0) return null;
		//delete entries id set does not contain entries
		if (deleteEntriesSet == null || deleteEntriesSet.size() <= 0) return partAtomEntries;
		
		ArrayList<Entry> mergedList = new ArrayList<Entry>();
		String currentEntryID = null;
  	
  	for (Entry currentEntry : partAtomEntries) {
  		if (currentEntry == null) continue;
  		currentEntryID = currentEntry.getId();
  		//If entry has an ID and the entry doesnt exist either with or without the feedID in delete entries
  		//Then that entry will be added to the new list being generated
  		if (StringUtil.isEmpty(currentEntryID) || (deleteEntriesSet.contains(currentEntryID) 
  				|| deleteEntriesSet.contains(EntryUtil.getUniqueEntryID(currentEntryID, currentEntry.getFeedId())))) continue;
  		mergedList.add(currentEntry);
  	}
  	
  	return mergedList;
	}

} //class
