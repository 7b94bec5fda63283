/*
 * Validates one part entry, held as a map from integer field keys to lists of strings, and appends
 * an EntryValidationMessage for each rule it breaks. validate casts the input and hands the map to
 * validateSpecAttr, which checks the entry id first and then runs each field check in turn against
 * the same shared Messages. The field checks build on two kinds of helper: checkNotNullAndBlank
 * for presence and checkTooLong/checkTooShort for length bounds. Link-type values are matched
 * against two static sets filled once when the class loads.
 */
package com.evrinex.plato.validation;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.IValidator;
import com.evrinex.framework.validation.ValidationObject;
import com.evrinex.plato.transformers.IPartAtomInfoTransformer;
import com.evrinex.seek.common.taxonomy.MappedTaxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;
import com.evrinex.seek.common.validation.EntryValidationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Checks one entry map against fixed field rules. Every message is tagged with the id taken from
 * key 0; an entry with no value there gets only the entry id message.
 */
public class EntryValidator implements IValidator {
	private static Logger LOGGER = Logger.getLogger(FeedValidator.class);
	/**
	 * Item names of this length or shorter are errors, because checkTooShort flags length <=
	 * boundary; the property overrides the default of 15.
	 */
	final static int MIN_COUNT_FOR_ITEM_NAME = PropertiesManager.getProperties().getIntProperty(
			"com.evrinex.plato.validation.EntryValidator.itemNameMinLen", 15);
	/**
	 * Item names longer than 255 characters are errors, since checkTooLong flags length >
	 * boundary.
	 */
	final static int MAX_COUNT_FOR_ITEM_NAME = 255;
	/**
	 * Between the error bounds, names of 39 or fewer characters, or of more than 119, get warnings
	 * instead of errors.
	 */
	final static int WARN_MIN_COUNT_FOR_ITEM_NAME = 39; //15*2.6;
	final static int WARN_MAX_COUNT_FOR_ITEM_NAME = 119;
	/**
	 * Descriptions over 5000 characters are errors, while those of 249 or fewer only produce a
	 * warning.
	 */
	final static int MIN_COUNT_FOR_DESC = 249;
	final static int MAX_COUNT_FOR_DESC = 5000;
	/**
	 * Both sets are filled once in the static block below and only read afterwards; contains() is
	 * exact and case-sensitive, so '2d dwg' does not match '2D DWG'.
	 */
	private static Set<String> linkTypeStrList = new HashSet<String>();
	private static Set<String> linkTypeEnumList = new HashSet<String>();

	static {
		// Readable type names checked at the LINK_REL_STR key; the next array holds the relation
		// values checked at the LINK_REL key.
		String[] fileTypeInStr = new String[]{"2D DWG","3D DWG","2D DWF","3D DWF","2D DXF","3D DXF","2D RFA","3D RFA","2D RVG","3D RVG","2D RVT","3D RVT","2D DGN","3D DGN","3D SKP","3D SKM","2D PDF","3D GSM","3D MCD","RFA TYPE CATALOG","3-Part Specification","Technical Data Sheet","Product Brochure","Installation Instructions","MSDS","Warranty Information","Maintenance and Installation Instructions","Product Support Information","Maintenance Instructions","Parts and Accessories Information","Operating Instructions","Product Catalog","Software Support Guide"};
		String[] fileTypeInEnum = new String[]{IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_DESIGN_2D,
				IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_DESIGN_3D,
				IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_SPECIFICATION,
				IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_BROCHURE,
				IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_MANUF_LOGO,
				"manufweb",
				IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_THUMB
		};
		for (String t : fileTypeInStr) {
			linkTypeStrList.add(t);
		}

		for (String t : fileTypeInEnum) {
			linkTypeEnumList.add(t);
		}
	}


