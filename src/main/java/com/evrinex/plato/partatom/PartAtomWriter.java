package com.evrinex.plato.partatom;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Feed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This class is used to convert entry objects into the part atom format
 */
@Deprecated
public class PartAtomWriter {
    private static final Logger LOGGER = Logger.getLogger(PartAtomWriter.class);
    /**
     * Read once at class load; defaults to 500 when the property is absent.
     */
    private static final int THRESHOLD_ENTRIES_COUNT = PropertiesManager.getProperties().getIntProperty("com.evrinex.plato.partatom.writer.entries.count", 500);

    /**
     * This method is used to write the part atom bytes using the supplied entries
     * 
     * @param partsEntriesCol
     *            entries to write
     * @return bytes of the part atom generated
     * @throws Exception
     */
    @Deprecated
    public static byte[] writePartAtom(Collection<Entry> partsEntriesCol) throws Exception {
        byte[] bytes = null;
        ByteArrayOutputStream baos = null;
        XMLWriter writer = null;
        try {
            baos = new ByteArrayOutputStream();
            writer = new XMLWriter(baos, "UTF-8");
            writer.startDocument("UTF-8", false);
            writer.setPrefix("A", "urn:schemas-autodesk-com:partatom");
            writer.setPrefix("", "http://www.w3.org/2005/Atom");
            writer.startTag("feed");

            boolean feedAdded = false;
            // An empty collection yields a feed element with no children; a null collection throws
            // NullPointerException here.
            Iterator<Entry> entriesIter = partsEntriesCol.iterator();
            while (entriesIter.hasNext()) {
                // write the feed element
                Entry appendEntry = entriesIter.next();
                // Only the first entry that carries a feed supplies the feed-level elements; feeds
                // on later entries are dropped. If no entry has one, the feed element holds only
                // entries.
                if (!feedAdded && appendEntry.getFeed() != null) {
                    feedAdded = true;
                    // get feed as string, extract only feed part and set it in the inner xml
                    String feedAsString = XMLEntryUtil.entryToXML(appendEntry);
                    // Keeps the text after the "<feed ...>" start tag up to the first "<entry",
                    // e.g. "<feed x><title>T</title><entry>" gives "<title>T</title>". If "<entry"
                    // is absent, indexOf returns -1 and substring throws.
                    String feedOnlyString = feedAsString.substring(feedAsString.indexOf(">", feedAsString.indexOf("<feed")) + 1, feedAsString.indexOf("<entry"));
                    // this block is executed only for the first entryObj
                    writer.innerXml(feedOnlyString);
                }
                // The feed content was written once above; clearing it here mutates the caller's
                // entries, so every processed entry, the first included, has a null feed
                // afterwards.
                appendEntry.setFeed(null);
                appendEntry.marshall(writer);
            }
            // Closes the root feed element opened before the loop.
            writer.endTag();
            writer.endDocument();
            writer.flush();
            bytes = baos.toByteArray();
        } catch (Exception e) {
            bytes = null;
            throw e;
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                    baos = null;
                }
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
        return bytes;
    }

