package com.evrinex.plato.partatom;

import com.evrinex.framework.util.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A part atom is edited in one session. The caller sets the stream, calls startChanging, applies
 * the edits, and then calls stopChanging to get the rewritten bytes. Edits made outside a started
 * session are rejected. Only one session can be active per handler.
 */
public interface IPartAtomChangeHandler 
{	
	/**
	 * sets the in stream of part atom.It creates the part atom from the xml stream and creates a hmap of entry id vs its index in part atom.
	 * If a change is still in progress (stopChanging was not called) then exception will be thrown and new part atom cannot be initialized.
	 * @throws Exception 
	 */
	void setPartAtomStream(byte[] partAtomStream) throws Exception;
	
	/**
	 * Starts changing. Can throw exception if last changing of stream hasn't been ended. 
	 */
	void startChanging() throws Exception;
	
	/**
	 * Stops changing and returns the output stream of part atom.
	 * @return bytes of the changed part atom
	 * @throws Exception 
	 */
	byte[] stopChanging() throws Exception;
	
	/**
	 * this function will be given an array of entry ids that need to be deleted and the deletion will be done in the xml content of part atom.
	 * @param entryIDsToBeDeleted
	 * @throws Exception
	 */
	void deleteEntries(ArrayList<String> entryIDsToBeDeleted) throws Exception;
	
	/**
	 * @param entryID
	 * @param partAtomAttribID
	 * @param keysToBeDeleted 
	 * @throws Exception 
	 */
	void deleteValues(String entryID, int partAtomAttribID, ArrayList<Integer> keysToBeDeleted) throws Exception;
	
	/**
	 * @param entryID
	 * @param partAtomAttribID
	 * @param valuesToBeEdited
	 */
	void editValues(String entryID, int partAtomAttribID, HashMap<String, ArrayList<String>> valuesToBeEdited);
	
	/**
	 * @param entryID
	 * @param relParams
	 * @param href
	 */
	void editLinks(String entryID, ArrayList<String> relParams, ArrayList<String> href);
	
	void editFamilyOrPart(String entryID, String numberIDToBeEdited, String numberValueToBeEdited, 
			HashMap<String, NameValuePair<String, String>> standardValuesToBeChanged,
			HashMap<Integer, NameValuePair<String, String>> customAttribsToBeChanged) throws Exception;
	
	
}
