/*
 * Turns spreadsheet rows, each a map from column name to cell text, into per-entry attribute data
 * for part atoms. setFlattenedPartAtomData must be called first: it groups rows that share an
 * entry ID into one map from column name to a list of values, kept in
 * processedFlattenedPartAtomData. getPartAtomSpecifiedAttributes then maps each grouped entry's
 * columns to integer attribute keys, running subclass-defined special handlers and their related
 * columns first. getPartAtomUnspecifiedAttributes collects the columns the subclass does not treat
 * as part atom attributes, splitting pipe-separated cells. Subclasses supply the entry-ID column
 * and all column classification through the abstract hooks, and the static helpers pick
 * per-template values.
 */
package com.evrinex.plato.transformers.template.xls;

import com.evrinex.framework.validation.IValidationInfoCollector;
import com.evrinex.plato.transformers.ITemplateParser;
import com.evrinex.plato.transformers.TemplateParserFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Subclasses decide which column holds the entry ID and how each column maps to an integer
 * attribute. The set of handled columns is shared instance state that changes during each call to
 * getPartAtomSpecifiedAttributes.
 */
public abstract class XLSTemplateParser implements ITemplateParser {
    
	private static final Logger LOGGER = Logger.getLogger(XLSTemplateParser.class);
	
    /**
     * Raw rows as passed in; only processFlattenedData reads them.
     */
    private ArrayList<HashMap<String, String>> flattenedPartAtomData;
    
    /**
     * Maps an entry ID value to the index of its grouped entry in processedFlattenedPartAtomData.
     * It is rebuilt on each call to setFlattenedPartAtomData.
     */
    private HashMap<String, Integer> entryIDToIndexInProcessedListMap;
    
    /**
     * Holds one map per distinct entry ID, in order of first appearance; a column gets one value
     * for each row of that entry that has it.
     */
    protected ArrayList<HashMap<String, ArrayList<String>>> processedFlattenedPartAtomData;
    
    /**
     * Becomes true only once processFlattenedData returns without throwing.
     */
    private boolean dataProcessedSuccessfully;
    
    /**
     * Columns already mapped for the entry being processed, so a column consumed as a special or
     * related attribute is not mapped a second time; cleared after every entry.
     */
    private HashSet<String> alreadyProcessedAttributes;
    
    private IValidationInfoCollector validationInfoCollector;
	
	public XLSTemplateParser() {
		alreadyProcessedAttributes = new HashSet<String>();
	}
	
    @Override
    public ArrayList<HashMap<Integer, ArrayList<String>>> getPartAtomSpecifiedAttributes() throws Exception {
    	// Throws before any work if no grouped entries exist, for example when no row had an entry
    	// ID.
    	validateFlattenedPartAtomData();
    	Iterator<HashMap<String, ArrayList<String>>> processedListItr = this.processedFlattenedPartAtomData.iterator();
        ArrayList<HashMap<Integer, ArrayList<String>>> partAtomAttributesList = new ArrayList<HashMap<Integer, ArrayList<String>>>();
        while (processedListItr.hasNext()) {
            HashMap<String, ArrayList<String>> currentEntry = processedListItr.next();
            try {
                
                // get the currently selected entry
                Iterator<Map.Entry<String, ArrayList<String>>> currentEntryItr = currentEntry.entrySet().iterator();
                HashMap<Integer, ArrayList<String>> partAtomAttributeMap = new HashMap<Integer, ArrayList<String>>();
                
                // process the specially handled attributes first
                String[] speciallyHandledAttribs = getSpeciallyHandledAttributes();
                // Special attributes go first, in the subclass's order, so their related columns
                // are marked as handled before the general loop reaches them. Each one is
                // processed into a fresh map and then merged, so values landing on an existing
                // integer key are appended rather than replaced.
                if (speciallyHandledAttribs != null && speciallyHandledAttribs.length > 0) {
                	for (int i = 0; i < speciallyHandledAttribs.length; i++) {
                		if (!this.alreadyProcessedAttributes.contains(speciallyHandledAttribs[i])) {
                			partAtomAttributeMap = mergeSpecialAttributesMap(partAtomAttributeMap, 
                					processPartAtomAttribute(speciallyHandledAttribs[i], currentEntry, new HashMap<Integer, ArrayList<String>>()));
                		}
                	}
                }
                
                // iterate through each attribute parameter in the entry and add to the aggregated hashmap
                while (currentEntryItr.hasNext()) {
                    Map.Entry<String, ArrayList<String>> attribKeyValue = currentEntryItr.next();
                    String attribKeyInTemplate = attribKeyValue.getKey();
                    // The remaining columns are visited in HashMap order, which is unspecified.
                    // When two columns map to the same integer key, the order of the merged values
                    // follows that iteration.
                    if (!this.alreadyProcessedAttributes.contains(attribKeyInTemplate)) {
                    	partAtomAttributeMap = processPartAtomAttribute(attribKeyInTemplate, currentEntry, partAtomAttributeMap);
                    }
                }
                partAtomAttributesList.add(partAtomAttributeMap);
                // Clearing after each entry keeps one entry's handled columns from suppressing the
                // same columns in the next entry.
                this.alreadyProcessedAttributes.clear();
            } catch (Exception e) {
                // Cleared here too, so a failed entry leaves no state behind. The failed entry is
                // left out of the result, so result positions can shift relative to
                // processedFlattenedPartAtomData.
                this.alreadyProcessedAttributes.clear();
                e.printStackTrace();
                // The first row's ID value labels the log message.
                String entryID = currentEntry.get(getAttributeForEntryID()).get(0);
                LOGGER.error(String.format("Exception caught while processing entry %s for part atom attributes", entryID), e);
            }
        }
        return partAtomAttributesList;
    }