    /**
     * This method writes the part atom for the supplied entries and uploads it to the given path
     * 
     * @param filePath
     *            path to upload the part atom to
     * @param entriesCol
     *            entries to write
     * @throws Exception
     */
    public static void writePartAtom(String filePath, Collection<Entry> entriesCol) throws Exception {
        // An empty or null path returns silently with nothing written or uploaded.
        if (StringUtil.isEmpty(filePath)) {
            return;
        }
        OutputStream outputStream = null;
        XMLWriter writer = null;
        File tmpFile = null;
        // The threshold comparison is strict: with the default 500, 500 entries stay in memory and
        // 501 go to a temporary file. A null collection throws NullPointerException.
        try {
            // large collections are buffered in a temporary file instead of memory
            if (entriesCol.size() > THRESHOLD_ENTRIES_COUNT) {
                // createTempFile adds its own unique part and the default ".tmp" suffix, so the
                // millisecond prefix need not be unique by itself.
                tmpFile = File.createTempFile("RawPartAtom_" + new Date().getTime(), null);
                outputStream = new FileOutputStream(tmpFile);
            } else {
                outputStream = new ByteArrayOutputStream();
            }
            writer = new XMLWriter(outputStream, "UTF-8");
            writer.startDocument("UTF-8", false);
            writer.setPrefix("A", "urn:schemas-autodesk-com:partatom");
            writer.setPrefix("", "http://www.w3.org/2005/Atom");
            writer.startTag("feed");

            boolean feedAdded = false;
            Iterator<Entry> entriesIter = entriesCol.iterator();
            while (entriesIter.hasNext()) {
                // write the feed element
                Entry appendEntry = entriesIter.next();
                // Same feed extraction and entry mutation as the byte-returning writePartAtom.
                if (!feedAdded && appendEntry.getFeed() != null) {
                    feedAdded = true;
                    // get feed as string, extract only feed part and set it in the inner xml
                    String feedAsString = XMLEntryUtil.entryToXML(appendEntry);
                    String feedOnlyString = feedAsString.substring(feedAsString.indexOf(">", feedAsString.indexOf("<feed")) + 1, feedAsString.indexOf("<entry"));
                    // this block is executed only for the first entryObj
                    writer.innerXml(feedOnlyString);
                }
                appendEntry.setFeed(null);
                appendEntry.marshall(writer);
            }
            writer.endTag();
            writer.endDocument();
            writer.flush();

            IFileUploader fileUploader = FileFactory.getUploaderInstance();
            // The stream type chosen above decides the upload form: a byte array from memory, or a
            // stream read back from the temporary file.
            if (outputStream instanceof ByteArrayOutputStream) {
                ByteArrayOutputStream baos = (ByteArrayOutputStream) outputStream;
                byte[] bytes = baos.toByteArray();
                fileUploader.upload(filePath, bytes);
            } else {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(tmpFile);
                    fileUploader.upload(filePath, inputStream);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                    } catch (IOException e) {
                        inputStream = null;
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // Streams are closed before the temporary file is deleted; on some platforms a
                // file still open cannot be deleted.
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception e) {
                outputStream = null;
            }
            try {
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
            } catch (Exception e) {
                LOGGER.error(e);
            }
            try {
                if (tmpFile != null) {
                    // Runs whether or not the upload succeeded; a false return from delete is
                    // ignored and the file then remains.
                    tmpFile.delete();
                    tmpFile = null;
                }
            } catch (Exception e) {
                tmpFile = null;
            }
        }
    }

    /**
     * This method writes the empty part atom for user
     * 
     * @param feed
     *            Feed object
     * @return part atom bytes of the part atom generated, or null if no feed is supplied
     * @throws IOException
     *             when some error occurs
     * @throws IllegalArgumentException
     */
    public static byte[] writeEmptyPartAtom(Feed feed) throws IOException, IllegalArgumentException {
        // reconstruct the part atom file
        byte[] bytes = null;
        // A null feed returns null without writing anything; otherwise only the feed is
        // marshalled, with no entries.
        if (feed != null) {
            ByteArrayOutputStream baos = null;
            XMLWriter writer = null;
            try {
                baos = new ByteArrayOutputStream();
                writer = new XMLWriter(baos, "UTF-8");
                writer.startDocument("UTF-8", false);
                writer.setPrefix("A", "urn:schemas-autodesk-com:partatom");
                writer.setPrefix("", "http://www.w3.org/2005/Atom");

                // write the feed element
                feed.marshall(writer);

                writer.endTag();
                writer.endDocument();
                writer.flush();
                bytes = baos.toByteArray();
            } finally {
                try {
                    if (baos != null) {
                        baos.close();
                        baos = null;
                    }
                    if (writer != null) {
                        writer.close();
                        writer = null;
                    }
                } catch (IOException e) {
                }
            }
        }
        return bytes;
    }
}
