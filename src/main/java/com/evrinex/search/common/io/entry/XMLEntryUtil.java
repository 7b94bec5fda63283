/*
 * Static helpers that convert between XML strings and Entry, Link and Category objects. The
 * parsing methods wrap the string in an XMLReader, move to the first tag and return the object
 * only when unmarshall reports success, otherwise null. The serializing methods marshal into an
 * in-memory writer after declaring the same two namespace prefixes. List conversion goes through
 * XMLEntryReader and BufferedEntryWriter, so a list becomes a single feed document and back. Every
 * method that opens a reader or writer closes it in a finally block, including when an exception
 * is thrown.
 */
package com.evrinex.search.common.io.entry;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Feed;
import com.evrinex.seek.common.entry.Link;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public final class XMLEntryUtil {

    public static Entry xmlToEntry(final String marshalledEntry) throws IOException, XmlPullParserException{
        final Entry entry = new Entry();
        XMLReader xmlReader = null;
        try {
            xmlReader = new XMLReader(new StringReader(marshalledEntry));
            // nextTag moves past the prolog and any whitespace to the first start tag, where
            // unmarshall expects the parser to be positioned.
            xmlReader.nextTag();
            if (entry.unmarshall(xmlReader))
                return entry;
            return null;
        } finally {
            if (xmlReader != null)
                xmlReader.close();
        }
    }

    public static List<Entry> xmlToEntries(final String marshalledEntry) throws IOException, XmlPullParserException{
        // A null or empty string gives null, not an empty list.
        if (StringUtil.isEmpty(marshalledEntry))
            return null;
        final List<Entry> entries = new ArrayList<Entry>();
        Entry entry = null;
        XMLEntryReader xmlReader = null;
        try {
            xmlReader = new XMLEntryReader(new StringReader(marshalledEntry));
            Feed feed = null;
            // The loop stops at the first null. That also covers entries that fail to unmarshall,
            // so the list can be partial.
            while ((entry = xmlReader.readEntry()) != null){
                // The first entry that has a feed sets it, and every later entry is given that
                // same feed. For entries A (no feed), B (feed F) and C, A keeps a null feed while
                // B and C end up with F.
                if (feed == null){
                    if (entry.getFeed() != null){
                        feed = entry.getFeed();
                    }
                } else {
                    entry.setFeed(feed);
                }
                entries.add(entry);
            }
            return entries;
        } finally {
            if (xmlReader != null)
                xmlReader.close();
        }
    }

    public static String entryToXML(final Entry entry) throws IOException {
        XMLWriter xmlWriter = null;
        Writer writer = null;
        try {
            writer =  new CharArrayWriter();
            xmlWriter = new XMLWriter(writer);
            // The declaration uses Constants.DEFAULT_ENCODING, while linkToXML and categoryToXML
            // write a literal "UTF-8".
            xmlWriter.startDocument(Constants.DEFAULT_ENCODING, false);
            xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
            xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");
            entry.marshall(xmlWriter);
            xmlWriter.endDocument();
            // Flushed before the buffer is read, so toString returns the complete output.
            xmlWriter.flush();
            return writer.toString();
        } finally {
            if (writer != null) try { writer.close(); } catch(IOException ioException){}
            if (xmlWriter != null) try { xmlWriter.close(); } catch(IOException ioException){}
        }
    }

    public static String entriesToXML(final List<Entry> entries) throws IOException {
        // A null or empty list gives null rather than an empty feed.
        if ((entries == null) || (entries.isEmpty())){
            return null;
        }
        final ByteArrayOutputStream outputStream  = new ByteArrayOutputStream();
        final BufferedEntryWriter entryWriter = new BufferedEntryWriter(outputStream);
        for (Entry innerEntry : entries){
            // Writing each entry clears its feed, so the caller's entries lose their feed
            // references.
            entryWriter.write(innerEntry);
        }
        // close() has to come before reading the bytes, because it writes the closing feed tag and
        // ends the document.
        entryWriter.close();
        // The bytes are decoded with the same encoding that BufferedEntryWriter used to write
        // them.
        return outputStream.toString(Constants.DEFAULT_ENCODING);
    }

    /**
     * Unlike xmlToCategory, this method has no empty-string check, so an empty string goes
     * straight to the parser.
     */
    public static Link xmlToLink(final String xml) throws IOException, XmlPullParserException{
        final Link link = new Link();
        XMLReader xmlReader = null;
        try {
            xmlReader = new XMLReader(new StringReader(xml));
            xmlReader.nextTag();
            if (link.unmarshall(xmlReader))
              return link;
            return null;
        }finally {
            if (xmlReader != null)
                xmlReader.close();
        }
    }

    public static String linkToXML(final Link link) throws IOException {
        XMLWriter xmlWriter = null;
        Writer writer = null;
        try {
            writer =  new CharArrayWriter();
            xmlWriter =  new XMLWriter(writer);
            xmlWriter.startDocument("UTF-8", false);
            xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
            xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");
            link.marshall(xmlWriter);
            xmlWriter.endDocument();
            xmlWriter.flush();
            return writer.toString();
        } finally {
            if (writer != null) try { writer.close(); } catch(IOException ioException){}
            if (xmlWriter != null) try { xmlWriter.close(); } catch(IOException ioException){}
        }
    }

    public static String categoryToXML(final Category category) throws IOException {
        // A null category gives null.
        if (category == null)
            return null;
        XMLWriter xmlWriter = null;
        Writer writer = null;
        try {
            writer =  new CharArrayWriter();
            xmlWriter =  new XMLWriter(writer);
            xmlWriter.startDocument("UTF-8", false);
            xmlWriter.setPrefix("A", "urn:schemas-autodesk-com:partatom");
            xmlWriter.setPrefix("", "http://www.w3.org/2005/Atom");
            category.marshall(xmlWriter);
            xmlWriter.endDocument();
            xmlWriter.flush();
            return writer.toString();
        } finally {
            IOUtils.close(writer);
            IOUtils.close(xmlWriter);
        }
    }

    public static Category xmlToCategory(final String marshalledCategory) throws IOException, XmlPullParserException{
        // A null or empty string gives null before any parser is created.
        if (StringUtil.isEmpty(marshalledCategory))
            return null;
        Category category = new Category();
        XMLReader xmlReader = null;
        try {
            xmlReader = new XMLReader(new StringReader(marshalledCategory));
            xmlReader.nextTag();
            if (category.unmarshall(xmlReader))
              return category;
            return null;
        } finally {
            IOUtils.close(xmlReader);
        }
    }

    /**
     * The method removes from the String the xml version header:  &lt;?xml ...?&gt;
     * ie:    &lt;?xml version="1.0" encoding="utf-8"?&gt;&lt;feed ... &lt;/feed&gt; <br>
     * <br>
     * Everything up to the end of the header is removed.
     * If the string contains no header it is left untouched.
     *
     * @param marshalledEntry the entry to remove the header from, for ex:<br>
     * &lt;?xml version="1.0" encoding="utf-8"?&gt;&lt;feed ... &lt;/feed&gt; <br>
     * @return the marshalledEntry without the header, for ex:<br>
     * &lt;feed&gt; ... &lt;/feed&gt;
     */
    public static String removeXMLVersionHeader(final String marshalledEntry){
        if (StringUtil.isEmpty(marshalledEntry))
          return marshalledEntry;
        // When the string starts with "<?", everything up to the first "?>" is cut. For example, '<?xml
        // version="1.0"?><feed/>' becomes '<feed/>'. Only one header is removed.
        final int startIndex = marshalledEntry.indexOf("<?");
        if (startIndex == 0){
            // A string that starts with "<?" but has no "?>" is returned unchanged.
            final int endIndex = marshalledEntry.indexOf("?>");
            if (endIndex != -1)
                return marshalledEntry.substring(endIndex + "?>".length());
        }
        return marshalledEntry;
    }

}