    @Override
    public ArrayList<HashMap<String, ArrayList<String>>> getPartAtomUnspecifiedAttributes() throws Exception {
    	validateFlattenedPartAtomData();
    	Iterator<HashMap<String, ArrayList<String>>> processedListItr = this.processedFlattenedPartAtomData.iterator();
        ArrayList<HashMap<String, ArrayList<String>>> partAtomAttributesList = new ArrayList<HashMap<String, ArrayList<String>>>();
        while (processedListItr.hasNext()) {
            HashMap<String, ArrayList<String>> currentEntry = processedListItr.next();
            try {
                
                // get the currently selected entry
                Iterator<Map.Entry<String, ArrayList<String>>> currentEntryItr = currentEntry.entrySet().iterator();
                HashMap<String, ArrayList<String>> partAtomAttributeMap = new HashMap<String, ArrayList<String>>();
                
                // iterate through each attribute parameter in the entry and add to the aggregated hashmap
                while (currentEntryItr.hasNext()) {
                    Map.Entry<String, ArrayList<String>> attribKeyValue = currentEntryItr.next();
                    String attribKeyInTemplate = attribKeyValue.getKey();
                    // Columns the subclass does not claim as part atom attributes are kept by
                    // name, with pipe-separated cells split into separate values.
                    if (!isPartAtomAttribute(attribKeyInTemplate)) {
                        partAtomAttributeMap.put(attribKeyInTemplate, processCustomAttributeValues(attribKeyValue.getValue()));
                    }
                }
                partAtomAttributesList.add(partAtomAttributeMap);
            } catch (Exception e) {
                // A failing entry is logged and left out of the returned list.
                e.printStackTrace();
                String entryID = currentEntry.get(getAttributeForEntryID()).get(0);
                LOGGER.error(String.format("Exception caught while processing entry %s for custom attributes", entryID), e);
            }
        }
        return partAtomAttributesList;
    }
    
    @Override
    public void setValidationInfoCollector(IValidationInfoCollector validationInfoCollector) {
    	this.validationInfoCollector = validationInfoCollector;
    }
    
    @Override
	public void setFlattenedPartAtomData(ArrayList<HashMap<String, String>> flattenedPartAtomData) throws Exception {
		this.flattenedPartAtomData = flattenedPartAtomData;
		// The flag is set only after grouping finishes; a throw from processFlattenedData
		// propagates to the caller before this point.
		processFlattenedData();
		this.dataProcessedSuccessfully = true;
	}
    
    /**
     * Returns the name of the entry ID attribute for the template type passed in.
     * @param templateType
     * @return
     */
    public static String getStringForEntryID(TemplateParserFactory.DataSourceTemplateType templateType) {
        // Template types other than the default get an empty string; a null template type makes
        // the switch throw NullPointerException.
        String entryIDString = "";
        switch (templateType) {
        case DATA_SOURCE_TEMPLATE_DEFAULT: {
            entryIDString = DefaultXLSTemplateParser.getStringForEntryID();
        }
        break;
        default: {
            // do nothing
        }
        break;
        }
        return entryIDString;
    }
    
