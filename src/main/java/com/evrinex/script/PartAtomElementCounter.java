/*
 * Reads the entries stored under one or more PartAtom paths, counts entries, families, parts,
 * manufacturers, designs, documents and several kinds of links for each path, and then reports the
 * counts. main collects the paths from its arguments or from standard input, and getStatsForPath
 * fills a fresh StatsDataHolder for each one. The holders are kept in the shared static map
 * pathToStatsData, keyed by path. printAll writes every holder to standard output.
 * populateAndSerializeMessages then turns each holder into messages, writes them all into one XML
 * file with XStream, and finally runs an optional XSL transformation into HTML.
 */
package com.evrinex.script;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.EntryHeaders;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.EntryUtil;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * Utility class that counts PartAtom elements and reports the statistics
 * 
 */

public class PartAtomElementCounter {
    
    /**
     * Used only to log failures while writing the XML file or running the HTML transformation;
     * both failures are logged and do not stop the run.
     */
    private static final Logger               LOGGER = Logger.getLogger(PartAtomElementCounter.class);
    
    /**
     * Keys looked up in PropertiesManager's properties: the XML output file, the stylesheet and
     * the HTML output file. The HTML step runs only when both the stylesheet and HTML keys have
     * non-empty values.
     */
    private static final String     STATS_FILE_PROPERTY                     = "stats.file";
    private static final String     XSL_STATS_TRANSFORMATION_FILE_PROPERTY  = "xsl.stats.transformation.file";
    private static final String     HTML_STATS_FILE_PROPERTY                = "html.stats.file";

    /**
     * Descriptor labels passed to CounterMessage. Each label becomes the counterDescription
     * element of one counter in the XML output, next to its count.
     */
    private static final String     ENTRIES_COUNTER                         = "Entries Counter";
    private static final String     FAMILIES_COUNTER                        = "Families Counter";
    private static final String     PARTS_COUNTER                           = "Parts Counter";
    
    private static final String     DESIGNS_COUNTER                         = "Designs Counter";
    
    private static final String     DOCUMENTS_COUNTER                       = "Documents Counter";
    
    private static final String     RFA_COUNTER                             = "RFA Counter";
    private static final String     RFA_THUMB_COUNTER                       = "RFA-Thumb Counter";
    private static final String     RFA_DWF_2D_COUNTER                      = "RFA-DWF-2D Counter";
    private static final String     RFA_DWF_3D_COUNTER                      = "RFA-DWF-3D Counter";
    
    private static final String     DWG_COUNTER                             = "DWG Counter";
    private static final String     DWF_COUNTER                             = "DWF Counter";
    private static final String     DWG_THUMB_COUNTER                       = "DWG-Thumb Counter";
    
    private static final String     DOWNLOADABLE_LINKS_COUNTER              = "Downloadable Links Counter";

    /**
     * Paired with set sizes rather than running totals, so they report distinct entry ids, not
     * links.
     */
    private static final String     ENTRIES_WITH_RFA_COUNTER                = "Entries With RFA Counter";
    private static final String     ENTRIES_WITH_RFA_NON_INTERNAL_COUNTER   = "Entries With RFA Non Internal Counter";
    
    /**
     * Internal Counter counts entries, while the two RFA labels count links found inside
     * internal-catalog entries.
     */
    private static final String     INTERNAL_COUNTER                        = "Internal Counter";
    private static final String     INTERNAL_RFA_LINKS_COUNTER              = "Internal RFA Links Counter";
    private static final String     INTERNAL_RFA_CONVERTED_LINKS_COUNTER    = "Internal RFA Converted Links Counter";
    
    
    private static final String     HIGH_DEFINITION_COUNTER                 = "High Definition Counter";
    /**
     * Shared label of every per-manufacturer high-definition message; the manufacturer name itself
     * travels in a separate field.
     */
    private static final String     MANUFACTURER_TO_HIGH_DEFINITION_COUNTER = "Manufacturer Specific High Definition Counter";
    private static final String     DESIGNS_2D_COUNTER                      = "Designs 2D Counter";
    private static final String     DESIGNS_3D_COUNTER                      = "Designs 3D Counter";
    
    /**
     * Reported as the size of the distinct-manufacturer set, not as a sum of per-manufacturer
     * entry counts.
     */
    private static final String     MANUFACTURERS_COUNTER                   = "Manufacturers Counter";
    /**
     * Items is derived as parts plus families rather than counted while reading.
     */
    private static final String     ITEMS_COUNTER                           = "Items Counter";
    
    /**
     * Each of these four labels matches exactly one Link.Relationship value that getStatsForPath
     * tests for.
     */
    private static final String     THUMB_LINK_COUNTER                      = "Thumb Links Counter";
    private static final String     THUMBHOSTED_LINK_COUNTER                = "Thumb Hosted Links Counter";
    private static final String     MANUFLOGO_LINK_COUNTER                  = "Manuflogo Links Counter";
    private static final String     MANUFLOGOHOSTED_LINK_COUNTER            = "Manuflogo Hosted Links Counter";
 
