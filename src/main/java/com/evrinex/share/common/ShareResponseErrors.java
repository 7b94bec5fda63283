/*
 * Holds the error messages that ShareResponse serializes with XStream, along with fixed texts for
 * failed share requests. The list is created only when the first non-null message is added.
 */
package com.evrinex.share.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The message storage to serialize the ShareResponse Errors with XStream
 * 
 * 
 */
public class ShareResponseErrors {

	public static final String INVALID_MULTI_FILE_REQUEST = "Invalid multi-part request.";
	public static final String INVALID_SHARE_FILE_TYPE = "Invalid file type in request.";
	public static final String INVALID_TOKEN_PARAMETER = "Unable to retrieve token parameter in request.";
	public static final String INVALID_TOKEN_KEY_PARAMETR = "Unable to locate share file - token parameter may be incorrect.";
	public static final String INVALID_PART_ATOM_ENTRY = "Unable to parse partatom stream.";
	public static final String SERVER_ERROR_DWN_INST = "Server error - unable to retrieve downloader instance.";
	
	
	/**
	 * ShareResponse maps this field by the name "errors" as an implicit collection of "error"
	 * elements, so renaming it breaks toXML and fromXml.
	 */
	private List<String> errors;

	/** Add the error message */
	public void add(String error) {
		if (error == null)
			return;
		if (errors == null)
			errors = new ArrayList<String>();
		errors.add(error);
	}

	/** Get the array of Error message */
	public List<String> getErrors() {
		// Returns the live list, or null when nothing has been added.
		return errors;
	}
	
	
}
