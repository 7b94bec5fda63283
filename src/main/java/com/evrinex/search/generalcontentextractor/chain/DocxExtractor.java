/*
 * Reads a .docx package, which is a zip archive, and fills the text and core-property fields
 * inherited from MSOfficeXExtractor. The constructor first copies two zip members,
 * word/document.xml and docProps/core.xml, into byte buffers, then parses them with SAX. The order
 * matters, because parseXML reads the buffers that extractZipFile fills. Body text is the
 * character data of w:t elements joined with spaces. Title, author, times and description come
 * from the Dublin Core elements in core.xml.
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

/**
 * Extracts the text and the core properties of a .docx file.
 *
 */
public class DocxExtractor extends MSOfficeXExtractor {

    /**
     * Holds the bytes of word/document.xml; parseXML reads it without a null check, so the archive
     * must contain that member.
     */
    private ByteArrayOutputStream textBos;
    /**
     * Holds the bytes of docProps/core.xml; stays null when the archive lacks it, and the property
     * fields are then left unset.
     */
    private ByteArrayOutputStream docPropsBos;
    
    /**
     * @param inputStream
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public DocxExtractor(InputStream inputStream) throws IOException, ParserConfigurationException, SAXException {
    	super(inputStream);
        extractZipFile();
        parseXML();
    }

    private void parseXML() throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // no DTDs, so no external entities are resolved
        spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // The same parser is reused for core.xml below, once the first parse has finished.
        SAXParser sp = spf.newSAXParser();

        DocumentXMLHandler dxHandler = new DocumentXMLHandler();
        ByteArrayInputStream bis = new ByteArrayInputStream(textBos.toByteArray());
        sp.parse(bis, dxHandler);
        bis.close();
        
        // Each collected piece gets a trailing space, so the items "Hello" and "world" become
        // "Hello world ".
        textBuff = new StringBuffer();
        Iterator<String> iter = dxHandler.valueList.iterator();
        while(iter.hasNext()) {
        	textBuff.append(iter.next() + " ");
        }
        
        
        // Properties are parsed only when core.xml was found in the archive.
        if (docPropsBos != null) {
            bis = new ByteArrayInputStream(docPropsBos.toByteArray());
            PropertiesXMLHandler pxHandler = new PropertiesXMLHandler();
            sp.parse(bis, pxHandler);
            
            title = pxHandler.getTitle();
            author = pxHandler.getAuthor();
            createTime = pxHandler.getCreateTime();
            updateTime = pxHandler.getUpdateTime();
            description = pxHandler.getDescription();
            
            bis.close();
        }
    }

    private void extractZipFile() throws IOException {
        ZipEntry z;
        ZipInputStream zis = null;
        
        zis = new ZipInputStream(inputStream);
        //Read the zip file
        z = null; 
        
        try {
            // Scans every entry; if a name occurs twice, the later copy replaces the earlier
            // buffer.
            while (((z = zis.getNextEntry()) != null)) {
            	if (z.getName().equals("word/document.xml")) {
            		// ZipInputStream returns only the current entry's data, so the helper reads
            		// this member alone.
            		textBos = unzipFileToBuff(zis);
            	}
            	if (z.getName().equals("docProps/core.xml")) {
            		docPropsBos = unzipFileToBuff(zis);
            	}
            }
        } finally {
            // Closing the zip stream also closes the inputStream it wraps.
            if (zis != null) 
            	zis.close();
        }
    }

    /**
     * Collects character data only while the most recent start tag was w:t.
     */
    private class DocumentXMLHandler extends DefaultHandler {
        private boolean isValue = false;
        public List<String> valueList = null;

        public DocumentXMLHandler() {
            valueList = new ArrayList<String>();

        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            // The flag is reset only by the next start tag, not by end tags.
            if (qName.equals("w:t")) {
                isValue = true;
            } else {
                isValue = false;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            String value = new String(ch, start, length);
            if (isValue) {
                // The parser may deliver one w:t text in several calls, and each piece becomes its
                // own list item, so a space is later inserted between the pieces.
                valueList.add(value);
            }

        }

    }

    /**
     * Tracks the name of the element being read and appends its text to the matching property, so
     * text delivered in pieces is joined back together.
     */
    private class PropertiesXMLHandler extends DefaultHandler {
    	
    	private String nodeName;
        private String title;
        private String author;
        private String createTime;
        private String updateTime;
        private String description;
        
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
        
        public String getDescription() {
        	return description;
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        	// Matching uses qName, so it depends on the file using the dc and dcterms prefixes.
        	nodeName = qName;
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {
        	// Clearing the name on each end tag keeps whitespace between elements from being
        	// appended to the last property read.
        	nodeName = "";
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            String value = new String(ch, start, length);
          
            if (nodeName.equals("dc:title")) {
            	// A null value takes the first piece, and later pieces are appended, so "My "
            	// followed by "Title" gives "My Title".
            	title = (title == null) ? value : title + value;
            }
            else if (nodeName.equals("dc:creator")) {
            	author = (author == null) ? value : author + value;
            }
            else if (nodeName.equals("dcterms:created")) {
            	createTime = (createTime == null) ? value : createTime + value;
            }
            else if (nodeName.equals("dcterms:modified")) {
            	updateTime = (updateTime == null) ? value : updateTime + value;
            }
            else if (nodeName.equals("dc:description")) {
            	description = (description == null) ? value : description + value;
            }
        }

    }
}