    private static final String    DONE_STR = "";
    
    /**
     * Filled by populateStats and read by printAll and populateAndSerializeMessages. HashMap.put
     * replaces the holder when the same path is given twice, so each path appears once. Output
     * follows the HashMap's iteration order, not the order in which the paths were given.
     */
    public static Map<String, StatsDataHolder>  pathToStatsData = new HashMap<String, StatsDataHolder>();

    /**
     * Unit that XStream writes as one "file" element. It pairs a path with the messages built for
     * that path; both fields are set just before serialization.
     */
    static class FilePathMessagesHolder {
        String filePath = null;
        Messages messages = null;
    }
    
    /**
     * Mutable tally for a single path. It is created empty by getInstance, filled during one pass
     * of getStatsForPath, then read for printing and converted into messages. Only the reporting
     * methods read it after that pass.
     */
    static class StatsDataHolder {
        /** All manufacturers */
        final Map<String, Integer>  manufacturers           = new HashMap<String, Integer>();
        /**
         * Counts, for each non-empty manufacturer, the entries whose isLighthouse() is true.
         * Entries without an item or manufacturer never reach it, so its values can add up to less
         * than nHightDefinitionEntries.
         */
        final Map<String, Integer>  manufacturersToHDCountMap = new HashMap<String, Integer>();
        /**
         * Distinct non-empty manufacturer names. It always holds the same names as the keys of
         * manufacturers, and its size is the reported manufacturer count.
         */
        final Set                   manufacturersSet        = new HashSet();
        
        /** All output */
        final StringBuffer          buffer                  = new StringBuffer();

        /** Global number of entries */
        int entries;

        /** Global number of families */
        int families;
        
        /** Global number of parts */
        int parts;
        
        /** Global number of designs (2D or 3D) */
        int designs;

        /** Global number of documents */
        int documents;
        
        /** Global number of RFA links */
        int rfaCount;
        
        /** Global number of RFA links with a thumbnail file */
        int rfaThumbCount;
        
        /** Global number of 2D design links inside RFA links */
        int rfaDWF2DCount;
        
        /** Global number of 3D design links inside RFA links */
        int rfaDWF3DCount;
        
        /** Global number of DWG */
        int dwgCount;
        
        /** Global number of DWF */
        int dwfCount;
        
        /** Global number of DWG thumbs */
        int dwgThumCount;

        /** Global number of downloadable links */
        int downloadableLink;
        
        /**
         * Counts of links whose relationship is THUMB, THUMBHOSTED, MANUFLOGO or MANUFLOGOHOSTED.
         * They are tested in an else-if chain, so each link raises at most one of the four.
         */
        int thumbLink;
        int thumbhostedLink;
        int manuflogoLink;
        int manuflogohostedLink;
        
        /** Entries with one or more RFAs IDs*/
        Collection entriesWithRFA = new HashSet();
        
        /** Entries with one or more RFAs IDs, who the catalog attribute is not internal*/
        Collection entriesWithRFANonInternal = new HashSet();

        /** Global number of internal catalog entries */
        int internal;
        
        /** Global number of RFA links in internal catalog entries */
        int internalRFALink;

        /** Global number of RFA links in internal catalog entries that have a thumbnail file */
        int internalRFAConvertedLink;
        
        /** Total number of high definition entries */
        int nHightDefinitionEntries = 0;
        
        /**
         * Subsets of designs: a rel containing "2d" goes to nDesigns2D; otherwise one containing
         * "3d" goes to nDesigns3D. A rel such as "design-2d-3d" counts as 2D only, and a design
         * rel with neither raises only designs.
         */
        int nDesigns2D = 0;
        int nDesigns3D = 0;
        
        /** Messages related to the stats */
        Messages messages = new Messages("PartAtomStats", "Part Atom Statistics", "Contains messages related to part atom stats");


        /**
         * Returns a new holder with zeroed counters, empty collections and its own Messages, so
         * paths never share state.
         */
        static StatsDataHolder getInstance() {
            return new StatsDataHolder();
        }
    }

    /**
     * Prints all manufacturers together with the number of entries associated with each one of them  
     */
    private static void manufacturersPrinter(Map manufacturers) {
        System.out.println("==================================");
        // Prints each map entry's toString, which for HashMap entries is "key=value", so each line
        // shows a manufacturer and its entry count.
        for (Object object : manufacturers.entrySet()) {
            System.out.println(object);
        }
        System.out.println("==================================");
    }