    /**
     * Returns the sheets specific to the template type.
     * @param templateType
     * @return
     */
    public static Set<String> getTemplateSpecificSheetNames(TemplateParserFactory.DataSourceTemplateType templateType) {
        // Template types other than the default yield null.
        Set<String> sheetNames = null;
        switch (templateType) {
        case DATA_SOURCE_TEMPLATE_DEFAULT: {
            sheetNames = DefaultXLSTemplateParser.getTemplateSpecificSheetNames();
        }
        break;
        default: {
            // dont do anything
        }
        break;
        }
        return sheetNames;
    }
    
    protected void validateFlattenedPartAtomData() throws Exception {
    	// Throws when grouping produced no entries, including when every row lacked an entry ID or
    	// failed, and when processing did not complete.
    	if (this.processedFlattenedPartAtomData == null || this.processedFlattenedPartAtomData.isEmpty()) {
    		throw new Exception("Set the flattened part atom data first before getting the part atom attributes");
    	}
    	if (!this.dataProcessedSuccessfully) {
    		throw new Exception("The excel data was not processed correctly. Cannot query information before data is processed completely");
    	}
    }

    /**
     * Names the column whose value groups rows into entries and labels log messages. It is
     * compared case-insensitively when merging rows but looked up by exact key elsewhere.
     */
    protected abstract String getAttributeForEntryID();
    
    /**
     * Gives the integer attribute key for a plain column; null means the column is dropped from
     * the specified output.
     */
    protected abstract Integer getPartAtomAttributeForTemplateAttribute(String templateAttribute);
    
    /**
     * Columns for which this returns false make up the unspecified attribute output.
     */
    protected abstract boolean isPartAtomAttribute(String attribute);
    
    protected abstract boolean doesRequireSpecialHandling(String attribute);
    
    /**
     * The result is merged into the entry's map, and a null or empty map adds nothing.
     */
    protected abstract HashMap<Integer, ArrayList<String>> handleSpecialAttribute(String attribKeyInTemplate, ArrayList<String> valuesInTemplate) throws Exception;
    
    /**
     * Lists columns to map before the given special column; each is marked handled so it is mapped
     * once. A null or empty array means there are none.
     */
    protected abstract String[] getRelatedAttributesForSpeciallyHandledAttribute(String attribute);
    
    /**
     * These columns are processed before all other columns of each entry; the array may be null or
     * empty.
     */
    protected abstract String[] getSpeciallyHandledAttributes();
    
