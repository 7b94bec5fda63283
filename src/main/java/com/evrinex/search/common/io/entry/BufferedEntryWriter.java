/*
 * Streams Entry objects into one Atom feed document on an output stream. The constructor opens the
 * document, binds the two namespace prefixes and starts the "feed" element, so entries can be
 * written right away. write(Entry) copies the feed-level XML once, from the first entry that
 * carries a feed, and then marshals each entry without its feed. doneWriting() or close() ends the
 * feed and the document; the isDoneWriting flag makes sure this happens only once, and only
 * close() closes the stream.
 */
package com.evrinex.search.common.io.entry;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.seek.common.entry.Entry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class BufferedEntryWriter extends Writer {

    private final XMLWriter xmlWriter;
    private boolean wasFeedAdded = false;
    private boolean isDoneWriting = false;

    public BufferedEntryWriter(String filename) throws IOException{
        this(IOUtils.getOutputStreamFromURI(filename));
    }

    public BufferedEntryWriter(File file) throws IOException{
        this(new FileOutputStream(file));
    }

    public BufferedEntryWriter(OutputStream outputStream) throws IOException{
        xmlWriter = new XMLWriter(new BufferedOutputStream(outputStream), Constants.DEFAULT_ENCODING);
        xmlWriter.startDocument(Constants.DEFAULT_ENCODING, false);
        xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
        xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");
        xmlWriter.startTag("feed");
    }

    public void write(char[] chars, int i, int i1) throws IOException {
        throw new UnsupportedOperationException("the write char operation is not supported.");
    }

    public void write(Entry entry) throws IOException{
        if (!wasFeedAdded && entry.getFeed() != null){
            wasFeedAdded = true;
            // The entry is serialized on its own, and the raw text between the end of the "<feed"
            // start tag and the first "<entry" is inserted, which places the feed's child elements
            // inside the open feed element.
            String tempEntryXML = XMLEntryUtil.entryToXML(entry);
            // prase out the feed portion of the xml and add it.
            xmlWriter.innerXml(tempEntryXML.substring(tempEntryXML.indexOf(">", tempEntryXML.indexOf("<feed")) +1,  tempEntryXML.indexOf("<entry")));
        }
        // Clearing the feed stops it from being marshalled again inside every entry; this changes
        // the caller's Entry object.
        entry.setFeed(null);
        entry.marshall(xmlWriter);
    }

    public void flush() throws IOException {
        xmlWriter.flush();
    }

    /**
     * Ends the feed element and the document without closing the stream; a later close() skips
     * this step.
     */
    public void doneWriting () throws IOException{
        if (!isDoneWriting){
            isDoneWriting = true;
            xmlWriter.endTag();
            xmlWriter.endDocument();
        }
    }

    public void close()  throws IOException{
        if (wasFeedAdded){
            wasFeedAdded = false;
        }
        if (!isDoneWriting){
            isDoneWriting = true;
            xmlWriter.endTag();
            xmlWriter.endDocument();
        }
        xmlWriter.close();
    }
}
