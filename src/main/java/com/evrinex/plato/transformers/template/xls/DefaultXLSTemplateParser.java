/*
 * Maps the column headers of a spreadsheet product template onto numeric part-atom attribute codes
 * for the XLSTemplateParser base class. A static block fills two lookup tables when the class
 * loads. One table maps each accepted header spelling to one code. The other maps the four
 * specially handled headers to the headers grouped with them. The overridden hooks answer lookups
 * against these tables, and handleSpecialAttribute turns a column's cell values into code-keyed
 * lists, either by splitting each value into product name and version or by classifying link
 * types. Every header comparison goes through isOneOfVersionAttributes, which is exact and
 * case-sensitive unless the caller asks otherwise.
 */
package com.evrinex.plato.transformers.template.xls;

import com.evrinex.plato.transformers.IPartAtomInfoTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DefaultXLSTemplateParser extends XLSTemplateParser implements
		IDefaultXLSTemplateConstants {
	/**
	 * Keyed by header spelling; several spellings, and even different headers such as the document
	 * URL and design-file URL columns, can share one code.
	 */
	private static final HashMap<String, Integer> templateAttributeToPartAtomAttributeMap = new HashMap<String, Integer>();
	/**
	 * Keys are the special header spellings, and none of them is in the code map, which is why
	 * isPartAtomAttribute checks them separately; each value lists the related headers chosen for
	 * that spelling by addToSpecialAttributesMap.
	 */
	private static final HashMap<String, String[]> specialHandlingReuiredAttributesMap = new HashMap<String, String[]>();
	
	// 2D View constants
	private static final String[] DESIGN_2D = { "2D" };
	
	// 3D View constants
	private static final String[] DESIGN_3D = { "3D" };
	
	// Brochure constants
	private static final String[] PRODUCT_BROCHURE = { "Product Brochure" };
	
	// Specification constants
	private static final String[] SPECIFICATIONS = { "Specifications" };
	
	static {
		// Runs during class initialisation, so both maps are full before any parser instance uses
		// them; adding a spelling that is already present replaces its code.
		addToAttributeMap(CATEGORY_LABEL, IPartAtomInfoTransformer.PART_ATOM_CATEGORY_LABEL);
		addToAttributeMap(CATEGORY_SCHEMA, IPartAtomInfoTransformer.PART_ATOM_CATEGORY_SCHEMA);
		addToAttributeMap(CATEGORY_TERM, IPartAtomInfoTransformer.PART_ATOM_CATEGORY_TERM);

		addToAttributeMap(DESIGN_FILE_PRODUCT_SCALE, IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_PRODUCT_SCALE);
		addToAttributeMap(DESIGN_FILE_PRODUCT_UNIT, IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_PRODUCT_UNIT);
		// content url is same as document url
		addToAttributeMap(DESIGN_FILE_URL, IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_URL);

		addToAttributeMap(ENTRY_SUMMARY, IPartAtomInfoTransformer.PART_ATOM_ENTRY_SUMMARY);
		addToAttributeMap(ENTRY_ID, IPartAtomInfoTransformer.PART_ATOM_ENTRY_ID);

		
		// Entity Extension Attributes
		addToAttributeMap(HIGH_DEFINITION, IPartAtomInfoTransformer.ENTRY_IS_LIGHT_HOUSE);

		addToAttributeMap(FAMILY_PART_SUBPART, IPartAtomInfoTransformer.PART_ATOM_PART_FAMILY_SUBPART);
		addToAttributeMap(MANUFACTURER, IPartAtomInfoTransformer.PART_ATOM_MANUFACTURER);
		
		addToAttributeMap(ITEM_NAME, IPartAtomInfoTransformer.PART_ATOM_ENTRY_TITLE);
		addToAttributeMap(LINK_PRIMARY_FULL_IMAGE, IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_THUMB_URL);

		
		addToAttributeMap(LINK_MANUFACTURER_LOGO, IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_MANUF_LOGO_URL);
		addToAttributeMap(LINK_MANUFACTURER_WEB, IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_MANUF_WEB_URL);

		// product document
		addToAttributeMap(LINK_DOCUMENT_TITLE, IPartAtomInfoTransformer.PART_ATOM_DESIGN_LINK_TITLE);
		// content url is same as document url
		addToAttributeMap(LINK_DOCUMENT_URL, IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_URL);

		// design file
		addToAttributeMap(DESIGN_FILE_TITLE, IPartAtomInfoTransformer.PART_ATOM_DESIGN_LINK_TITLE);

		addToAttributeMap(MANUF_PART_NUMBER, IPartAtomInfoTransformer.PART_ATOM_MANUF_PART_NO);
		addToAttributeMap(DESIGN_FILE_VIEWS, IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_VIEWS);
		addToAttributeMap(PARENT_FAMILY_OR_PART, IPartAtomInfoTransformer.PART_ATOM_PARENT_FAMILY_OR_PART);

		addToAttributeMap(PRODUCT_WEB_PAGE, IPartAtomInfoTransformer.PART_ATOM_PRODUCT_WEB_PAGE);
		addToAttributeMap(LINK_SECONDARY_IMAGE_CAPTION, IPartAtomInfoTransformer.PART_ATOM_LINK_SECONDARY_IMAGE_CAPTION);
		addToAttributeMap(LINK_SECONDARY_IMAGE_URL, IPartAtomInfoTransformer.PART_ATOM_LINK_SECONDARY_IMAGE_URL);
		addToAttributeMap(ADA_COMPLIANT, IPartAtomInfoTransformer.PART_ATOM_ADA_COMPLIANT);
		addToAttributeMap(LEED_CREDITS, IPartAtomInfoTransformer.PART_ATOM_LEED_CREDITS);
		// attribute to represent Product /Mfr
		addToAttributeMap(ITEM_TYPE, IPartAtomInfoTransformer.PART_ATOM_ITEM_TYPE);

		// special attributes
		addToSpecialAttributesMap(DOCUMENT_FILE_PRODUCT_NAME_AND_VERSION, 
				new String[][] {LINK_DOCUMENT_TYPE, LINK_DOCUMENT_TITLE, LINK_DOCUMENT_URL});
		
		// The document type and document source-application headers list each other as related, so
		// either column leads to the same group of document columns.
		addToSpecialAttributesMap(LINK_DOCUMENT_TYPE, 
				new String[][] {DOCUMENT_FILE_PRODUCT_NAME_AND_VERSION, LINK_DOCUMENT_TITLE, LINK_DOCUMENT_URL});

		// The design-file type and source-application headers mirror each other in the same way,
		// each also pulling in scale, units, title, URL and views.
		addToSpecialAttributesMap(DESIGN_FILE_TYPE, 
				new String[][] {DESIGN_FILE_SOURCE_APPLICATION_VERSION, DESIGN_FILE_PRODUCT_SCALE, 
				DESIGN_FILE_PRODUCT_UNIT, DESIGN_FILE_TITLE, DESIGN_FILE_URL, DESIGN_FILE_VIEWS});

		addToSpecialAttributesMap(DESIGN_FILE_SOURCE_APPLICATION_VERSION,
				new String[][] {DESIGN_FILE_TYPE, DESIGN_FILE_PRODUCT_SCALE, 
				DESIGN_FILE_PRODUCT_UNIT, DESIGN_FILE_TITLE, DESIGN_FILE_URL, DESIGN_FILE_VIEWS});
	}
	
	/**
	 * Returns the last spelling in ENTRY_ID, which is "ID" while the array has one entry; it gives
	 * the same value as getAttributeForEntryID but needs no instance.
	 */
	static String getStringForEntryID() {
		return ENTRY_ID[ENTRY_ID.length - 1];
	}
	
	/**
	 * Builds a fresh set on every call, so callers may change it freely; a name listed for more
	 * than one sheet appears once.
	 */
	static Set<String> getTemplateSpecificSheetNames() {
		Set<String> sheetNames = new HashSet<String>();
		for (String sheetName : PRODUCT_DETAILS_SHEET_NAME) {
			sheetNames.add(sheetName);
		}
		for (String sheetName : DOCUMENT_FILES_SHEET_NAME) {
			sheetNames.add(sheetName);
		}
		for (String sheetName : DESIGN_FILES_SHEET_NAME) {
			sheetNames.add(sheetName);
		}
		
		return sheetNames;
	}
	
	@Override
	protected String getAttributeForEntryID() {
		return ENTRY_ID[ENTRY_ID.length - 1];
	}
	
	@Override
	protected Integer getPartAtomAttributeForTemplateAttribute(String templateAttribute) {
		return getPartAtomAttributeInternal(templateAttribute);
	}
	
	@Override
	protected boolean isPartAtomAttribute(String templateAttribute) {
		Integer partAtomAttribute = null;
		partAtomAttribute = getPartAtomAttributeInternal(templateAttribute);
		// A header with no direct code still counts when it belongs to one of the four special
		// groups, because those produce codes through handleSpecialAttribute instead of the code
		// map.
		if(partAtomAttribute == null)
			return (isOneOfVersionAttributes(templateAttribute, DOCUMENT_FILE_PRODUCT_NAME_AND_VERSION) ||
				isOneOfVersionAttributes(templateAttribute, LINK_DOCUMENT_TYPE) ||
				isOneOfVersionAttributes(templateAttribute, DESIGN_FILE_TYPE) ||
				isOneOfVersionAttributes(templateAttribute, DESIGN_FILE_SOURCE_APPLICATION_VERSION));
		else
			return true;
	}
	
	private Integer getPartAtomAttributeInternal(String templateAttribute) {
		return templateAttributeToPartAtomAttributeMap.get(templateAttribute);
	}
	
	@Override
	protected boolean doesRequireSpecialHandling(String attribute) {
		return specialHandlingReuiredAttributesMap.containsKey(attribute);
	}
	
	/**
	 * A header outside the special groups yields an empty map. Both source-application columns are
	 * split the same way into the product-name and product-version codes, while the two type
	 * columns go to link classification.
	 */
	@Override
	protected HashMap<Integer, ArrayList<String>> handleSpecialAttribute(String attribute, ArrayList<String> values) throws Exception {
		HashMap<Integer, ArrayList<String>> partAtomAttributesMap = new HashMap<Integer, ArrayList<String>>();
		if(isOneOfVersionAttributes(attribute, DOCUMENT_FILE_PRODUCT_NAME_AND_VERSION)) {
			partAtomAttributesMap = splitProductAndVersionString(values);
		} else if(isOneOfVersionAttributes(attribute, LINK_DOCUMENT_TYPE) || 
				isOneOfVersionAttributes(attribute, DESIGN_FILE_TYPE)) {
			partAtomAttributesMap = processDesignRelValues(attribute, values);
		} else if(isOneOfVersionAttributes(attribute, DESIGN_FILE_SOURCE_APPLICATION_VERSION)) {
			partAtomAttributesMap = splitProductAndVersionString(values);
		}
			
		return partAtomAttributesMap;
	}

	@Override
	protected String[] getRelatedAttributesForSpeciallyHandledAttribute(
			String speciallyHandledAttribute) {
		// Returns null for a header that is not specially handled.
		return specialHandlingReuiredAttributesMap.get(speciallyHandledAttribute);
	}

	@Override
	protected String[] getSpeciallyHandledAttributes() {
		// The array order follows HashMap iteration and is not fixed.
		return specialHandlingReuiredAttributesMap.keySet().toArray(new String[0]);
	}
	
	/**
	 * Produces two parallel lists under the product-name and product-version codes, with one entry
	 * per input value at the same index. Each value is trimmed first and must not be null.
	 */
	private HashMap<Integer, ArrayList<String>> splitProductAndVersionString(ArrayList<String> productVersionStrings) throws Exception {
		HashMap<Integer, ArrayList<String>> partAtomAttributesMap = new HashMap<Integer, ArrayList<String>>();
		
		// A null or empty list returns an empty map.
		if(productVersionStrings != null && productVersionStrings.size() > 0) {
			int size = productVersionStrings.size();
			for(int i = 0; i < size; i++) {
				String productVersionString = productVersionStrings.get(i);
				productVersionString = productVersionString.trim();
				String[] productAndVersion = null;
				
				// A value containing "|" splits on every pipe. Otherwise it splits at its last
				// space, so "AutoCAD Architecture 2010" gives product "AutoCAD Architecture" and
				// version "2010". String.split drops trailing empty pieces, so "Revit|" yields a
				// single part.
				if(productVersionString.contains("|")) {
					productAndVersion = productVersionString.split("[|]");
				} else {
					int lastSpaceIndex = -1;
					lastSpaceIndex = productVersionString.lastIndexOf(" ");
					if(lastSpaceIndex == -1) {
						productAndVersion = new String[1];
						productAndVersion[0] = productVersionString;
					} else {
						productAndVersion = new String[2];
						productAndVersion[0] = productVersionString.substring(0, lastSpaceIndex);
						productAndVersion[1] = productVersionString.substring(lastSpaceIndex + 1);
					}
				}
				
				ArrayList<String> productNames = null;
				ArrayList<String> productVersions = null;
				productNames = partAtomAttributesMap.get(new Integer(IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_PRODUCT_NAME));
				if(productNames == null)
					productNames = new ArrayList<String>();
				productVersions = partAtomAttributesMap.get(new Integer(IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_PRODUCT_VERSION));
				if(productVersions == null)
					productVersions = new ArrayList<String>();
				
				String product = "";
				String version = "";
				
				// Three or more parts, as from "A|B|C", keep the whole trimmed value as the
				// product with an empty version. A single part, as from "Revit", gives that
				// product with an empty version.
				if(productAndVersion == null || 
						productAndVersion.length <= 0 ||
						productAndVersion.length > 2) {
					product = productVersionString;
					version = "";
				} else {
					if(productAndVersion.length == 2) {
						product = productAndVersion[0];
						version = productAndVersion[1];
					} else if(productAndVersion.length == 1) {
						product = productAndVersion[0];
						version = "";
					}
				}
				
				productNames.add(product);
				partAtomAttributesMap.put(new Integer(IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_PRODUCT_NAME), productNames);
				productVersions.add(version);
				partAtomAttributesMap.put(new Integer(IPartAtomInfoTransformer.PART_ATOM_DESIGN_FILE_PRODUCT_VERSION), productVersions);
			}
		
			return partAtomAttributesMap;
		}

		return partAtomAttributesMap;
	}
	
	/* 
	 * Puts the type e.g. 2D or 3D data under key 28
	 * Puts the raw value under key 39
	 */
	private HashMap<Integer, ArrayList<String>> processDesignRelValues(String attribute, ArrayList<String> values) {
		// Each value appends exactly one link-type entry and one raw-value entry, so both lists
		// stay index-aligned with the input. A null or empty value adds "" to both lists.
		HashMap<Integer, ArrayList<String>> partAtomAttributesMap = new HashMap<Integer, ArrayList<String>>();
		
		if(values != null && values.size() > 0) {
			int size = values.size();
			for(int i = 0; i < size; i++) {
				String value = values.get(i);

				ArrayList<String> typeList = null;
				typeList = partAtomAttributesMap.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_REL);
				ArrayList<String> relList = null;
				relList = partAtomAttributesMap.get(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_REL_STR);
				
				if(typeList == null)
					typeList = new ArrayList<String>();
				if(relList == null)
					relList = new ArrayList<String>();
				
				if(value != null && value.length() > 0) {
					relList.add(value);
					// Document types are compared exactly and case-sensitively, so
					// "specifications" or "brochure" falls to the specification default.
					if(isOneOfVersionAttributes(attribute, LINK_DOCUMENT_TYPE)) {
						if(isOneOfVersionAttributes(value, SPECIFICATIONS)) {
							typeList.add(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_SPECIFICATION);
						} else if(isOneOfVersionAttributes(value, PRODUCT_BROCHURE)) {
							typeList.add(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_BROCHURE);
						} else {
							// Defaults to specification if the type can't be inferred
							typeList.add(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_SPECIFICATION);
						}
					} else if(isOneOfVersionAttributes(attribute, DESIGN_FILE_TYPE)){
						// Design types match by case-insensitive substring, and 2D is checked
						// first, so "2d and 3d" counts as 2D. Values containing neither add an
						// empty type entry.
						if(isOneOfVersionAttributes(value, DESIGN_2D, true, true)) {
							typeList.add(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_DESIGN_2D);
						} else if(isOneOfVersionAttributes(value, DESIGN_3D, true, true)) {
							typeList.add(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_DESIGN_3D);
						} else {
							typeList.add("");
						}
					}
				} else {
					typeList.add("");
					relList.add("");
				}
				
				// Putting the same list objects back on each pass is harmless, and the map ends
				// with both keys whenever values is non-empty.
				partAtomAttributesMap.put(new Integer(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_REL), typeList);
				partAtomAttributesMap.put(new Integer(IPartAtomInfoTransformer.PART_ATOM_ENTRY_LINK_REL_STR), relList);
			}
		
			return partAtomAttributesMap;
		}

		return partAtomAttributesMap;
	}
	
	/**
	 * Every spelling in the array maps to the same code.
	 */
	private static void addToAttributeMap(String[] allVersionsOfTemplateAttribute, int partAtomAttribute) {
		for(String versionAttribute : allVersionsOfTemplateAttribute) {
			templateAttributeToPartAtomAttributeMap.put(versionAttribute, new Integer(partAtomAttribute)); 
		}
	}

	/**
	 * 
	 * @param allVersionsOfSpecialAttributes: specialAttributes[v] is paired with relatedAttributes[i][v];
	 * 	a related array shorter than that falls back to its last entry
	 * @param relatedAttributes
	 */
	private static void addToSpecialAttributesMap(String[] allVersionsOfSpecialAttributes, String[][] relatedAttributes) {
		// The spelling's position in its array picks the matching position in each related array.
		// For example, the design-file type group has one spelling, so position 0 takes the first
		// entry of each related array. Each related array needs at least one entry, or the
		// fallback index length - 1 would be -1 and throw.
		int version = 0;
		for(String versionAttribute : allVersionsOfSpecialAttributes) {
			String[] versionSpecificRelatedAttributes = new String[relatedAttributes.length];
			for(int i = 0; i < relatedAttributes.length; i++) {
				if(version > relatedAttributes[i].length - 1) {
					versionSpecificRelatedAttributes[i] = relatedAttributes[i][relatedAttributes[i].length - 1];
				} else {
					versionSpecificRelatedAttributes[i] = relatedAttributes[i][version];
				}
			}
			specialHandlingReuiredAttributesMap.put(versionAttribute, versionSpecificRelatedAttributes);
			version++;
		}
	}
	
	/**
	 * Scans the spellings from last to first and returns true on the first match. checkIfContains
	 * tests whether the value contains a spelling instead of equalling it, and ignoreCase
	 * lowercases both sides or uses compareToIgnoreCase. The value must not be null.
	 */
	private static boolean isOneOfVersionAttributes(String templateAttribute, String[] versionAttributes, 
				boolean checkIfContains, boolean ignoreCase) {
		for(int i = versionAttributes.length - 1; i >= 0; i--) {
			String versionAttribute = versionAttributes[i];
			if(checkIfContains) {
				if(!ignoreCase) {
					if(templateAttribute.contains(versionAttribute))
						return true;
				} else {
					if(templateAttribute.toLowerCase().contains(versionAttribute.toLowerCase()))
						return true;
				}
			} else {
				if(!ignoreCase) {
					if(templateAttribute.compareTo(versionAttribute) == 0)
						return true;
				} else {
					if(templateAttribute.compareToIgnoreCase(versionAttribute) == 0)
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Default form: exact, case-sensitive equality against any spelling.
	 */
	private static boolean isOneOfVersionAttributes(String templateAttribute, String[] versionAttributes) {
		return isOneOfVersionAttributes(templateAttribute, versionAttributes, false, false);
	}
}