	public EntryValidator() {
		try {
			// An Exception from initialization is logged and swallowed, so the validator is still
			// constructed.
			Initializer.init();
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.evrinex.framework.validation.IValidator#validate(com.evrinex.framework.validation.ValidationObject, com.evrinex.framework.app.reporting.Messages)
	 */
	@Override
	public Messages validate(ValidationObject objectToBeValidated, Messages messages) {
		HashMap<Integer, ArrayList<String>> entry = null;
		// The cast requires an EntryValidationObject; another ValidationObject subtype throws
		// ClassCastException here.
		entry = ((EntryValidationObject)objectToBeValidated).getEntry();

		validateSpecAttr(entry, messages);
		// The same Messages instance is returned, with any new messages appended by the checks.
		return messages;
	}

	/**
	 * Each check runs whatever the others found, so one entry can collect many messages. An entry
	 * with no value at key 0 stops after the id check.
	 */
	private void validateSpecAttr(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		validateEntryId(entry, messages);
		// This early return is what lets every later check call get(0) on the key-0 list without
		// guarding it.
		if (entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID) == null || entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).isEmpty()) {
			return;
		}
		validateSchemaAndCodeAndTitle(entry, messages);
		validateManufacturerRelated(entry, messages);
		validateFamilyOrSubProdOrSubComp(entry, messages);
		validateItemName(entry, messages);
		validateLongDescription(entry, messages);
		validateLinkPrimaryFullImageURL(entry, messages);
		validateLinkDesignFileURL(entry, messages);
		validateLinkDesignFileTitle(entry, messages);
		validateLinkDesignFileType(entry, messages);
		validateLinkDesignFileApplication(entry, messages);
		validateDesingFileUnits(entry, messages);
		validateADACompliant(entry, messages);
	}

