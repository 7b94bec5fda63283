package com.evrinex.search.common.io.entry;

import com.evrinex.framework.xml.MultipleFilesXMLReader;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Feed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pulls Atom entries one at a time from a reader or from a folder of files. It remembers the last
 * feed element seen and attaches that feed to each entry read after it.
 */
public class XMLEntryReader {

    private static final Logger LOGGER = Logger.getLogger(XMLEntryReader.class);

    private final XMLReader xmlReader;
    private Feed feed;

    /**
 this will load all .xml file in folder in no particular order.

  @param folder
  @throws IOException
  @throws FileNotFoundException
 */
    public XMLEntryReader(String folder) throws IOException {
        this(folder, ".xml", true);
    }

    /**
 This will load all files in folder of a specific type (or not) in no particular order.

  @param folder
  @param filter
  @param isContained check include or not (true = isContained).
  @throws IOException
  @throws FileNotFoundException
 */
    public XMLEntryReader(String folder, String filter, boolean isContained) throws FileNotFoundException, IOException {
        super();
        try {
            xmlReader = new MultipleFilesXMLReader(folder, filter, isContained);
        } catch(FileNotFoundException fne){
            throw fne;
        } catch(IOException e){
            throw e;
        } catch(XmlPullParserException e){
            // Missing files and I/O errors are rethrown unchanged. Parser errors are logged and
            // wrapped in an IOException that names the folder.
            String errorMessage = "Folder is: '" + folder + "'.";
            LOGGER.error(errorMessage, e);
            throw new IOException(errorMessage + " " + e.getMessage());
        }
    }

    public XMLEntryReader(Reader reader) throws IOException {
        super();
        try {
            xmlReader = new XMLReader(reader);
        } catch(IOException e){
            throw e;
        } catch (XmlPullParserException e) {
            LOGGER.error("error in XMLEntryReader", e);
            throw new IOException(e.getMessage());
        }
    }

    public Entry readEntry() throws IOException {
        try {
            // A feed start tag replaces the remembered feed, so entries read later are attached to
            // the newest one.
            if (xmlReader.getEventType() == XmlPullParser.START_TAG && "feed".equalsIgnoreCase(xmlReader.getName()) && "http://www.w3.org/2005/Atom".equals(xmlReader.getNamespace())){
                feed = new Feed();
                feed.unmarshall(xmlReader);
            }
            if (xmlReader.getEventType() == XmlPullParser.START_TAG && "entry".equalsIgnoreCase(xmlReader.getName()) && "http://www.w3.org/2005/Atom".equals(xmlReader.getNamespace())){
                Entry entry = new Entry();
                // An entry that fails to unmarshall returns null. Callers such as xmlToEntries
                // treat that as the end of input.
                if (entry.unmarshall(xmlReader)) {
                    entry.setFeed(feed);
                    return entry;
                } else 
                    return null;
            }
            // This advances at most two tags. The second nextTag runs only when the first did not
            // land on a start tag or the end of the document. Each skipped position adds one
            // recursive call.
            if (xmlReader.getEventType() != XmlPullParser.END_DOCUMENT
                    && (xmlReader.nextTag() == XmlPullParser.START_TAG
                    || xmlReader.getEventType() != XmlPullParser.END_DOCUMENT && xmlReader.nextTag() == XmlPullParser.START_TAG))
                return readEntry();
        } catch (XmlPullParserException e){
            // Any failure is logged, the reader is closed and an IOException is thrown, so an error
            // is not mistaken for the end of input.
            LOGGER.error("error in readEntry", e);
            try { xmlReader.close(); }
            catch(IOException ioException) { /* ignore me. */ }
            throw new IOException(e.getMessage(), e);
        } catch(Exception e){
            LOGGER.warn("error in readEntry", e);
            try { xmlReader.close(); } 
            catch(IOException ioException) { /* ignore me. */ }
            throw new IOException(e.getMessage(), e);
        }
        // Reached when no start tag was found within two steps.
        return null;
    }

    public void close() throws IOException {
        if (xmlReader != null)
          xmlReader.close();
    }

}
