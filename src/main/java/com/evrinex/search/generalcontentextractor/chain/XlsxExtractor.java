/*
 * Pulls searchable text and document metadata out of an XLSX package in two passes, both started
 * by the constructor. extractZipFile walks the ZIP entries once and buffers each worksheet part,
 * the shared-strings part and the core properties part in memory. parseXML then runs one SAX
 * parser over those buffers, with a separate handler for each kind of part. Shared strings are
 * appended to the text buffer first, then each sheet's literal cell values in ZIP entry order,
 * each value followed by a space; the core properties finally fill the metadata fields.
 */
package com.evrinex.search.generalcontentextractor.chain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XlsxExtractor extends MSOfficeXExtractor{

	/**
	 * Holds one buffer per worksheet entry, in the order the entries appear in the ZIP; parseXML
	 * closes each buffer after parsing it.
	 */
	private List<ByteArrayOutputStream> sheetBosList = new ArrayList<ByteArrayOutputStream>();
	private ByteArrayOutputStream shareStringBos;
	private ByteArrayOutputStream propsBos;
	
	/**
	 * The ZIP must be read fully before parsing, because parseXML works only on the buffers that
	 * extractZipFile fills. A part that is not well-formed XML surfaces from this constructor as a
	 * SAXException.
	 */
	public XlsxExtractor(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
		super(inputStream);
		extractZipFile();
		parseXML();
	}

	/**
	 * Builds the text in a fixed order: all shared strings, then the non-shared cell values of
	 * each sheet, then the metadata. Every value is followed by one space, so shared strings "a",
	 * "b", "c" and a numeric cell 5 give "a b c 5 ".
	 */
	private void parseXML() throws ParserConfigurationException, IOException, SAXException{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities or DTDs from the document
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    SAXParser sp = spf.newSAXParser();
	    
	    // shareStringBos is null here when xl/sharedStrings.xml was not in the package.
	    ByteArrayInputStream bis;
	    // The handler is created even when there is no shared-strings part, so the loop below just
	    // sees an empty list.
	    ShareStringsXMLHandler ssxHandler = new ShareStringsXMLHandler();
	    if(shareStringBos != null){
	    	bis = new ByteArrayInputStream(shareStringBos.toByteArray());
	    	shareStringBos.close();
	    	sp.parse(bis, ssxHandler);
	    }
	    // Starts a new buffer here, so any text set on textBuff before this point is replaced.
	    textBuff = new StringBuffer();
	    for(String shareString : ssxHandler.valueList){
	    	textBuff.append(shareString+" ");
	    }
	    
	    Iterator<ByteArrayOutputStream> iter = sheetBosList.iterator();
	    while(iter.hasNext()){
	    	ByteArrayOutputStream bos = iter.next();
	    	bis = new ByteArrayInputStream(bos.toByteArray());
	    	// A fresh handler for each sheet keeps each sheet's flags and collected values
	    	// separate.
	    	SheetsXMLHandler sxHandler = new SheetsXMLHandler();
	    	sp.parse(bis, sxHandler);
	    	for(String nodeText : sxHandler.valueList){
	    		textBuff.append(nodeText+" ");
	    	}
	    	bos.close();
	    	bis.close();
	    }
	    
	    // propsBos is null here when docProps/core.xml was not in the package.
	    if(propsBos != null){
	    	bis = new ByteArrayInputStream(propsBos.toByteArray());
	    	propsBos.close();
	    	PropertiesXMLHandler pxHandler = new PropertiesXMLHandler();
	    	sp.parse(bis, pxHandler);
	    	title = pxHandler.getTitle();
	    	author = pxHandler.getAuthor();
	    	createTime = pxHandler.getCreateTime();
	    	updateTime = pxHandler.getUpdateTime();
	    	bis.close();
	    }
	}
	
	private void extractZipFile() throws IOException{
		ZipInputStream zis = new ZipInputStream(inputStream);
	    ZipEntry entry;
	    while((entry=zis.getNextEntry())!=null){
	        // The prefix match catches every worksheet part, such as xl/worksheets/sheet1.xml and
	        // sheet2.xml. Entries that match none of the three checks are passed over by
	        // getNextEntry without being buffered.
	        if(entry.getName().startsWith("xl/worksheets/sheet")){
	        	sheetBosList.add(unzipFileToBuff(zis));
	        }
	        if(entry.getName().equals("xl/sharedStrings.xml")){
	        	shareStringBos = unzipFileToBuff(zis);
	        }
	        if(entry.getName().equals("docProps/core.xml")){
	        	propsBos = unzipFileToBuff(zis);
	        }
	    }
	    zis.close();
	}
	
	/**
	 * Collects the text of t elements. The flag is set by a t start tag and is changed only by the
	 * next start tag. Each characters callback adds its own entry, so text the parser delivers in
	 * pieces appears as several items.
	 */
	private class ShareStringsXMLHandler extends DefaultHandler{
		private boolean isValue = false;  

	    public List<String> valueList = null;  

	    public ShareStringsXMLHandler(){  
	        valueList = new ArrayList<String>();  
	    }
	    @Override  
	    public void startElement(String namespaceURI, String localName, String qName,  
	            Attributes atts) {  
	    	if (qName.equals("t")) {  
	    		isValue = true;  
	    	} else {  
	    		isValue = false;  
	    	}  
	    }
	    @Override  
	    public void characters(char[] ch, int start, int length) {  
	    	String value = new String(ch, start, length);  
	    	if (isValue) {  
	    		valueList.add(value);  
	    	}
	    }
	}
	
	/**
	 * Collects the text of v elements, except inside cells with t="s", whose v holds an index into
	 * the shared strings rather than text. For example, <c t="s"><v>3</v></c> adds nothing, while
	 * <c><v>3</v></c> adds "3".
	 */
	private class SheetsXMLHandler extends DefaultHandler{
		private boolean isValue = false;  
	    private boolean isShareValue = false;  
	  
	    public List<String> valueList = null;  
	    
	    public SheetsXMLHandler(){  
	        valueList = new ArrayList<String>();  
	    }
	    @Override  
	    public void startElement(String namespaceURI, String localName, String qName,  
	            Attributes atts) {  
	        if (qName.equals("v")) {  
	            isValue = true;  
	        } else {  
	            isValue = false;  
	        }  
	        // isShareValue is set for each c element and stays in force for the v inside it. A
	        // cell with no t attribute, such as a numeric cell, counts as a literal value.
	        if (qName.equals("c")) {  
	        	String elemType = atts.getValue("t");  
	            if (elemType != null && elemType.equals("s")) {  
	                isShareValue = true;  
	            } else {  
	                isShareValue = false;  
	            }  
	        }
	    }
	    @Override  
	    public void characters(char[] ch, int start, int length) {  
	    	String value = new String(ch, start, length);  
	    	if (isValue && !isShareValue) {  
	    		valueList.add(value);  
	    	}
	    } 
	}
	
	/**
	 * Remembers the open start tag until its end tag and stores text that appears under creator,
	 * created or modified. Chunks of one element are joined.
	 */
	class PropertiesXMLHandler extends DefaultHandler{

		private String nodeName;
		private String title;
		private String author;
		private String createTime;
		private String updateTime;
		public String getTitle() {
			return title;
		}
		public String getAuthor() {
			return author;
		}
		public String getCreateTime() {
			return createTime;
		}
		public String getUpdateTime() {
			return updateTime;
		}
		@Override  
		public void startElement(String namespaceURI, String localName, String qName,  
				Attributes atts) {
			// Keeps the qualified name with its prefix, so the matches in characters depend on the
			// dc and dcterms prefixes used in the part.
			nodeName = qName;
		}
		@Override
		public void endElement(String namespaceURI, String localName, String qName) {
			// Clearing the name on every end tag stops text after a closing element, such as
			// whitespace, from being added to the last field.
			nodeName = "";
		}
		@Override  
		public void characters(char[] ch, int start, int length) {  
			String value = new String(ch, start, length);
			if(nodeName.equals("dc:creator")){
				author = author == null ? value : author + value;
			}
			else if(nodeName.equals("dcterms:created")){
				createTime = createTime == null ? value : createTime + value;
			}
			else if(nodeName.equals("dcterms:modified")){
				updateTime = updateTime == null ? value : updateTime + value;
			}
		}
	}
	
}
