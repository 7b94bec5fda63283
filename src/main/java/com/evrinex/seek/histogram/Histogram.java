/*
 * Loads a prebuilt histogram from two text files and answers per-document attribute lookups and
 * per-attribute value counts. load reads the attributes file into an Attributes table whose slot
 * numbers are attribute indices. It then reads the documents file into index lists keyed by
 * document id, and counts how many references each name and value pair gets. One shared instance
 * holds all three results, and each file reader assigns its field only after parsing succeeds.
 */
package com.evrinex.seek.histogram;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.indexer.enums.TokenizerEnum;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Histogram
{
	private static final Logger LOGGER = Logger.getLogger(Histogram.class);
	private static final String PROPERTY_ATTRIBUTENAMES = "attributeInfoTypes.histogram";
	private static final Histogram instance = new Histogram();
	private DocAttributeList docAttrList = null;
	private Attributes attributes = null;
	/**
	 * Maps an attribute name to a map of value to AttributeInfo, which holds that pair's count.
	 */
	private Map<String,Map<String,AttributeInfo>> aggregatedAttributes = null;
		
	public static Histogram getInstance() {
		return instance;
	}
	
	/**
	 * Both tables must be read before genAggregatedAttributes runs.
	 */
	public void load(String inputDirectoryName) throws IOException {
		if (StringUtil.isEmpty(inputDirectoryName)){
			LOGGER.warn("Empty index directory sent to load method");
			return;
		}

		// If either read throws, load stops there: the aggregation is not rebuilt, and fields not
		// yet reassigned keep their earlier contents.
		readAttributesFile(inputDirectoryName);
		readDocumentsFile(inputDirectoryName);

        genAggregatedAttributes();
		LOGGER.info("Histogram loaded");
	}

	public List<String> getAttributes(int docId) throws DocumentNotFoundException {
		AttributeList attrList = getAttributeList(docId);
		// A null list means the documents file had no indices for this id, as in the line "7;", so
		// such a document is reported as not found too.
		if( attrList == null ) {
			throw new DocumentNotFoundException("Could not retrieve attribute list for document ID = " + docId);
		}
		else {
            List<String> attributeValues = new ArrayList<String>();
			for (int i = 0; i< attrList.getSize(); i++){
				// An index at or above the attributes table capacity throws
				// ArrayIndexOutOfBoundsException here; a null comes only from a slot inside
				// capacity that no attribute line filled.
				Attribute myAttribute = attributes.get(attrList.getAttributeIndex(i));
				if (myAttribute == null){
					LOGGER.warn("Missing attribute at index: " + i + " for docId: " + docId);
				} else {
                    String value = myAttribute.getName() + ":" + myAttribute.getValues();
					attributeValues.add(value);
				}
			}

            return attributeValues;
		}
	}
	   
    public TokenizerEnum getTokenizerForAttribute(String attributeName)
    {
        // The name match ignores case; STANDARD is returned when no table is loaded or no
        // attribute has that name.
        Attribute attribute = attributes == null ? null : attributes.get(attributeName); // no histogram loaded (IndexOld index)
        if( attribute != null ) {
            return attribute.getTokenize();
        }
        else {
            return TokenizerEnum.STANDARD;
        }
    }
    
    /**
     * 
     * @param docId Document ID
     * @return attribute list, can be null if no attributes assigned to the doc
     * @throws DocumentNotFoundException
     */
    private AttributeList getAttributeList(int docId) throws DocumentNotFoundException
    {
       if( docAttrList == null ) {
           throw new DocumentNotFoundException("No histogram loaded, document ID = " + docId);
       }
       // Ids outside 0 to the #Docs count minus one surface as DocumentNotFoundException from
       // DocAttributeList.
       return docAttrList.getDocAttrList(docId);         
    }
    
	private void readAttributesFile(String inputDirectoryName) throws NumberFormatException, IOException
	{
		Attributes localAttributes = null;
		BufferedReader attributeFileReader = null;
		String attributeFile = inputDirectoryName+"/"+"histogram"+"/"+HistogramConstants.HISTOGRAM_ATTRIBUTES_FILE_NAME;
		try {
			attributeFileReader = new BufferedReader(new InputStreamReader(new FileInputStream(attributeFile), "UTF-8"));
			String line = null;
			while ((line = attributeFileReader.readLine()) != null) {
				if (StringUtil.isEmpty(line.trim())){
					continue;
				}
				else if(line.startsWith("#Attributes")){
					// The header must come before any attribute line, since localAttributes stays
					// null until it is read. For "#Attributes:42" this takes the text after the
					// first colon and sizes the table for 42 entries; more lines than that
					// overflow it.
					int totalAttributesCount = Integer.valueOf(line.substring(line.indexOf(":")+1));
					localAttributes = new Attributes(totalAttributesCount);
				}
				else{
					Attribute attribute = getAttribute(line);
					if( attribute != null ) {
						localAttributes.add(attribute);
					}
				}
			}
			attributes = localAttributes;
		}
		finally {
			IOUtils.close(attributeFileReader);
		}
	}

    private Attribute getAttribute(String line)
    {
        // Limit 3 keeps colons inside the value, so "size:0:10:20" splits into "size", "0" and
        // "10:20"; the middle part is the tokenizer ordinal that HistogramBuilder writes.
        String [] attributeData = line.split(":",3);
        TokenizerEnum tokenize = TokenizerEnum.STANDARD;
        if( (attributeData != null) && (attributeData.length == 3) ) {
        	try
            {
        		// Only a non-numeric ordinal is caught and falls back to STANDARD.
        		tokenize = TokenizerEnum.values()[Integer.parseInt(attributeData[1])];
            }
            catch (NumberFormatException e)
            {
            	LOGGER.warn("Could not get Tokenizer Enum from histogram line. Setting to standard: " + line);
            }

            return new Attribute(attributeData[0].intern(), tokenize, attributeData[2].intern());
        }
        else {
                LOGGER.warn("parsing histogramline: " + line + " did not produce an Attribute object.");
                return null;
        }

    }


	private void readDocumentsFile(String inputDirectoryName) throws NumberFormatException, IOException
	{
		DocAttributeList localDocAttrList = null;
		String docFilePath = inputDirectoryName+"/"+"histogram"+"/"+HistogramConstants.HISTOGRAM_DOCUMENT_FILE_NAME;
		BufferedReader docFileReader = null;
		
		try { 
			RandomAccessFile docFile = null;
			String line = null;
			try {
				// read the doc count line which is at the end of the document file
				docFile = new RandomAccessFile(docFilePath, "r");
				long position = docFile.length();
				docFile.seek(position);
				// Steps back one byte at a time and rereads from there. For a file ending in
				// "#Docs:5" and a newline, the reads give "", then "5", then ":5", and so on until
				// the read from the '#' gives "#Docs:5". Without such a line the position drops
				// below zero and seek throws IOException.
				while (line == null || !line.contains("#Docs")) {
					position = position-1;
					docFile.seek(position);
					line = docFile.readLine();
					docFile.seek(position);
				}
				// "#Docs:5", for example, gives room for ids 0 to 4.
				int totalDocsCount = Integer.valueOf(line.substring(line.indexOf(":")+1));
				localDocAttrList = new DocAttributeList(totalDocsCount);
			} finally {
				if( docFile != null ) {
					docFile.close();
				}
			}

			// now read the documents
			docFileReader = new BufferedReader(new FileReader(docFilePath));
			while ((line = docFileReader.readLine()) != null) {
				if(line.startsWith("#Docs")){
					continue;
				}
				int docId = -1;
				// Lines look like "7;3;12;": the id is the text before the first semicolon, and
				// the rest lists attribute indices.
				int docIdIndex = line.indexOf(";");
				if (docIdIndex < 0) {
					LOGGER.warn("Skipping document line without separator: " + line);
					continue;
				}
				try {
					docId = Integer.valueOf(line.substring(0,docIdIndex));
				}
				catch( NumberFormatException e ) {
					LOGGER.warn("Invalid non-integer doc id found " + line.substring(0,docIdIndex), e);
					continue;
				}
				
				String attributeIndexStr = line.substring(docIdIndex+1);
				// Nothing is stored for an id with no indices, so its slot stays null.
				if (StringUtil.isEmpty(attributeIndexStr)){
					LOGGER.info("Document doesn't have any attributes. ID = "+docId);
				}
				else {
					// split drops the trailing empty piece, so "3;12;" gives "3" and "12". An
					// empty middle piece, as in "3;;12", fails to parse and is skipped, leaving
					// getSize below the capacity.
					String [] indicesStr = attributeIndexStr.split(";");
					AttributeList attrList = new AttributeList(indicesStr.length);
					for (String indexStr : indicesStr) {
				        try {
				           attrList.addAttributeIndex(Integer.valueOf(indexStr));
				        }
				        catch( NumberFormatException e ) {
					        LOGGER.warn("Invalid non-integer attribute index found", e);
				        }
					}
					// A doc id below zero, or not less than the #Docs count, throws
					// ArrayIndexOutOfBoundsException out of load.
					localDocAttrList.addAttributeList(docId, attrList);
				}
			}
			docAttrList = localDocAttrList;
		}
		finally {
			IOUtils.close(docFileReader);
		}
	}

	/**
	 * Counts how many references point at each name and value pair across all documents. If docs 0
	 * and 1 both list index 3 ("color:red"), color maps to red with count 2. A document that lists
	 * one index twice counts it twice.
	 */
	private void genAggregatedAttributes(){
		// If either table is missing, any earlier aggregation is cleared.
		if(docAttrList == null || attributes == null){
		    aggregatedAttributes = null;
			return;
		}
		Map<String,Map<String,AttributeInfo>> localAggregatedAttributes = new HashMap<String,Map<String,AttributeInfo>>();
		AttributeList curAttributeList = null;
		String attributeName = null;
		String attributeValue = null;
		for (int docId = 0; docId <= docAttrList.getTotalDocCount()-1; docId++){	
			try
            {
			    curAttributeList = docAttrList.getDocAttrList(docId);
            }
            catch (DocumentNotFoundException e)
            {
                LOGGER.warn("document not found for doc ID: '"+docId+"'.");
                continue;
            }
			if (curAttributeList!=null){	
				for (int attributeCounter = 0; attributeCounter<=curAttributeList.getSize()-1;attributeCounter++){
					int curAttributeIndex = curAttributeList.getAttributeIndex(attributeCounter);
					Attribute curAttribute = attributes.get(curAttributeIndex);
					if (curAttribute != null){
					    // Empty names or values are stored under a null key, which HashMap
					    // accepts.
					    attributeName = StringUtil.isEmpty(curAttribute.getName())?null:curAttribute.getName();
					    attributeValue = StringUtil.isEmpty(curAttribute.getValues())?null:curAttribute.getValues();
        				Map<String,AttributeInfo> attributeInfoMap = localAggregatedAttributes.get(attributeName);
        				if (attributeInfoMap == null){
        					attributeInfoMap = new HashMap<String, AttributeInfo>();
        					attributeInfoMap.put(attributeValue, new AttributeInfo(attributeValue,1));
        					localAggregatedAttributes.put(attributeName,attributeInfoMap);
        				}
        				else {
        					AttributeInfo curAttrInfo = attributeInfoMap.get(attributeValue);
        					if (curAttrInfo == null){
        						attributeInfoMap.put(attributeValue, new AttributeInfo(attributeValue,1));
        					}
        					else {
        						curAttrInfo.incCount(1);
        					}
        				}
					}
				}
			}
		}
		aggregatedAttributes = localAggregatedAttributes;
	}
	
	/**
	 * Returns the stored inner map itself, not a copy; returns null when nothing is aggregated or
	 * no document carries that name.
	 */
	public Map<String, AttributeInfo> getAttributeInfoList(String attributeInfoType){
        if (aggregatedAttributes != null){
        	return aggregatedAttributes.get(attributeInfoType);
        }
        else {
            return null;
        }
	}
	public static void main(String argv[]) throws Exception
	{
		Histogram.getInstance().load("/index/seek/scheduled/us_en/2010/03/19/2/");
		Map<String, AttributeInfo>attris = Histogram.getInstance().getAttributeInfoList("manufacturer");
		for(AttributeInfo manufInfo : attris.values()){
			System.out.println("manufacurer is:" +manufInfo.getName()+", its count is:"+manufInfo.getCount());
		}
		
	}
}
