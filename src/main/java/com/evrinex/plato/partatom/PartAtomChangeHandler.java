/*
 * Keeps one part atom in memory as a list of entries plus a map from entry id to list position,
 * and lets callers change it in a set order: setPartAtomStream parses the bytes with
 * PartAtomReader and builds the map, startChanging opens an edit, edit calls work on the list, and
 * stopChanging writes the result with PartAtomWriter and closes the edit. Deleted entries are set
 * to null rather than removed, so map positions stay valid until stopChanging compacts the list
 * and rebuilds the map. When deleteEntries fails, the stored original bytes are parsed again and
 * every change since setPartAtomStream is discarded.
 */
package com.evrinex.plato.partatom;

import com.evrinex.framework.util.NameValuePair;
import com.evrinex.seek.common.entry.Entry;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class PartAtomChangeHandler implements IPartAtomChangeHandler
{
	/**
	 * Logger for this class
	 */
	private static final Logger LOGGER = Logger.getLogger(PartAtomChangeHandler.class);
	
	/**
	 * Deleted slots hold null until stopChanging removes them.
	 */
	private ArrayList<Entry> entries;	
	private boolean hasChangeStarted;
	/**
	 * Keeps its positions for deleted ids too, so they still resolve until the map is rebuilt.
	 */
	private HashMap<String, Integer> entryIDToIndexInEntries;
	/**
	 * Kept so recoverFromException can parse the unchanged part atom again.
	 */
	byte[] partAtomStream;

	@Override
	public void deleteEntries(ArrayList<String> entryIDsToBeDeleted) throws Exception 
	{
		try
		{
			validateChangeHasStarted();
			if(entryIDsToBeDeleted == null || entryIDsToBeDeleted.size() <= 0)
			{
				throw new IllegalArgumentException("Null or empty entry id array to be deleted");
			}
			
			
			StringBuffer failedEntries = new StringBuffer();
			// Each id is tried on its own and failures are collected, so every valid id is still
			// nulled. Null or empty ids fail and are reported without their id.
			for(String entryID : entryIDsToBeDeleted)
			{
				try
				{
					if (entryID == null || entryID.length() <= 0)									
					{											
						throw new Exception("invalid entry id found in the delete list");										
					}	
					// A nulled or repeated id is still in the map, so deleting it again succeeds
					// with no error.
					Integer indexInEntries = -1;
					indexInEntries = entryIDToIndexInEntries.get(entryID);					
					if(indexInEntries == null)
					{
						throw new Exception("Entry cannot be found in the part atom");
					}						
					entries.set(indexInEntries, null);		
					LOGGER.info(String.format("Entry %s is deleted from part atom" ,  entryID));			
				}
				catch (Exception e)
				{
					if (entryID != null && entryID.length() > 0)
					{
						failedEntries.append(String.format("%s ----- Exception = %s\n", entryID, e.getMessage()));
					}
					else
					{
						failedEntries.append(String.format("(invalid id) ----- Exception = %s\n", e.getMessage()));
					}
				}
			}
			// Any failed id fails the whole call, which then runs recovery and throws away the
			// deletions that did succeed.
			if(failedEntries.toString().length() > 0)
			{
				throw new Exception(String.format("Following entries could not be deleted \n%s", failedEntries.toString()));
			}
		}catch (Exception e)
		{
			try
			{
				// On success, recovery also ends the edit, so the caller must call startChanging
				// again.
				recoverFromException();
			}
			catch (Exception ex)// recovery failed, report it with the original exception as cause
			{				
				// Only the original failure is attached as the cause.
				throw new Exception("Could not recover from exception occurred during deleting of entries", e);
			}
			// if exception has been recovered successfully then just tell that command was not successful
			throw new Exception("Exception caught during deletion of entries. Recovered successfully, but operation was not completed", e);
		}
	}
	/**
	 * Takes no action and returns at once.
	 */
	private void deleteValueFromEntry(Entry entry,int attributeKey) throws Exception
	{		
	}
	/**
	 * gets the entry of the part atom referenced by the entryID
	 * @param entryID
	 * @return
	 * @throws Exception 
	 */
	private Entry validateEntryID(String entryID) throws Exception
	{
		if(entryID == null || entryID.length() <= 0)
		{
			throw new IllegalArgumentException("Entry id is invalid");			
		}
		Integer indexInEntries = null;
		indexInEntries = entryIDToIndexInEntries.get(entryID);
		if(indexInEntries == null)
		{
			throw new Exception("Entry id not found in the part atom.");			
		}
		Entry entry = null;
		entry = entries.get(indexInEntries);
		// An unknown id and an id already deleted in this edit give different messages, because
		// deleted ids keep their map entry.
		if(entry==null)
		{
			throw new Exception("This entry was deleted by previous delete operation");
		}
		return entry;
	}
	@Override
	public void deleteValues(String entryID, int partAtomAttribID, ArrayList<Integer> keysToBeDeleted) throws Exception 
	{
		
	}
	@Override
	public void editFamilyOrPart(String entryID, String numberIDToBeEdited, String numberValueToBeEdited, 
			HashMap<String, NameValuePair<String, String>> standardValuesToBeChanged, 
			HashMap<Integer, NameValuePair<String, String>> customAttribsToBeChanged) throws Exception 
	{
		
	}
	@Override
	public void editLinks(String entryID, ArrayList<String> relParams, ArrayList<String> href) 
	{
		
	}

	@Override
	public void editValues(String entryID, int partAtomAttribID, HashMap<String, ArrayList<String>> valuesToBeEdited) 
	{

		
	}

	@Override
	public void setPartAtomStream(byte[] partAtomStream) throws Exception 
	{

		// Null or empty input is rejected before the edit flag is checked.
		if(partAtomStream != null && partAtomStream.length > 0)
		{
			// Replacing the part atom during an edit would discard the nulled slots and the id map
			// that edit depends on.
			if(hasChangeStarted)
			{
				throw new Exception("In the middle of changing other part atom");
			}
			if(entries != null)
			{
				entries.clear();
				entries = null;
			}
			this.partAtomStream = partAtomStream;			
			// A list with no entries is rejected below.
			entries = PartAtomReader.readPartAtom(partAtomStream);
			if(entries!=null && entries.size()>0)
			{
				createEntryIDToIndexMap();				
			}
			else
			{
				throw new IllegalArgumentException("Cannot read any of the entries from the input xml part atom stream");
			}
		}
		else
		{
			throw new IllegalArgumentException("input xml stream for part atom is invalid or corrupted");
		}
	}
	

	@Override
	public synchronized void startChanging() throws Exception 
	{
		// Edits cannot be nested.
		if(hasChangeStarted)
		{
			throw new Exception("Change has already started first call stop changing before starting a new change");
		}
		if(entries == null || entries.size() <= 0)
		{
			throw new Exception("first set part atom stream before doing any change");
		}
		hasChangeStarted = true;
	}
	@Override
	public synchronized byte[] stopChanging() throws Exception 
	{
		if(hasChangeStarted == false)
		{
			throw new Exception("no change in progress");
		}
		byte[] returnBytes = null;
		try
		{
			// Nulled slots still count here, so a part atom whose entries were all deleted passes
			// this check and is written with no entries.
			if(entries == null || entries.size() <= 0)
			{
				throw new Exception("No entries found in the part atom");
			}
			// now write the part atom content itself into the stream
			removeNullEntries();
			// Compacting shifts positions, for example [a, null, c] becomes [a, c] and c moves
			// from 2 to 1, so the map must be rebuilt.
			createEntryIDToIndexMap();
			
			returnBytes = PartAtomWriter.writePartAtom(entries);
			
		}
		catch(Exception e)
		{
			returnBytes = null;
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// reset the variables to their original state
			hasChangeStarted = false;
		}		
		return returnBytes;
	}
	private void validateChangeHasStarted() throws Exception
	{
		if(hasChangeStarted == false)
		{
			throw new Exception("Before performing any editing operation on part atom call startChanging");
		}
	}	
	private void createEntryIDToIndexMap() throws Exception
	{
		if(entryIDToIndexInEntries != null)
		{
			entryIDToIndexInEntries.clear();
			entryIDToIndexInEntries = null;
		}
		entryIDToIndexInEntries = new HashMap<String, Integer>();
		int index = 0;
		for(Entry entry : entries)
		{
			// For a duplicate id the later position wins, for example [a, b, a] maps a to 2.
			entryIDToIndexInEntries.put(entry.getId(), index);	
			index ++;
		}
	}
	
	private void removeNullEntries()
	{
		// Copies first, because the list being cleared is the same one being refilled.
		ArrayList<Entry> oldEntries = new ArrayList<Entry>();
		oldEntries.addAll(entries);
		entries.clear();
		for(Entry entry : oldEntries)
		{
			if(entry != null)
			{
				entries.add(entry);
			}
		}
		oldEntries.clear();
		oldEntries = null;
	}
	private void recoverFromException() throws Exception
	{
		try
		{
			if(hasChangeStarted)
			{
				// Cleared before reparsing, because setPartAtomStream throws while an edit is
				// open.
				hasChangeStarted = false;
				setPartAtomStream(partAtomStream);				
			}
		}
		catch(Exception e)
		{
			throw new Exception("Cannot recover from exception", e);
		}
	}	
	
	
}