    /**
     * Prints desired statistics
     */
    private static void printAll() {
        
        // Visits every path's holder once, in the map's iteration order, printing a delimited
        // block for each.
        Iterator<Map.Entry<String, StatsDataHolder>> it = pathToStatsData.entrySet().iterator();
        
        while (it.hasNext()) {
            
            Map.Entry<String, StatsDataHolder> entry = it.next();
            StatsDataHolder statsDataHolder = entry.getValue();
            
            System.out.println("==================================");
            System.out.println("Stats for " + entry.getKey());
            System.out.println("Buffer: " + statsDataHolder.buffer.toString());
            System.out.println("rfaCount: " + statsDataHolder.rfaCount);
            System.out.println("internalRFALink: " + statsDataHolder.internalRFALink);
            System.out.println("internalRFAConvertedLink: " + statsDataHolder.internalRFAConvertedLink);
            System.out.println("rfaThumbCount: " + statsDataHolder.rfaThumbCount);
            System.out.println("rfaDWF2DCount: " + statsDataHolder.rfaDWF2DCount);
            System.out.println("rfaDWF3DCount: " + statsDataHolder.rfaDWF3DCount);
            System.out.println("dwgCount: " + statsDataHolder.dwgCount);
            System.out.println("dwfCount: " + statsDataHolder.dwfCount);
            System.out.println("dwgThumCount: " + statsDataHolder.dwgThumCount);
            // The distinct-manufacturer count is the set size, so a manufacturer seen on many
            // entries still counts once.
            System.out.println("Manufacturers: " + statsDataHolder.manufacturersSet.size());
            System.out.println("Families: " + statsDataHolder.families);
            System.out.println("Entries: " + statsDataHolder.entries);
            System.out.println("Parts: " + statsDataHolder.parts);
            // Every entry with a non-null item raises exactly one of parts or families, so this is
            // the number of entries that have an item. For example, 7 parts and 3 families print
            // Items: 10.
            System.out.println("Items: " + (statsDataHolder.parts + statsDataHolder.families));
            System.out.println("Designs: " + statsDataHolder.designs );
            System.out.println("2D Designs: " + statsDataHolder.nDesigns2D);
            System.out.println("3D Designs: " + statsDataHolder.nDesigns3D);
            System.out.println("Documents: " + statsDataHolder.documents );
            System.out.println("Downloadable Links: " + statsDataHolder.downloadableLink);
            System.out.println("Thumb Links: " + statsDataHolder.thumbLink);
            System.out.println("Thumbhosted Links: " + statsDataHolder.thumbhostedLink);
            System.out.println("Manuflogo Links: " + statsDataHolder.manuflogoLink);
            System.out.println("ManuflogoHosted Links: " + statsDataHolder.manuflogohostedLink);
            // Set sizes give distinct entry ids: an entry with three RFA links adds 3 to rfaCount
            // but only 1 here.
            System.out.println("Entries with RFA: " +  statsDataHolder.entriesWithRFA.size());
            System.out.println("Entries with RFA non internal: " +  statsDataHolder.entriesWithRFANonInternal.size());
            System.out.println("Internal: " + statsDataHolder.internal);
            System.out.println("No. of High Definition entries = " + statsDataHolder.nHightDefinitionEntries);
            // Passing true prints the per-manufacturer table and adds no messages, so the holder's
            // messages are unchanged by printing.
            handleManufacturerToHDMap(statsDataHolder, true);
            System.out.println("==================================");
        }
     }
    
