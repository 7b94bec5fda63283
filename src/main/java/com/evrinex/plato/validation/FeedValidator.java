/*
 * Validates a feed of rows, where each row maps an integer column key to that column's list of
 * string values. Every row is first checked on its own by an EntryValidator. Two whole-feed
 * duplicate checks then follow, one on manufacturer plus part number and one on item name. All
 * results go into the caller's Messages. Each duplicate after the first occurrence is reported as
 * an ERROR EntryValidationMessage tied to that row's entry id.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.IValidator;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.plato.transformers.IPartAtomInfoTransformer;
import com.evrinex.seek.common.validation.EntryValidationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class FeedValidator implements IValidator {

	private static Logger LOGGER = Logger.getLogger(FeedValidator.class);
	/**
	 * If Initializer.init() fails, the error is only logged, so construction still succeeds.
	 */
	public FeedValidator()
	{
	try {
		Initializer.init();
	} catch (Exception e) {
		LOGGER.error(e);
	}		
	}
	@Override
	public Messages validate(ValidationObject objectToBeValidated, Messages messages) {
		
		// One EntryValidator is created per validate call and reused for every row of the feed.
		EntryValidator entryValidator=new EntryValidator();
		
		// The cast requires a FeedValidationObject; any other ValidationObject fails here with a
		// ClassCastException.
		for( HashMap<Integer,ArrayList<String>> row:((FeedValidationObject)objectToBeValidated).getFeed())
		{
			EntryValidationObject entryObject=new EntryValidationObject(row);			
			entryValidator.validate(entryObject, messages);			
		}
		
		// The duplicate checks run after all per-row checks, so their messages are added after the
		// per-row messages.
		validateFeedInfo(((FeedValidationObject)objectToBeValidated).getFeed(), messages);			
		
		return messages;
	}	
	
	private void validateFeedInfo(ArrayList<HashMap<Integer,ArrayList<String>>> feed, Messages messages) {
		validateManufacturerRelated(feed, messages);
		validateItemName(feed, messages);		
	}
	/**
	 * Returns true only when the column is present, holds at least one value, and no value is
	 * empty by StringUtil.isEmpty. For example, ["a", ""] gives false. Callers then read only the
	 * first value.
	 */
	private boolean checkNotNullAndBlank(HashMap<Integer,ArrayList<String>> entryVal, Integer type) {
		ArrayList<String> vals = entryVal.get(type);
		if(vals==null || vals.size() == 0) return false;
		for(String val : vals){
			if(StringUtil.isEmpty(val)){
				return false;
			}
		}
		return true;
	}
	
	private void validateManufacturerRelated(
			ArrayList<HashMap<Integer, ArrayList<String>>> feed, Messages messages) {
		
		// Keys are the lowercased manufacturer's length, then manufacturer and part number joined
		// and lowercased. For example, "Acme" + "X1" gives "4:acmex1". The first row with a key is
		// kept and every later row with the same key gets an error.
		Set<String> manufPartNoList = new HashSet<String>();
		for(HashMap<Integer, ArrayList<String>> entry : feed){
			// column 6: manufacturer, 37: manufactured/generated, 29: manufacturer part number, 0: id
			if(checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_MANUFACTURER) && checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ITEM_TYPE)){
				String id = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0);
				String manOrGen = entry.get(IPartAtomInfoTransformer.PART_ATOM_ITEM_TYPE).get(0);
				// Only rows whose item type is "Manufactured", in any case, take part in the
				// manufacturer duplicate check; every other row is skipped.
				if(manOrGen.equalsIgnoreCase("Manufactured"))
				{
					String manufacturer = entry.get(IPartAtomInfoTransformer.PART_ATOM_MANUFACTURER).get(0);
					if(checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_MANUF_PART_NO) && manufacturer.length()>0)
					{
						String manufPartNo = entry.get(IPartAtomInfoTransformer.PART_ATOM_MANUF_PART_NO).get(0);
						// The length prefix keeps different splits apart. Manufacturer "ab" with
						// part "c" gives "2:abc", while "a" with "bc" gives "1:abc".
						String key = manufacturer.toLowerCase().length()+":"+manufacturer.toLowerCase()+manufPartNo.toLowerCase();
						if(manufPartNoList.contains(key))				
						{
							// The message shows the later row's values in their original case,
							// even though matching ignores case.
							String msg = "Duplicate Manufacturer and Mfr Product Number or Family Name '"+manufacturer+" : "+manufPartNo+"'";
							messages.addMessage(new EntryValidationMessage(id,"Manufacturer and Mfr Product Number or Family Name",msg,AbstractMessage.Status.ERROR,null));
						}
						else
							manufPartNoList.add(key);
					}					
				}
			}
		}		
	}

	/**
	 * Flags repeated item names, compared in lowercase on the first title value. For example,
	 * "Bolt" followed by "BOLT" flags the second row. Rows with no title, or with a blank title
	 * value, are skipped and never enter the set.
	 */
	private void validateItemName(
			ArrayList<HashMap<Integer, ArrayList<String>>> feed, Messages messages) {
		Set<String> itemNameList = new HashSet<String>();
		for(HashMap<Integer, ArrayList<String>> entry : feed){
			// column 8: item name
			if(!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ENTRY_TITLE)) continue;
			String itemName = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_TITLE).get(0);
			if(itemNameList.contains(itemName.toLowerCase()))
			{
				// The entry id is read only when a duplicate is found.
				String id = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0);
				String msg = "Duplicate Item Name '"+itemName+"'";
				messages.addMessage(new EntryValidationMessage(id,"Item Name",msg,AbstractMessage.Status.ERROR,null));
			}
			else
			itemNameList.add(itemName.toLowerCase());
		}
	}



}
