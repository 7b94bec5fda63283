/*
 * Holds one entry as a map from integer field keys to lists of string values, tagged ENTRY_TYPE,
 * in the shape EntryValidator reads.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.validation.ValidationObject;

import java.util.ArrayList;
import java.util.HashMap;

public class EntryValidationObject extends ValidationObject
{

	private HashMap<Integer, ArrayList<String>> entry;

	public EntryValidationObject(HashMap<Integer, ArrayList<String>> entry)
	{
		super(ValidationObjectType.ENTRY_TYPE);
		this.entry = entry;

	}

	public HashMap<Integer, ArrayList<String>> getEntry()
	{
		return entry;
	}
}