	/**
	 * Returns true only when the list at type exists, is non-empty and holds no value that
	 * StringUtil.isEmpty reports as empty. On failure it adds exactly one message and stops at the
	 * first blank, so a list with two blanks yields one message. Callers use a false result to
	 * skip steps that would read get(0) from that list.
	 */
	private boolean checkNotNullAndBlank(final HashMap<Integer, ArrayList<String>> entryVal, final Integer type, final String name, Messages messages, AbstractMessage.Status status) {
		ArrayList<String> vals = entryVal.get(type);
		// Read before the checks; null when key 0 holds no value.
		ArrayList<String> idVals = entryVal.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID);
		String id = (idVals == null || idVals.isEmpty()) ? null : idVals.get(0);
		if (vals == null || vals.size() == 0) {
			String msg = name + " is not populated in entry.";
			messages.addMessage(new EntryValidationMessage(id, name, msg, status, null));
			return false;
		}
		for (String val : vals) {
			if (StringUtil.isEmpty(val)) {
				String msg = name + " value is blank in entry.";
				messages.addMessage(new EntryValidationMessage(id, name, msg, status, null));
				return false;
			}
		}
		return true;
	}

	private void validateEntryId(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID, "entry id", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
	}
	
	/**
	 * The three presence checks stop at the first failure, so at most one of them reports. Only
	 * the first value of each list is used: the schema must name a taxonomy in TaxonomyCache, and
	 * the code must resolve to a category there whose label equals the title, ignoring case.
	 */
	private void validateSchemaAndCodeAndTitle(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_CATEGORY_SCHEMA, "category schema", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_CATEGORY_TERM, "schema code", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_CATEGORY_LABEL, "schema title", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
		String catSchema = entry.get(IPartAtomInfoTransformer.PART_ATOM_CATEGORY_SCHEMA).get(0);
		String schemaCode =entry.get(IPartAtomInfoTransformer.PART_ATOM_CATEGORY_TERM).get(0);
		String schemaTitle = entry.get(IPartAtomInfoTransformer.PART_ATOM_CATEGORY_LABEL).get(0);
		String id= entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0);
		MappedTaxonomy mappedTaxonomy = null;
		mappedTaxonomy = TaxonomyCache.getInstance().getTaxonomy(catSchema);
		if(mappedTaxonomy == null) {
			String msg = "Schema '" + catSchema + "' is not supported, must use std:oc1/std:uniformat/std:mf04.";
			messages.addMessage(new EntryValidationMessage(id, "Schema", msg, AbstractMessage.Status.ERROR, null));
		} else {
			TaxonomyCategory taxonomyCategory = null; 
			taxonomyCategory = mappedTaxonomy.getCategoryByTerm(schemaCode);
			// A code with no category and a title that differs from the category label are
			// reported with the same message; if the label is 'Doors', the title 'DOORS' passes
			// but 'Door' is reported.
			if(taxonomyCategory ==null || !taxonomyCategory.getLabel().equalsIgnoreCase(schemaTitle)) {
				String msg = "In Schema '" + catSchema + "', schema code '" + schemaCode +" ' schema title '"+schemaTitle+"' is not correct, please refer the related standard.";
				messages.addMessage(new EntryValidationMessage(id, "SchemaCode", msg, AbstractMessage.Status.ERROR, null));
			}
		}
	}

	/**
	 * Both presence checks must pass before the item type is read. The type is compared ignoring
	 * case: 'Manufactured' also requires a manufacturer part number, 'Generic' requires the
	 * manufacturer value to contain 'Generic', and any other type is reported as unsupported.
	 */
	private void validateManufacturerRelated(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_MANUFACTURER, "Manufacturer", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
		
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ITEM_TYPE, "Manufactured or Generic", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
		
		String id = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0);
		String manOrGen =entry.get(IPartAtomInfoTransformer.PART_ATOM_ITEM_TYPE).get(0);
		if(manOrGen.equalsIgnoreCase("Manufactured")) {
			String manufacturer = entry.get(IPartAtomInfoTransformer.PART_ATOM_MANUFACTURER).get(0);
			if(manufacturer.length()==0) {
				String msg = "Manufacturer '" + manufacturer + "' must contain a manufacturer name";
				messages.addMessage(new EntryValidationMessage(id, "Manufacturer", msg, AbstractMessage.Status.ERROR, null));
			}
			if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_MANUF_PART_NO, "Mfr Product Number or Family Name", messages, AbstractMessage.Status.ERROR)) {
				return;
			}
		} else if(manOrGen.equalsIgnoreCase("Generic")) {
			String manufacturer = entry.get(IPartAtomInfoTransformer.PART_ATOM_MANUFACTURER).get(0);
			// indexOf is case-sensitive, so a manufacturer of 'Generic Supply' passes while
			// 'generic' is reported.
			if(manufacturer.indexOf("Generic")<0) {
				String msg = "Manufacturer '" + manufacturer + "' must contain 'Generic'";
				messages.addMessage(new EntryValidationMessage(id, "Manufacturer", msg, AbstractMessage.Status.ERROR, null));
			}
		} else {
			String msg = "Manufactured or Generic '" + manOrGen + "' is not supported";
			messages.addMessage(new EntryValidationMessage(id, "Manufactured or Generic", msg, AbstractMessage.Status.ERROR, null));
		}
		
	}
	
	private void validateFamilyOrSubProdOrSubComp(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_PART_FAMILY_SUBPART, "Family or sub-product or sub-component", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
		// Only the first value is checked; 'product', 'FAMILY' and 'sub-component' all pass, but
		// 'Sub Component' without the hyphen is reported.
		String val = entry.get(IPartAtomInfoTransformer.PART_ATOM_PART_FAMILY_SUBPART).get(0);
		if(	val.equalsIgnoreCase("Product") || val.equalsIgnoreCase("Family") ||
				val.equalsIgnoreCase("Sub-Component")) {
			
		} else {
			String id = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0);
			String msg = "Family or sub-product or sub-component '" + val + "' is not supported";
			messages.addMessage(new EntryValidationMessage(id, "Family or sub-product or sub-component", msg, AbstractMessage.Status.ERROR, null));
		}
	}

	/**
	 * Reports every value longer than boundary, not just the first, and returns true if any was
	 * found. The message quotes the first 10 characters; the callers' boundaries of 119, 255 and
	 * 5000 mean every flagged value is longer than that. A missing list returns false with no
	 * message.
	 */
	private boolean checkTooLong(HashMap<Integer, ArrayList<String>> entry, String name, final Integer key,  final int boundary, AbstractMessage.Status status, Messages messages) {
		ArrayList<String> vals = entry.get(key);
		boolean returnVal = false;
		if (vals!=null) {
			for (String val : vals) {
				if(val.length()>boundary) {
					String id = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0);
					String msg = name + " is too long: '" + val.substring(0,10) + "...'";
					messages.addMessage(new EntryValidationMessage(id, name, msg, status, null));
					returnVal = true;
				}
			}
		}
		return returnVal;
	}
	
	/**
	 * Flags each value whose length is at or below boundary, so a value exactly at the boundary
	 * counts as too short. Values under 40 characters are quoted whole and longer ones are cut to
	 * 10 characters; a missing list returns false.
	 */
	private boolean checkTooShort(HashMap<Integer, ArrayList<String>> entry, String name, final Integer key, final int boundary, AbstractMessage.Status status, Messages messages) {
		ArrayList<String> vals = entry.get(key);
		boolean returnVal = false;
		if (vals!=null) {
			for (String val : vals) {
				if(val.length()<=boundary) {
					String id = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0);
					String msg = "" ;
					if(val.length()<40) {
						msg = name + " is too short: '" + val + "'";	
					} else {
						msg = name + " is too short: '" + val.substring(0,10) + "...'";
					}
					messages.addMessage(new EntryValidationMessage(id, name, msg, status, null));
					returnVal = true;
				}
			}
		}
		return returnVal;
	}
	
	/**
	 * Errors suppress warnings. Because of ||, a too-long error skips the too-short error check.
	 * With the default minimum of 15, a 15-character name is an error, a 30-character name gets a
	 * too-short warning, a 150-character name gets a too-long warning, and a 100-character name
	 * passes.
	 */
	private void validateItemName(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ENTRY_TITLE, "Item Name", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
		
		if(checkTooLong(entry, "Item Name", IPartAtomInfoTransformer.PART_ATOM_ENTRY_TITLE, MAX_COUNT_FOR_ITEM_NAME, AbstractMessage.Status.ERROR, messages) ||
				checkTooShort(entry, "Item Name", IPartAtomInfoTransformer.PART_ATOM_ENTRY_TITLE, MIN_COUNT_FOR_ITEM_NAME, AbstractMessage.Status.ERROR, messages) ) {
			// do not check warning if error
		} else {
			checkTooLong(entry, "Item Name", IPartAtomInfoTransformer.PART_ATOM_ENTRY_TITLE, WARN_MAX_COUNT_FOR_ITEM_NAME, AbstractMessage.Status.WARNING, messages);
			checkTooShort(entry, "Item Name", IPartAtomInfoTransformer.PART_ATOM_ENTRY_TITLE, WARN_MIN_COUNT_FOR_ITEM_NAME, AbstractMessage.Status.WARNING, messages);
		}
	}
	
	/**
	 * Unlike the item name, both length checks always run once the field is present, so a
	 * 200-character summary gets one warning and no error.
	 */
	private void validateLongDescription(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ENTRY_SUMMARY, "Long Description", messages, AbstractMessage.Status.ERROR)) {
			return;
		}
		checkTooLong(entry, "Long Description", IPartAtomInfoTransformer.PART_ATOM_ENTRY_SUMMARY, MAX_COUNT_FOR_DESC, AbstractMessage.Status.ERROR, messages);
		checkTooShort(entry, "Long Description", IPartAtomInfoTransformer.PART_ATOM_ENTRY_SUMMARY, MIN_COUNT_FOR_DESC, AbstractMessage.Status.WARNING, messages);
	}
	
	/**
	 * Presence is the only rule for this field and for the design-file URL and source-application
	 * fields, so the boolean result is not needed.
	 */
	private void validateLinkPrimaryFullImageURL(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_THUMB_URL, "Link - Primary Full Image: URL", messages, AbstractMessage.Status.ERROR);
	}
	
	private void validateLinkDesignFileURL(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_URL, "Link - Document/Design File: URL", messages, AbstractMessage.Status.ERROR);
	}
	
	private void validateLinkDesignFileTitle(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		final String attrName = "Link - Document/Design File: Title";
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_DESIGN_LINK_TITLE, attrName, messages, AbstractMessage.Status.ERROR)) {
			return;
		}
	}
	
	/**
	 * Each LINK_REL_STR value must be in linkTypeStrList, and each miss is its own error. Each
	 * LINK_REL value is then checked against linkTypeEnumList, where a miss is only a warning. If
	 * LINK_REL_STR fails its presence check, LINK_REL is not examined at all.
	 */
	private void validateLinkDesignFileType(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		final String attrName = "Link - Document/Design File: Type";
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_REL_STR, attrName, messages, AbstractMessage.Status.ERROR)) {
			return; 
		}
		ArrayList<String> vals = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_REL_STR);
		if(vals == null){
			return;
		}
		
		for(String val: vals){
			if(!linkTypeStrList.contains(val))
			{
				String msg = "Link - Document/Design File: Type '" + val + "' is not in support list,"
						+ "Please ensure 'Link - Document/Design File: Type' matches one of the valid values listed "
						+ "in the MetaData Style Guide";
				messages.addMessage(new EntryValidationMessage(entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0), attrName, msg, AbstractMessage.Status.ERROR, null));
			}
		}
		
		if (!checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_REL, attrName, messages, AbstractMessage.Status.ERROR)) {
			return; 
		}
		
		ArrayList<String> valsInEnum = entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_REL);
		if(valsInEnum == null){
			return;
		}
		for(String val: valsInEnum){
			if(!linkTypeEnumList.contains(val))
			{
				String msg = "Link - Document/Design File: Type '" + val + "' is not in support list,"
						+ "Please ensure 'Link - Document/Design File: Type' matches one of the valid values listed "
						+ "in the MetaData Style Guide";
				messages.addMessage(new EntryValidationMessage(entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0), attrName, msg, AbstractMessage.Status.WARNING, null));
			}
		}
	}
	
	private void validateLinkDesignFileApplication(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_PRODUCT_NAME, "Link - Document/Design File: Source Application and Version", messages, AbstractMessage.Status.ERROR);
	}
	
	private void validateLinkDesignFileView(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		checkNotNullAndBlank(entry, IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_VIEWS, "Link - Design File: Views", messages, AbstractMessage.Status.ERROR);
	}
	
	/**
	 * The units field is optional: a missing list or blank values produce nothing. The four
	 * accepted values are compared case-sensitively, so 'metric' or 'Imperial|Metric' without
	 * spaces is reported, with one message for each bad value.
	 */
	private void validateDesingFileUnits(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		ArrayList<String> vals = entry.get(IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_PRODUCT_UNIT);
		final String attrName = "Link - Design File: Units";
		if(vals == null){
			return;
		}
		for(String val: vals){
			if (StringUtil.isEmpty(val))
				continue;
			if(val.equals("Imperial") || val.equals("Metric") || val.equals("Imperial | Metric") || val.equals("Metric | Imperial")) {
				continue;
			} else {
				String msg = "Link - Design File: Units '" + val + "' is not support, is populated only with the follow values: 'Imperial' or 'Metric' or 'Imperial | Metric'.";
				messages.addMessage(new EntryValidationMessage(entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0), attrName, msg, AbstractMessage.Status.ERROR, null));
			}
		}
	}
	
	private void validateADACompliant(HashMap<Integer, ArrayList<String>> entry, Messages messages) {
		checkYesOrNo(entry, IPartAtomInfoTransformer.PART_ATOM_ADA_COMPLIANT, "ADA Compliant (Y/N)", messages);
	}

	/**
	 * A missing list and blank values are allowed; any other value must be 'yes' or 'no' in any
	 * case, so 'YES' passes and 'Y' is reported.
	 */
	private void checkYesOrNo(HashMap<Integer, ArrayList<String>> entry, final Integer type, final String name, Messages messages) {
		ArrayList<String> vals = entry.get(type);
		if (vals != null) {
			for (String val : vals) {
				if (StringUtil.isEmpty(val))
					continue;
				if(!val.equalsIgnoreCase("Yes") && !val.equalsIgnoreCase("No")) {
					String id= entry.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID).get(0);
					String msg = name + " Data must be \"Yes\" or \"No\", '" + val + "' is not acceptable";
					messages.addMessage(new EntryValidationMessage(id, name, msg, AbstractMessage.Status.ERROR, null));
				}
			}
		}
	}
}
