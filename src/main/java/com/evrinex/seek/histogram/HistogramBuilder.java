/*
 * Collects document-to-attribute associations during indexing and writes the two files that
 * Histogram.load reads. add gives each distinct name and value pair one index in the attributes
 * list and records that index under the document id. writeDocument writes one document's line and
 * forgets it, and writeDocumentCount appends the #Docs line and closes the document file. Because
 * indices refer to list positions, writeAttributes must run after the last add, and a document's
 * adds must come before its writeDocument.
 */
package com.evrinex.seek.histogram;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.indexer.enums.TokenizerEnum;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class HistogramBuilder{

	private static final Logger LOGGER = Logger.getLogger(HistogramBuilder.class);
	public static final String HISTOGRAM_FIELD_UPDATED = "updated";
	/**
	 * Position in this list is the attribute index written into document lines; it is also the
	 * line number, after the header, in the attributes file.
	 */
	ArrayList<Attribute> attributes = null;
	/**
	 * Keyed by "name:value" only, so a pair seen again reuses its first index and keeps the
	 * tokenizer given the first time.
	 */
	AttributeMap map = null;
	DocumentMap documentMap = null;
	BufferedWriter documentWriter = null;
	String histogramPath = "";
	String documentFilePath = "";
	String attributeFilePath = "";

	public HistogramBuilder(String outputDirectoryName){
			attributes = new ArrayList<Attribute>();
			map = new AttributeMap();
			documentMap = new DocumentMap();
		try {
			// The directory name is joined without a separator, so it must end with one: "/idx/"
			// gives "/idx/histogram". mkdir creates only that last level.
			File path = new File(outputDirectoryName + "histogram");
			if (!path.exists()){
				path.mkdir();
			}
			this.documentFilePath = path+"/"+HistogramConstants.HISTOGRAM_DOCUMENT_FILE_NAME;
            this.attributeFilePath = path+"/"+HistogramConstants.HISTOGRAM_ATTRIBUTES_FILE_NAME;
            
			// open a buffered writer for the document-attribute relations
			documentWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.documentFilePath), "UTF-8"));
			
			
		} catch(IOException e){
			// After a failure, documentWriter stays null, so later writeDocument calls only log an
			// error.
			LOGGER.error("Not able to instantiate a BufferedWriter for document histogram file.", e);
			if (documentWriter != null){
				IOUtils.close(documentWriter);
			}
		}

	}


	
	public void add(int docId, String attribute, String value, String tokenize){
		if (StringUtil.isEmpty(value)|| StringUtil.isEmpty(attribute)){
			return;
		}
		// The document gets an entry even if the attribute insert below fails. writeDocument then
		// still emits a line such as "7;", which Histogram reads as a document with no attributes.
		if (!documentMap.containsKey(docId)){
			documentMap.addKey(docId);
		}
		TokenizerEnum t = TokenizerEnum.STANDARD;
		try {
			// Tokenizer names match regardless of case; an unknown or null name leaves STANDARD.
			t = TokenizerEnum.valueOf(tokenize.toUpperCase());
		} catch (IllegalArgumentException e) {
			LOGGER.warn("Could not get TokenizerEnum from string: " + tokenize.toUpperCase());
		} catch (NullPointerException e){
			LOGGER.warn("Could not get TokenizerEnum from string: " + tokenize);
		}
		String key = attribute + ":" + value;
		Attribute attr = new Attribute(attribute, t, value);
		int attributeIndex = addAttribute(key, attr);
		if (attributeIndex == -1){
			LOGGER.warn("error inserting attribute: "+attribute +"with value: "+value+" to document "+docId+" to histogram attribute list.");
			return;
		}
		else {
			documentMap.add(docId, attributeIndex);
			LOGGER.info("added attribute: "+attribute +" with value: "+value+" to document "+docId+" in histogram attribute list.");
		}
	}
	
	private int addAttribute(String key, Attribute attr){
		int attributeListIndex = -1;
		if (map.contains(key)){
			attributeListIndex = map.get(key);
		}
		else {
			
			attributes.add(attr);
			// The new attribute is the last element. indexOf finds it by a linear scan, comparing
			// by identity since Attribute defines no equals.
			attributeListIndex = attributes.indexOf(attr);
			if (attributeListIndex == -1){
				LOGGER.error("attributeIndex is -1, add failed for key: "+key);
			}
			else {
				map.add(key, attributeListIndex);
			}
		}
		return attributeListIndex;
	}
	
	public void writeAttributes() {
		if (StringUtil.isEmpty(this.attributeFilePath)) {
			LOGGER.warn("Empty index directory sent to persist method");
			return;
		}

        BufferedWriter writer = null;
        try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.attributeFilePath), "UTF-8"));
			
			// The header goes first, as Histogram.load needs it before any attribute line, for
			// example "#Attributes:42".
			writer.write(getAttributeCount());
			writer.newLine();
			writeAttributes(writer);
			LOGGER.info("Histogram attribute list persisted. Wrote " + attributes.size() + " values.");
		} catch (IOException e) {
			LOGGER.error("Exception thrown while persisting histogram attribute list.", e);
		}
        finally {
            IOUtils.close(writer);
		}
	}
	
	/**
	 * Closes without adding the #Docs line, which Histogram.load looks for when it reads the file.
	 */
	public void closeWriter() {
		if (documentWriter != null){
			IOUtils.close(documentWriter);
		}
	}

	private String getDocCount( int allocatedDocs ) {
		StringBuilder sb = new StringBuilder();
		sb.append("#");
		sb.append("Docs");
		sb.append(":");
		sb.append(allocatedDocs);
		return sb.toString();
	}
	private String getAttributeCount() {
		StringBuilder sb = new StringBuilder();
		sb.append("#");
		sb.append("Attributes");
		sb.append(":");
		sb.append(attributes.size());
		return sb.toString();
	}
	
	/**
	 * Writes to a text file.
	 * @throws IOException 
	 */
	private void writeAttributes(BufferedWriter writer) throws IOException {
		for (Attribute a : attributes){
			writer.write(a.getLine());
			writer.newLine();
		}
	}
	
	public void writeDocument(Integer docId) {
		try {
			if (documentWriter == null){
				LOGGER.error("documentWriter is not instantiated!");
			}
			else if (!documentMap.containsKey(docId)){
				LOGGER.info("key: "+docId+" is not in the documentMap. There may not be any drilldown data requested for the docId.");
			}
			else {
				// Indices 3 and 12 give "7;3;12;"; an id with no recorded indices gives "7;".
				String line = docId + ";" +  documentMap.get(docId);
				documentWriter.write(line);
				documentWriter.newLine();
				// Removing the entry frees it. Adds for this id after this point start a new
				// entry, and a second line for the id would replace the first when read back.
				documentMap.remove(docId);
			}
		}
		catch (IOException e){
			LOGGER.error("Exception thrown while persisting histogram. Closing the histogram document file", e);
			// The writer is dropped on error, so every later document write only logs.
			IOUtils.close(documentWriter);
			documentWriter = null;
		}
	}
	
	/**
	 * Must be the last call for the document file: it writes "#Docs:N" and then closes the writer
	 * whether or not the write worked. N becomes the reader's array size, so it must exceed every
	 * doc id written.
	 */
	public void writeDocumentCount(int allocatedDocs) {
		try {	
		if (documentWriter != null){
			documentWriter.write(getDocCount(allocatedDocs));
			documentWriter.newLine();
		}
		}
		catch (IOException e){
			LOGGER.error("Exception thrown while persisting histogram document file count.", e);
		}
		finally {
			IOUtils.close(documentWriter);
			documentWriter = null;
		}
	}
	/**
	 * Opens an existing documents file and logs its #Docs line, found by the same backward scan
	 * that Histogram uses.
	 */
	public static void main(String argv[])
	{
		try{
			String inPath = "C:\\index\\seek\\scheduled\\us_en\\2009\\10\\21\\7\\";
			File path = new File(inPath + "histogram");
			if (!path.exists()){
				path.mkdir();
			}
			RandomAccessFile docFile = new RandomAccessFile(path+"/"+HistogramConstants.HISTOGRAM_DOCUMENT_FILE_NAME, "r");
			if (docFile != null){
				long position = docFile.length();
				docFile.seek(position);
				String line = docFile.readLine();
				String readString = "#Docs:";
				while (line == null || !line.contains(readString)) {
					position = position-1;
					docFile.seek(position);
					line = docFile.readLine();
					docFile.seek(position);
				}
				LOGGER.info("doc count at end is: "+line);

			}
	} catch(Exception e){
			e.printStackTrace();
		}
	}
	class AttributeMap{
		HashMap<String, Integer> attributeMap = null;
		
		AttributeMap(){
			attributeMap = new HashMap<String, Integer>();
		}
		
		public boolean contains(String key){
			return attributeMap.containsKey(key);
		}
		
		public void add(String key, int index){
			attributeMap.put(key, index);
		}
		
		public int get(String key){
			return attributeMap.get(key);
		}
		
	}
	
	/**
	 * Maps a document id to its attribute indices in the order they were added; repeats are kept.
	 */
	class DocumentMap{
		private HashMap<Integer,ArrayList<Integer>> documentMap = null;
		
		public DocumentMap(){
			documentMap = new HashMap<Integer, ArrayList<Integer>>();
		}
		
		
		public void remove(Integer key){
			if (documentMap.containsKey(key)){
				documentMap.remove(key);
			}
			else {
				LOGGER.info("the requested key is not in the documentMap. It cannot be removed. Key: "+key);
			}
		}
		
		public int size(){
			return documentMap.size();
		}
		public void add(int id, int value){
			if (!documentMap.containsKey(id)){
				documentMap.put(id, new ArrayList<Integer>());
			}
			ArrayList<Integer> l = documentMap.get(id);
			l.add(value);
			documentMap.put(id, l);
		}
		
		public void addKey(int id){	
			documentMap.put(id, new ArrayList<Integer>());
		}
		
		public boolean containsKey(int id){
			return documentMap.containsKey(id);
		}
		
		public String get(int key){
			StringBuilder sb = new StringBuilder();
			for (Integer value : documentMap.get(key)){
				sb.append(value).append(";");
			}
			return sb.toString();
		}
	}
	
}