    /**
     * Walks manufacturersToHDCountMap once. In print mode it writes a padded row for each
     * manufacturer; otherwise it adds one HighDefinitionCounterMessage per manufacturer to the
     * holder's messages. Each non-print call appends again, so calling it twice for the same
     * holder repeats those messages.
     */
    private static void handleManufacturerToHDMap(StatsDataHolder statsDataHolder, boolean print)  {
        
        if (print) {
            System.out.println("=====MANUFACTURER TO HD COUNT=====");
            System.out.println("-----Manufacturer-----                      -----No. of HD Files-----");
        }
        
        Iterator<Map.Entry<String, Integer>> it =
            statsDataHolder.manufacturersToHDCountMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> manufacturerToHDCountEntry =
                it.next();
            String manufacturer = manufacturerToHDCountEntry.getKey();
            // The map values are always set from Integer objects built in getStatsForPath, so
            // unboxing here meets no null.
            int hdCount = manufacturerToHDCountEntry.getValue().intValue();
            if (print) {
                System.out.println("     " +
                                   manufacturer +
                                   "                           " +  
                                   String.valueOf(hdCount));
            }
            else {
                statsDataHolder.messages.addMessage(new HighDefinitionCounterMessage(manufacturer,
                                                                                     MANUFACTURER_TO_HIGH_DEFINITION_COUNTER,
                                                                                     hdCount));
            }
        }
    }
    
    /**
     * Builds the message list for every holder and appends each holder to the XML file, then runs
     * the optional HTML transformation. Messages are added in the fixed order below, which is the
     * order of the counter elements in the XML. A second call would add the same counters again to
     * the same Messages objects.
     */
    private static void populateAndSerializeMessages() {
        // Read once and reused for every holder and for the transformation, so all paths share one
        // XML file.
        String xmlFilePath =  PropertiesManager.getProperties().getProperty(STATS_FILE_PROPERTY);
        
        // Position in the iteration. It tells saveMessages whether to truncate the file and write
        // the header (first) or close the root element (last).
        int i = 0;
        Iterator<Map.Entry<String, StatsDataHolder>> it = pathToStatsData.entrySet().iterator();
        
        while (it.hasNext()) {
            
            Map.Entry<String, StatsDataHolder> entry = it.next();
            StatsDataHolder statsDataHolder = entry.getValue();
            
            statsDataHolder.messages.addMessage(new CounterMessage( ENTRIES_COUNTER,
                                                                    statsDataHolder.entries) );
            statsDataHolder.messages.addMessage(new CounterMessage( FAMILIES_COUNTER,
                                                                    statsDataHolder.families) );
            statsDataHolder.messages.addMessage(new CounterMessage( PARTS_COUNTER,
                                                                    statsDataHolder.parts) );
            // Same derived sum as in printAll: parts plus families.
            statsDataHolder.messages.addMessage(new CounterMessage( ITEMS_COUNTER,
                                                                    (statsDataHolder.parts + statsDataHolder.families) ));
            statsDataHolder.messages.addMessage(new CounterMessage( HIGH_DEFINITION_COUNTER,
                                                                    statsDataHolder.nHightDefinitionEntries));
            statsDataHolder.messages.addMessage(new CounterMessage( RFA_COUNTER,
                                                                    statsDataHolder.rfaCount) );
            statsDataHolder.messages.addMessage( new CounterMessage( ENTRIES_WITH_RFA_COUNTER,
                                                                    statsDataHolder.entriesWithRFA.size()) );
            statsDataHolder.messages.addMessage( new CounterMessage( ENTRIES_WITH_RFA_NON_INTERNAL_COUNTER, 
                                                                    statsDataHolder.entriesWithRFANonInternal.size()));
            statsDataHolder.messages.addMessage(new CounterMessage(RFA_THUMB_COUNTER, 
                                                                    statsDataHolder.rfaThumbCount));
            statsDataHolder.messages.addMessage(new CounterMessage(RFA_DWF_2D_COUNTER,
                                                                    statsDataHolder.rfaDWF2DCount));
            statsDataHolder.messages.addMessage(new CounterMessage(RFA_DWF_3D_COUNTER,
                                                                    statsDataHolder.rfaDWF3DCount));
            statsDataHolder.messages.addMessage(new CounterMessage(DWG_COUNTER,
                                                                    statsDataHolder.dwgCount));
            statsDataHolder.messages.addMessage(new CounterMessage(DWF_COUNTER,
                                                                    statsDataHolder.dwfCount));
            statsDataHolder.messages.addMessage(new CounterMessage(DWG_THUMB_COUNTER,
                                                                    statsDataHolder.dwgThumCount));
            statsDataHolder.messages.addMessage(new CounterMessage( DESIGNS_COUNTER, 
                                                                    statsDataHolder.designs));
            statsDataHolder.messages.addMessage(new CounterMessage(DESIGNS_2D_COUNTER, 
                                                                    statsDataHolder.nDesigns2D));
            statsDataHolder.messages.addMessage(new CounterMessage(DESIGNS_3D_COUNTER, 
                                                                    statsDataHolder.nDesigns3D));
            statsDataHolder.messages.addMessage(new CounterMessage( DOCUMENTS_COUNTER, 
                                                                    statsDataHolder.documents));
            statsDataHolder.messages.addMessage(new CounterMessage( DOWNLOADABLE_LINKS_COUNTER, 
                                                                    statsDataHolder.downloadableLink));
            statsDataHolder.messages.addMessage(new CounterMessage(THUMB_LINK_COUNTER, 
                                                                    statsDataHolder.thumbLink));
            statsDataHolder.messages.addMessage(new CounterMessage(THUMBHOSTED_LINK_COUNTER, 
                                                                    statsDataHolder.thumbhostedLink));
            statsDataHolder.messages.addMessage(new CounterMessage(MANUFLOGO_LINK_COUNTER, 
                                                                    statsDataHolder.manuflogoLink));
            statsDataHolder.messages.addMessage(new CounterMessage(MANUFLOGOHOSTED_LINK_COUNTER, 
                                                                    statsDataHolder.manuflogohostedLink));
            // The manufacturer count is taken from the set size, not from the per-manufacturer
            // map.
            statsDataHolder.messages.addMessage(new CounterMessage( MANUFACTURERS_COUNTER, 
                                                                    statsDataHolder.manufacturersSet.size() ) );
            statsDataHolder.messages.addMessage(new CounterMessage( INTERNAL_RFA_LINKS_COUNTER, 
                                                                    statsDataHolder.internalRFALink ) );
            statsDataHolder.messages.addMessage(new CounterMessage( INTERNAL_RFA_CONVERTED_LINKS_COUNTER, 
                                                                    statsDataHolder.internalRFAConvertedLink ) );
            statsDataHolder.messages.addMessage(new CounterMessage( INTERNAL_COUNTER, 
                                                                    statsDataHolder.internal) );
            // Per-manufacturer high-definition messages follow the fixed counters, one per
            // manufacturer, in the map's iteration order.
            handleManufacturerToHDMap(statsDataHolder, false);
            
            String partAtomPath  = entry.getKey();
            FilePathMessagesHolder infoHolder = new FilePathMessagesHolder();
            infoHolder.filePath = partAtomPath;
            infoHolder.messages = statsDataHolder.messages;
            // With a single path, i is 0 and size minus 1 is 0, so that one call both writes the
            // header and closes the root element. With three paths the flags go (true,false),
            // (false,false), (false,true).
            saveMessages(infoHolder, xmlFilePath, (i==0? true:false), (i==(pathToStatsData.size() - 1 )? true:false ) );
            
            i++;
        }
        
        // Runs after every holder has been written, so the stylesheet sees the complete file.
        createXSL(xmlFilePath);

    }
    
    /**
     * Appends one holder's XML to the shared file. The first call opens the file without append,
     * which truncates it, and writes the XML declaration and the opening files element. Later
     * calls open it in append mode. The last call also writes the closing files element.
     */
    private static void saveMessages(FilePathMessagesHolder infoHolder, String xmlFilePath, boolean isFirstTime, 
                                     boolean isLast) {
        
        FileOutputStream        xmlFileOutStream = null;
        OutputStreamWriter      writer = null;
        
        //Attempt to write an xml file of messages.
        try {
            if (isFirstTime) {
                xmlFileOutStream = new FileOutputStream(xmlFilePath);
            }
            else {
                xmlFileOutStream = new FileOutputStream(xmlFilePath, true);
            }
            writer =
                new OutputStreamWriter(xmlFileOutStream, Charset.forName("UTF-8"));
            if (isFirstTime ) {
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone='yes'?>\n");
                writer.write("<files>\n");
            }
            // Separates each file element from the previous output with a blank line.
            writer.write("\n");
            
            // A new XStream is built and configured on each call; the aliases give the output
            // element names file, allMessages, counter and highDefinitionCounter instead of class
            // names.
            XStream xStream = new XStream();

            xStream.alias("file", FilePathMessagesHolder.class);
            xStream.alias("allMessages", Messages.class);
            xStream.alias("counter", CounterMessage.class);
            xStream.alias("highDefinitionCounter", HighDefinitionCounterMessage.class);
            // Field aliases rename counterDescriptor to counterDescription, counter to count and
            // the Messages list to messageList in the output.
            xStream.aliasField("counterDescription", CounterMessage.class, "counterDescriptor");
            xStream.aliasField("count", CounterMessage.class, "counter");
            xStream.aliasField("messageList", Messages.class, "messages");
            // Drops the inherited id, name, description, status and exception fields, so each
            // counter element carries its descriptor, its count and, for high-definition counters,
            // the manufacturer.
            xStream.omitField(AbstractMessage.class, "id");
            xStream.omitField(AbstractMessage.class, "name");
            xStream.omitField(AbstractMessage.class, "description");
            xStream.omitField(AbstractMessage.class, "status");
            xStream.omitField(Message.class, "exception");
            xStream.toXML(infoHolder, writer);
            if (isLast)
                xmlFileOutStream.write(new String("\n</files>\n").getBytes("UTF-8"));
            
            writer.flush();

        } catch (IOException e) {
            LOGGER.error("Exception occurred while writing file to " + xmlFilePath );
        } finally {
            // Closing the OutputStreamWriter also closes the FileOutputStream beneath it, so the
            // stream needs no separate close. An error while closing is ignored.
            if (writer != null) {
                try {
                    writer.close();
                    writer = null;
                } catch (IOException e) {

                }
            }
        }

    }
    
    /**
     * Applies the stylesheet to the XML file and writes the HTML result. It does this only when
     * both the stylesheet and HTML properties are non-empty; otherwise it does nothing.
     * Transformation failures, reported as TransformerException, are logged and not rethrown.
     */
    private static void createXSL(String xmlFilePath) {
        try {    
            String xslTransformationFile =  PropertiesManager.getProperties().getProperty(XSL_STATS_TRANSFORMATION_FILE_PROPERTY);
            String htmlStatsFile =  PropertiesManager.getProperties().getProperty(HTML_STATS_FILE_PROPERTY);
            
            if (!StringUtil.isEmpty(xslTransformationFile) && 
                !StringUtil.isEmpty(htmlStatsFile)) {
                
                Source xmlSource = new StreamSource(xmlFilePath);
                Source xslSource = new StreamSource(xslTransformationFile);
                
                // A factory and transformer are created per call; the transformation reads the
                // stylesheet and XML from the configured paths.
                TransformerFactory transFact = TransformerFactory.newInstance();
                
                Transformer transformer = transFact.newTransformer(xslSource);
                transformer.transform( xmlSource, new StreamResult( htmlStatsFile ) );
            }
       
        } catch (TransformerException e) {
            LOGGER.error(e);
        }
        
    }
    
    /**
     * Stores the result under the path. An IOException from reading propagates to main, so a
     * failing path ends the run before any later path is read and before anything is printed.
     */
    private static void populateStats(String path) throws IOException {
        
        pathToStatsData.put(path, getStatsForPath(path));

    }
    
    /**
     * Makes one pass over the entries of a path and fills a fresh holder. Each entry raises the
     * entry count, the internal and high-definition counts where they apply, its manufacturer's
     * counts, and either the family or the part count. Each of its links is then classified by
     * rel, relationship, type and href.
     */
    private static StatsDataHolder getStatsForPath(String partAtomPath ) throws IOException {
        
        XMLEntryReader  xmlEntryReader = null;
        
        // A new holder per call, so a path's counts never mix with another path's.
        StatsDataHolder statsDataHolder = StatsDataHolder.getInstance();
       
        try {
            // Opens the reader on the path with the name pattern and flag given here; each entry
            // it yields is counted once.
            xmlEntryReader = new XMLEntryReader ( partAtomPath, 
                                                  "*(last-version.version|Entry-To-Shard-Map.xml|REMOVE.xml|[$]*)",
                                                  false ) ;
            
            // Reads until readEntry returns null. Every entry read raises entries, whatever else
            // it has.
            for (Entry entry = null; (entry = xmlEntryReader.readEntry()) != null;) {
                statsDataHolder.entries++;

                // Check for internal catalog
                if (EntryHeaders.Catalogs.INTERNAL.equals(entry.getFeed()
                                                               .getCatalog())) {
                    // Calling equals on the constant means a catalog that differs from INTERNAL,
                    // including null, simply does not count.
                    statsDataHolder.internal++;
                }
                
                // Counted before any manufacturer check, so a high-definition entry with no item
                // still adds 1 here but nothing to manufacturersToHDCountMap.
                if (entry.isLighthouse()) {
                    //For high-definition entries
                    statsDataHolder.nHightDefinitionEntries++;
                }

                // Check for Manufacturer
                if (entry.getItem() != null) {

                    // Entries whose manufacturer is empty are skipped for all manufacturer counts
                    // but still count as a family or a part below.
                    String manufacturer = EntryUtil.getManufacturer(entry.getItem(),
                                                                    null);
                    if (!StringUtil.isEmpty(manufacturer)) {
                        // Integer counts are incremented by replacement: a manufacturer first seen
                        // gets 1, and seen again it is replaced by 2.
                        Integer interger = statsDataHolder.manufacturers.get(manufacturer);
                        
                        statsDataHolder.manufacturersSet.add(manufacturer);
                        
                        if (interger == null) {
                            statsDataHolder.manufacturers.put(manufacturer, new Integer(1) );
                        } else {
                            statsDataHolder.manufacturers.put(manufacturer,
                                                                new Integer(interger.intValue() + 1));
                        }
                        // The same entry also raises nHightDefinitionEntries above; here it is
                        // credited to its manufacturer as well.
                        if (entry.isLighthouse()) {
                            Integer hdCount = 
                                statsDataHolder.manufacturersToHDCountMap.get(manufacturer);
                            if (hdCount == null) {
                                statsDataHolder.manufacturersToHDCountMap.put(manufacturer,
                                                                              new Integer(1));
                            }
                            else {
                                statsDataHolder.manufacturersToHDCountMap.put(manufacturer,
                                                                              new Integer(hdCount.intValue() + 1));
                            }
                        }
                    }

                    // Every entry with an item is counted as exactly one of family or part: Family
                    // instances are families and any other item is a part.
                    if (entry.getItem() instanceof Family) {
                        statsDataHolder.families++;
                    } else {
                        statsDataHolder.parts++;
                    }
                }

                // Check the links
                if (entry.getLinks() != null) {
                    // Each link is tested independently against several rules, so one link can
                    // raise several counters.
                    for (Link link : entry.getLinks()) {

                        // Count designs
                        if ((link.getRel() != null) && (link.getRel().toLowerCase().contains("design"))) {
                            // The rel test is a case-insensitive substring match. A rel of
                            // "Design-2D" raises designs and nDesigns2D, while "design" alone
                            // raises only designs.
                            statsDataHolder.designs++;
                            if ((link.getRel() != null) && (link.getRel().toLowerCase().contains("2d"))) {
                                statsDataHolder.nDesigns2D++;
                            } else if ((link.getRel() != null) && (link.getRel().toLowerCase().contains("3d"))) {
                                statsDataHolder.nDesigns3D++;
                            }
                        }

                        // Count generic downloads
                        if ((!Link.Relationship.FEEDLOGO.equals(link.getRelationship())) && 
                            (!Link.Relationship.THUMBHOSTED.equals(link.getRelationship())) &&
                            (!Link.Relationship.THUMB.equals(link.getRelationship())) &&
                            (!Link.Relationship.MANUFLOGO.equals(link.getRelationship())) &&
                            (!Link.Relationship.MANUFLOGOHOSTED.equals(link.getRelationship())) &&
                            (!Link.Relationship.WEB.equals(link.getRelationship())) &&
                            (!Link.Relationship.MANUFWEB.equals(link.getRelationship()))
                            ) {
                            
                            // Any relationship outside the seven excluded ones counts as
                            // downloadable, including a null relationship since equals is called
                            // on each constant. A design or document link is therefore also
                            // downloadable.
                            statsDataHolder.downloadableLink++;
                        }

                        // Only one of these four counters can move per link, and a link with none
                        // of these relationships moves none.
                        if (Link.Relationship.THUMB.equals(link.getRelationship())) {
                            statsDataHolder.thumbLink++;
                        }
                        else if (Link.Relationship.THUMBHOSTED.equals(link.getRelationship())) {
                            statsDataHolder.thumbhostedLink++;
                        }
                        else if (Link.Relationship.MANUFLOGO.equals(link.getRelationship())) {
                            statsDataHolder.manuflogoLink++;
                        }
                        else if (Link.Relationship.MANUFLOGOHOSTED.equals(link.getRelationship())) {
                            statsDataHolder.manuflogohostedLink++;
                        }
                        
                        // Count Documents
                        if ((link.getRel() != null) && (link.getRel()
                                                            .toLowerCase()
                                                            .contains("document"))) {
                            // Case-insensitive substring on rel, independent of the design test,
                            // so a rel containing both "design" and "document" raises both
                            // counters.
                            statsDataHolder.documents++;
                        } 
                        
                        // Format classification runs only for links with a non-empty type. RFA is
                        // tested first, then DWG, then DWF, so each link gets at most one format.
                        // For example, href "a.rfa" with type "dwg" counts as RFA only.
                        if (!StringUtil.isEmpty(link.getType())) {

                            // RFAs
                            if (((link.getHref() != null) && ((link.getHref()
                                                                   .toLowerCase()
                                                                   .contains(".rfa")) || (link.getHref()
                                                                                              .toLowerCase()
                                                                                              .contains(".rvt")))) || (link.getType()
                                                                                                                           .toLowerCase()
                                                                                                                           .contains("rfa")) || (link.getType()
                                                                                                                                                       .toLowerCase()
                                                                                                                                                       .contains("rvt"))) {

                                // RFA matches when href contains ".rfa" or ".rvt", or type
                                // contains "rfa" or "rvt", all in lowercase. For example, href
                                // "x.RVT" with type "application/octet-stream" counts here.
                                statsDataHolder.rfaCount++;

                                // Collect entries with RFAs ( will count how many distinct entries there are )
                                statsDataHolder.entriesWithRFA.add(entry.getId());
                               
                                // Non-internal entries add their id to a set. Internal entries
                                // instead count the link itself, and also count it as converted
                                // when it has a thumbnail file.
                                if (!EntryHeaders.Catalogs.INTERNAL.equals(entry.getFeed().getCatalog())) {
                                    statsDataHolder.entriesWithRFANonInternal.add(entry.getId());
                                } else {
                                    statsDataHolder.internalRFALink++;
                                    
                                    if (!StringUtil.isEmpty(link.getThumbnailFile())) {
                                        statsDataHolder.internalRFAConvertedLink++;
                                    }
                                }
                                
                                int count3D = 0;
                                // Count RFA links that have a thumbnail file
                                if (!StringUtil.isEmpty(link.getThumbnailFile())) {
                                    // Counts RFA links with a non-empty thumbnail file, whatever
                                    // the entry's catalog; internal converted links are counted
                                    // here as well.
                                    statsDataHolder.rfaThumbCount++;
                                }

                                // Count design links nested in the RFA link
                                if ((link.getLinks() != null) &&
                                    !link.getLinks().isEmpty()) {
                                    // Nested links are checked separately for DESIGN2D and
                                    // DESIGN3D, so each nested link adds to at most one of the
                                    // two, since a relationship equals only one constant.
                                    for (Link innerLink : link.getLinks()) {
                                        
                                        if (innerLink.getRelationship().equals(Link.Relationship.DESIGN2D)) {
                                            statsDataHolder.rfaDWF2DCount++;
                                        }
                                        if (innerLink.getRelationship().equals(Link.Relationship.DESIGN3D)) {
                                            statsDataHolder.rfaDWF3DCount++;
                                            count3D++;
                                        }
                                    }
                                }
                                // DWGs
                            } else if ((link.getType()
                                              .toLowerCase()
                                              .contains("dwg")) || (link.getType()
                                                                        .toLowerCase()
                                                                        .contains("acad")) || ((link.getHref() != null) && (link.getHref()
                                                                                                                                .toLowerCase()
                                                                                                                                .contains(".dwg")))) {

                                // Reached only when the link is not an RFA. DWG matches a type
                                // containing "dwg" or "acad", or an href containing ".dwg".
                                statsDataHolder.dwgCount++;

                                // DWG links with a non-empty thumbnail file are counted separately
                                // as DWG thumbs.
                                if (!StringUtil.isEmpty(link.getThumbnailFile())) {
                                    statsDataHolder.dwgThumCount++;
                                }
                                // DWFs
                            } else if ((link.getType()
                                              .toLowerCase()
                                              .contains("dwf")) || ((link.getHref() != null) && (link.getHref()
                                                                                                     .toLowerCase()
                                                                                                     .contains(".dwf")))) {
                                // Reached only when neither RFA nor DWG matched: a type containing
                                // "dwf" or an href containing ".dwf". For example, href "plan.dwf"
                                // with type "application/x-file" counts here.
                                statsDataHolder.dwfCount++;
                            }

                        }

                    }
                }
            }
            
        } finally {
            // Closes the reader even when reading throws, before the exception reaches
            // populateStats.
            if (xmlEntryReader != null) {
                xmlEntryReader.close();
            }
        }
        
        return statsDataHolder;
        
    }
    
    
    /**
     * Main script.
     * 
     * @param args
     *            PartAtom paths to collect statistics for; when none are
     *            given they are read from the standard input
     * @throws Exception
     */
    public static final void main(String[] args) throws Exception {
        // Collects the paths, reads every one into pathToStatsData, prints the results, and then
        // writes the XML and HTML reports, in that order.
        String             input;
        List<String>       partAtomPaths = new ArrayList<String>();
     
        // With no arguments the paths are read interactively, one per line.
        if ((args == null) || (args.length == 0)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            try {
                // Each line is trimmed and added when not blank. The loop ends on a blank line or
                // at end of input, so the terminating line is never added.
                do {
                    System.out.print("Please enter partAtom a path (press enter when done): ");
                    input = reader.readLine();
                    if (input != null) {
                        input = input.trim();
                    }
                    if (input != null && !input.trim().equalsIgnoreCase("")) {
                        partAtomPaths.add(input);
                    }
                } while (input != null && !input.equalsIgnoreCase(""));
            } finally {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            }
        }
        //Use all command line paths given
        else {
            for (int i = 0; i < args.length; i++) {
                // Command-line arguments that are empty or equal "empty", ignoring case, are
                // skipped. The rest are used as given and in order.
                if (!StringUtil.isEmpty(args[i]) && !args[i].equalsIgnoreCase("empty")) {
                    partAtomPaths.add(args[i]);
                }
            }
        }

        // Every path is read before any output, so an IOException on any path stops the run with
        // nothing printed or written.
        for(String partAtomPath : partAtomPaths) 
            populateStats(partAtomPath);

        printAll();
        
        // Runs after printAll. Printing adds no messages, so the XML holds each counter once.
        populateAndSerializeMessages();
    }
    
    /**
     * Message carrying one counter: its descriptor and value. It passes the descriptor and SUCCESS
     * status up to Message. XStream writes the two fields as counterDescription and count.
     */
    static class CounterMessage extends Message {
        
        private String counterDescriptor = null;
        private int    counter = 0;
        
        CounterMessage(String counterDescriptor, int counter) {
            super("CounterMessage", "Counter Message", counterDescriptor, AbstractMessage.Status.SUCCESS, null);
            this.counterDescriptor = counterDescriptor;
            this.counter = counter;

        }
    }
    
    /**
     * Counter tied to one manufacturer, written as a highDefinitionCounter element. The
     * manufacturer field appears next to the inherited descriptor and count.
     */
    static class HighDefinitionCounterMessage extends CounterMessage {
        private String manufacturer = null;
        
        HighDefinitionCounterMessage(String manufacturer, String counterDescriptor, int counter) {
            super(counterDescriptor, counter);
            this.manufacturer = manufacturer;
        }
    }
}