    private void processFlattenedData() throws Exception {
    	// Both structures are replaced, so earlier grouped data is discarded on each call.
    	this.entryIDToIndexInProcessedListMap = new HashMap<String, Integer>();
    	this.processedFlattenedPartAtomData = new ArrayList<HashMap<String, ArrayList<String>>>();
    	Iterator entryIterator = this.flattenedPartAtomData.iterator();
		while (entryIterator.hasNext()) {
			HashMap<String, String> currentEntry = (HashMap<String, String>) entryIterator.next();
			try {
				// Built before the ID check, so a null cell value makes trim throw and the row is
				// logged and skipped even if it has no ID.
				HashMap<String, ArrayList<String >> concatenatedCurrentEntry = rearrangeEntryMap(currentEntry);
				String entryIDAttribute = getAttributeForEntryID();
				String entryIDValue = currentEntry.get(entryIDAttribute);
				// Check if we have an entry ID
				if (entryIDValue != null && entryIDValue.length() > 0) {
					// Check if we have already seen this entry
					Integer indexOfEntryID = null;
					// Rows without a non-empty entry ID are dropped. A repeated ID appends this
					// row's cells to the entry created by its first row, while a new ID appends a
					// new entry and records its index. Example: rows {ID=A, Color=red} and {ID=A,
					// Color=blue} become one entry with Color [red, blue] and ID [A].
					indexOfEntryID = this.entryIDToIndexInProcessedListMap.get(entryIDValue);
					if (indexOfEntryID != null) {
						HashMap<String, ArrayList<String >> partiallyProcessedEntry = this.processedFlattenedPartAtomData.get(indexOfEntryID);
						addToPartiallyProcessedEntry(partiallyProcessedEntry, currentEntry);
						this.processedFlattenedPartAtomData.set(indexOfEntryID, partiallyProcessedEntry);
					} else {
						this.processedFlattenedPartAtomData.add(concatenatedCurrentEntry);
						this.entryIDToIndexInProcessedListMap.put(entryIDValue, new Integer(this.processedFlattenedPartAtomData.size() - 1));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				String entryID = currentEntry.get(getAttributeForEntryID());
				LOGGER.error(String.format("Exception caught while processing entry %s for custom attributes", entryID), e);
			}
		}
    }

    /**
     * Values here are added untrimmed and may be null, unlike in rearrangeEntryMap. The entry ID
     * column is skipped, so it keeps only the first row's value. Keys get the same en dash to
     * hyphen replacement so they match the first row's keys, and a column missing from the first
     * row starts a new list, so lists within one entry can differ in length.
     */
    private void addToPartiallyProcessedEntry(HashMap<String, ArrayList<String >> partiallyProcessedEntry, HashMap<String, String> currentEntry) throws Exception {
    	Iterator currentEntryIterator = currentEntry.keySet().iterator();
		while (currentEntryIterator.hasNext()) {
			String attributeName = (String) currentEntryIterator.next();
			String validatedAttribute = attributeName.replace("\u2013", "-");
			if (attributeName.compareToIgnoreCase(getAttributeForEntryID()) != 0) {
				if (partiallyProcessedEntry.containsKey(validatedAttribute)) {
					ArrayList<String> values = partiallyProcessedEntry.get(validatedAttribute);
					values.add(currentEntry.get(attributeName));
					partiallyProcessedEntry.put(validatedAttribute, values);
				} else{
					ArrayList<String> newValues = new ArrayList<String>();
					newValues.add(currentEntry.get(attributeName));
					partiallyProcessedEntry.put(validatedAttribute, newValues);
				}
			}
		} 
	}

    /**
     * Wraps each trimmed cell value in a one-element list and replaces en dashes in column names
     * with hyphens. This gives the grouped form of an entry's first row.
     */
    private HashMap<String, ArrayList<String>> rearrangeEntryMap(HashMap<String, String> inputEntry) {
        HashMap<String, ArrayList<String>> rearrangedEntry = new HashMap<String, ArrayList<String>>();
        Iterator<Map.Entry<String, String>> inputItr = inputEntry.entrySet().iterator();
        while (inputItr.hasNext()) {
            Map.Entry<String, String> keyValuePair = inputItr.next();
            ArrayList<String> valueArray = new ArrayList<String>();
            valueArray.add(keyValuePair.getValue().trim());
            rearrangedEntry.put(keyValuePair.getKey().replace("\u2013", "-"), valueArray);
        }
        return rearrangedEntry;
    }
    
    /**
     * Returns a new map: a copy of originalMap with each key of specialAttributeMap added through
     * safeAddToHashMap. Neither input map is changed.
     */
    private HashMap<Integer, ArrayList<String>> mergeSpecialAttributesMap(HashMap<Integer, ArrayList<String>> originalMap, HashMap<Integer, ArrayList<String>> specialAttributeMap) {
    	HashMap<Integer, ArrayList<String>> modifiedMap = new HashMap<Integer, ArrayList<String>>();
    	modifiedMap.putAll(originalMap);
    	if (specialAttributeMap == null || specialAttributeMap.size() <= 0) {
    		return modifiedMap;
    	}
        Iterator<Map.Entry<Integer, ArrayList<String>>> itr = specialAttributeMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Integer, ArrayList<String>> currentEntry = itr.next();
            modifiedMap = safeAddToHashMap(modifiedMap, currentEntry.getKey(), currentEntry.getValue());
        }
    	return modifiedMap;
    }
    
    /**
     * Returns a copy of originalMap in which key gets values. If key already has values, it gets a
     * new list of the old values followed by the new ones; for example, key 7 with [a] plus [b, c]
     * gives [a, b, c]. The existing list is never appended to in place.
     */
    private HashMap<Integer, ArrayList<String>> safeAddToHashMap(HashMap<Integer, ArrayList<String>> originalMap, Integer key, ArrayList<String> values) {
    	HashMap<Integer, ArrayList<String>> modifiedMap = new HashMap<Integer, ArrayList<String>>();
    	modifiedMap.putAll(originalMap);
    	ArrayList<String> originalValues = modifiedMap.get(key);
    	if (originalValues == null) {
    		modifiedMap.put(key, values);
    	} else {
    		ArrayList<String> modifiedValues = new ArrayList<String>();
    		modifiedValues.addAll(originalValues);
    		modifiedValues.addAll(values);
    		modifiedMap.put(key, modifiedValues);
    	}
    	return modifiedMap;
    }
    
    /**
     * Flattens one column's values into a list of strings. Null or empty cells become "". A cell
     * containing '|' is split, keeping trailing empty parts, and each part is trimmed, so "a | b|"
     * gives [a, b, ""]. Other cells are kept untrimmed.
     */
    private ArrayList<String> processCustomAttributeValues(ArrayList<String> inputAttributeValues) {
    	ArrayList<String> processedAttributeValues = new ArrayList<String>();
    	
    	if (inputAttributeValues == null || inputAttributeValues.size() <= 0) {
    		return processedAttributeValues;
    	}
    	
    	int size = inputAttributeValues.size();
    	for (int i = 0; i < size; i++) {
    		String value = inputAttributeValues.get(i);
    		// Handle null and empty cells
    		if (value == null || value.length() <= 0) {
    			processedAttributeValues.add("");
    			continue;
    		}
    		// Check if we have multiple values in the same cell
    		if (value.contains("|")) {
    			String[] separatedValues = null;
    			separatedValues = value.split("[|]", -1);
    			if (separatedValues != null && separatedValues.length > 0) {
    				for (int j = 0; j < separatedValues.length; j++) {
    					processedAttributeValues.add(separatedValues[j].trim());
    				}
    			} else {
    				processedAttributeValues.add(value);
    			}
    		} else {
    			processedAttributeValues.add(value);
    		}
    	}
    	
    	return processedAttributeValues;
    }
    
    /**
     * Returns a copy of currentPartAtomMap with this column's values added under its integer key
     * or keys; the passed-in map is not modified.
     */
    private HashMap<Integer, ArrayList<String>> processPartAtomAttribute(String attribKeyInTemplate, HashMap<String, 
    		ArrayList<String>> entryMap, HashMap<Integer, ArrayList<String>> currentPartAtomMap) throws Exception {
    	HashMap<Integer, ArrayList<String>> returnPartAtomMap = new HashMap<Integer, ArrayList<String>>();
    	returnPartAtomMap.putAll(currentPartAtomMap);
    	
    	ArrayList<String> valuesInTemplate = entryMap.get(attribKeyInTemplate);
    	// mark this attrib key as processed since we are now dealing with it
    	this.alreadyProcessedAttributes.add(attribKeyInTemplate);
    	// The column counts as handled even when it has no values, so it is not retried for this
    	// entry.
    	if (valuesInTemplate == null || valuesInTemplate.size() <= 0) {
    		return returnPartAtomMap;
    	}
    	
    	boolean isSpecialAttribute =  doesRequireSpecialHandling(attribKeyInTemplate);
    	if (isSpecialAttribute) {
    		String[] relatedAttributes = getRelatedAttributesForSpeciallyHandledAttribute(attribKeyInTemplate);
    		// check if we have related attributes for this attribute and process them first
    		if (relatedAttributes != null && relatedAttributes.length > 0) {
    			// Each related column is marked before recursing, so a cycle of related attributes
    			// stops instead of recursing without end. A related column may itself be special
    			// and pull in its own related columns.
    			HashMap<Integer, ArrayList<String>> relatedAttributesMap = new HashMap<Integer, ArrayList<String>>();
    			for (int i = 0; i < relatedAttributes.length; i++) {
    				if (!this.alreadyProcessedAttributes.contains(relatedAttributes[i])) {
    					this.alreadyProcessedAttributes.add(relatedAttributes[i]);
    					relatedAttributesMap = mergeSpecialAttributesMap(relatedAttributesMap, 
    	    					processPartAtomAttribute(relatedAttributes[i], entryMap, new HashMap<Integer, ArrayList<String>>()));
    				}
    			}
    			// Related values are merged in before the special handler's output, so they come
    			// first on a shared key.
    			currentPartAtomMap = mergeSpecialAttributesMap(currentPartAtomMap, relatedAttributesMap);
    		}
    		// now handle the current attribute
    		HashMap<Integer, ArrayList<String>> specialAttributesMap = handleSpecialAttribute(attribKeyInTemplate, valuesInTemplate);
    		returnPartAtomMap = mergeSpecialAttributesMap(currentPartAtomMap, specialAttributesMap);
    	} else {
    		// A plain column goes under the integer key the subclass gives, and several columns
    		// mapping to the same key accumulate their values.
    		Integer partAtomAttribute = getPartAtomAttributeForTemplateAttribute(attribKeyInTemplate);
    		if (partAtomAttribute == null) {
    			return returnPartAtomMap;
    		}
    		returnPartAtomMap = safeAddToHashMap(currentPartAtomMap, partAtomAttribute, valuesInTemplate);
    	}
    	return returnPartAtomMap;
    }
}
