/*
 * Scans every XML product-entry file under a per-run folder, tallies the links of each entry into
 * several counters, and writes three W3C-style report logs. analyze drives the run: it lists the
 * files, generateSiteSummaryInfo reads them entry by entry and hands each entry to
 * analyzeProductEntry, which fans out to six analyzers that add to the instance's shared maps,
 * sets and long counters. generateReport then reads those collections once. The counters are never
 * reset, so a second call to analyze adds a second pass on top of the first. A link falls into the
 * rfa/rvt/rte/rvg group, the dwg/dwf/dxf group or other, by its type when present and, in some
 * tallies, by its href extension otherwise.
 */
package com.evrinex.report.tools.sitesummary;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.MetricsUtils;
import com.evrinex.report.tools.util.ParallelDownloader;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogger;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;
import com.mysql.jdbc.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class SiteSummaryAnalyzer {
    private static Logger LOGGER = Logger.getLogger(SiteSummaryAnalyzer.class);

    /**
     * Per-key tally of link counts split into three buckets; the key is a manufacturer or a
     * manufacturer/provider composite, kept in the manufacturer field as given. Callers pick one
     * bucket per counted link with if/else chains, and the total is the sum of the three buckets.
     */
    class RefCount {
        private String manufacturer;

        public RefCount(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        private int revitFileCount;
        private int autoCADFileCount;
        private int otherFileCount;
        {
            this.revitFileCount = 0;
            this.autoCADFileCount = 0;
            this.otherFileCount = 0;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public void incrRevitFileCount() {
            this.revitFileCount += 1;
        }

        public int getRevitFileCount() {
            return this.revitFileCount;
        }

        public void incrAutoCADFileCount() {
            this.autoCADFileCount += 1;
        }

        public int getAutoCADFileCount() {
            return this.autoCADFileCount;
        }

        public void incrOtherFileCount() {
            this.otherFileCount += 1;
        }

        public int getOtherFileCount() {
            return this.otherFileCount;
        }

        public int getTotalFileCount() {
            return (getRevitFileCount() + getAutoCADFileCount() + getOtherFileCount());
        }

    }

    /**
     * Built by the constructor for the local store path; stays null if that construction throws.
     */
    private ParallelDownloader downloader = null;
    /**
     * Run identifier spliced into every path: a value T gives input
     * /data/metrics/product-entries/T/ and reports under /data/metrics/w3c-sitesummary/T/.
     */
    protected String time = "";
    protected String localStorePath = "";

    /**
     * Keyed by manufacturer, a tab, then feed provider; generateReport splits the key on the tab
     * to get both columns back.
     */
    protected Map<String, RefCount> providerManufHostFiles = null;
    /**
     * Keyed by manufacturer alone and filled by analyzeProductEntryForPerManuf.
     */
    protected Map<String, RefCount> manufHostFiles = null;
    /**
     * Site-wide totals over all files: fileCount rises once per top-level link whether or not it
     * matches a group, while the others count only matching hrefs, types or nested links.
     */
    protected long fileCount = 0;
    protected long revitCount = 0;
    protected long autocadCount = 0;
    protected long adskCount = 0;
    protected long maxCount = 0;
    protected long mayaCount = 0;
    {
        providerManufHostFiles = new HashMap<String, RefCount>();
        manufHostFiles = new HashMap<String, RefCount>();

        fileCount = 0;
        revitCount = 0;
        autocadCount = 0;
        adskCount = 0;
        maxCount = 0;
        mayaCount = 0;
    }

    /**
     * Distinct manufacturer names seen on items, and the subset having at least one link whose
     * type is in the rfa group.
     */
    protected Set<String> totalParticipatingManufacturers = new HashSet<String>();
    protected Set<String> totalParticipatingManufacturersWithBimReadyContent = new HashSet<String>();
    /**
     * Product count and set of distinct std:oc1 category terms per manufacturer; generateReport
     * turns each into a per-manufacturer average.
     */
    protected HashMap<String, Long> totalNumberOfProductsPerManuf = new HashMap<String, Long>();
    protected HashMap<String, HashSet<String>> totalProductCategoriesPerManuf = new HashMap<String, HashSet<String>>();

    /**
     * Only fixes the paths; a PersistenceException from the downloader is printed and swallowed,
     * so construction does not fail on it.
     */
    public SiteSummaryAnalyzer(String time) {
        this.time = time;

        try {
            this.localStorePath = "/data/metrics/product-entries/" + this.time + "/";
            this.downloader = new ParallelDownloader(this.localStorePath);
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listing, reading and reporting must run in this order, because generateReport only reads
     * what generateSiteSummaryInfo has accumulated.
     */
    public void analyze() throws PersistenceException, IOException {
        List<String> fileList = FileUtils.getFileListUnderFolder(this.localStorePath);
        generateSiteSummaryInfo(fileList);
        generateReport();
    }

    /**
     * Files that cannot be opened or wrapped as a UTF-8 XML reader are skipped without a message.
     * Within a file, a read error of any kind ends that file early but keeps the entries already
     * analyzed; a null entry marks the normal end.
     */
    private void generateSiteSummaryInfo(List<String> fileList) throws FileNotFoundException, IOException {
        for (String f : fileList) {
            XMLEntryReader entryReader = null;
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                entryReader = new XMLEntryReader(new InputStreamReader(in, "utf-8"));
            } catch (Exception ex) {
                if (in != null)
                    in.close();
                continue;
            }

            try {
                while (true) {
                    Entry entry = null;
                    try {
                        entry = entryReader.readEntry();
                    } catch (Throwable e) {
                        break;
                    }

                    if (entry == null)
                        break;

                    analyzeProductEntry(entry);
                }
            } finally {
                // Runs when the loop ends, whether by end of entries, a read error or an exception
                // from the analyzers, which still propagates afterwards.
                in.close();
            }
        }
    }

    /**
     * Collects every distinct non-empty link type seen by the three link analyzers.
     */
    private Set<String> applicationSet = new HashSet<String>();

    /**
     * Manufacturer taken from the entry's item; an empty result makes analyzeProductEntry
     * substitute a fixed fallback manufacturer and provider.
     */
    protected String getManufacturer(Entry entry) {
        return EntryUtil.getManufacturer(entry.getItem(), null);
    }

    /**
     * Resolves a provider label in steps where later steps win: the feed's providedBy value if
     * non-empty, otherwise Others when the item names a manufacturer, otherwise empty. A display
     * URL under either of two aggregation paths then overrides it with a fixed direct-feed label,
     * and two provider names, matched in any letter case, are renamed. For example, an empty
     * providedBy, an item with a manufacturer and a URL outside both paths give Others.
     */
    protected String getFeedProvider(Entry entry) {
        String provider = entry.getFeed().getProvidedBy();
        String feedProvider = "";
        if (!StringUtil.isEmpty(provider))
            feedProvider = provider;
        else if (entry.getItem() != null && !StringUtil.isEmpty(EntryUtil.getManufacturer(entry.getItem(), null)))
            feedProvider = "Others";

        String displayProductURL = ProductUtils.getDisplayURLFromEntry(entry);

        if (displayProductURL.contains("/agg/autodeskbim/") || displayProductURL.contains("/agg/xfrog/"))
            feedProvider = "ADSK Direct";

        if (feedProvider.equalsIgnoreCase("CADdetails"))
            feedProvider = "CADdetails.com";

        if (feedProvider.equalsIgnoreCase("Biomimetic Products"))
            feedProvider = "Others";

        return feedProvider;
    }

    /**
     * Creates the manufacturer's RefCount on first sight even when the entry has no links, so such
     * a manufacturer still gets a row of zeros. Only links with both a non-empty href and a
     * non-empty type are counted, by type alone; untyped links are skipped here, unlike in the
     * per-provider tally, so the two reports can differ for the same manufacturer.
     */
    protected void analyzeProductEntryForPerManuf(String manufacturer, Entry entry) {
        if (!StringUtil.isEmpty(manufacturer)) {

            if (!manufHostFiles.containsKey(manufacturer)) {
                manufHostFiles.put(manufacturer, new RefCount(manufacturer));
            }
            RefCount refCount = manufHostFiles.get(manufacturer);

            if (entry.getLinks() == null)
                return;

            for (Link link : entry.getLinks()) {
                String href = link.getHref();
                if (StringUtil.isEmpty(href))
                    continue;

                href = href.toLowerCase();

                String type = link.getType();
                if (!StringUtil.isEmpty(type)) {
                    applicationSet.add(type);
                    if (isRevitFileByType(type)) {
                        refCount.incrRevitFileCount();
                    }
                    else if (isAutocadFileByType(type)) {
                        refCount.incrAutoCADFileCount();
                    }
                    else {
                        refCount.incrOtherFileCount();
                    }
                }

            }
        }
    }

    /**
     * Same tally keyed by manufacturer and provider joined with a tab. When a link has no type,
     * its lowercased href extension decides instead: a href ending .DWG becomes .dwg and counts in
     * the second bucket, while one ending .pdf counts as other.
     */
    protected void analyzeProductEntryForPerProviderAndManuf(String manufacturer, String feedProvider, Entry entry) {
        if (!StringUtil.isEmpty(manufacturer)) {
            String key = manufacturer + "\t" + feedProvider;

            if (!providerManufHostFiles.containsKey(key))
                providerManufHostFiles.put(key, new RefCount(key));

            RefCount refCount = providerManufHostFiles.get(key);

            if (entry.getLinks() == null)
                return;

            for (Link link : entry.getLinks()) {
                String href = link.getHref();
                if (StringUtil.isEmpty(href))
                    continue;

                // Lowercasing makes the extension checks below case-insensitive.
                href = href.toLowerCase();

                String type = link.getType();
                if (!StringUtil.isEmpty(type)) {
                    applicationSet.add(type);
                    if (isRevitFileByType(type)) {
                        refCount.incrRevitFileCount();

                    }
                    else if (isAutocadFileByType(type)) {
                        refCount.incrAutoCADFileCount();
                    }
                    else {
                        refCount.incrOtherFileCount();
                    }
                } else {
                    if (href.endsWith(".rfa") || href.endsWith(".rvt") 
                        || href.endsWith(".rte") || href.endsWith(".rvg"))
                        refCount.incrRevitFileCount();
                    else if (href.endsWith(".dwg") || href.endsWith(".dwf")||href.endsWith(".dxf"))
                        refCount.incrAutoCADFileCount();
                    else
                        refCount.incrOtherFileCount();
                }
            }
        }
    }

    /**
     * Updates the site-wide counters for each top-level link. adskCount tests the href before
     * lowercasing, so only a lowercase .adsk ending counts, and any href containing .adsk is
     * echoed to standard output.
     */
    protected void analyzeProductEntryForEachLinks(Entry entry) {
        if (entry.getLinks() == null)
            return;

        for (Link link : entry.getLinks()) {
            String href = link.getHref();
            if (!StringUtils.isNullOrEmpty(href)) {
                if (href.endsWith(".adsk"))
                    adskCount += 1;
                if (href.contains(".adsk"))
                    System.out.println(href);
            }
            String type = link.getType();
            // An untyped link is classified by its lowercased href extension; unlike in the
            // per-provider tally, an unmatched extension adds to no type counter.
            if (type == null) {
                if (!StringUtil.isEmpty(href)) {
                    href = href.toLowerCase();
                    if (href.endsWith(".rfa") || href.endsWith(".rvt") 
                        || href.endsWith(".rte") || href.endsWith(".rvg"))
                        this.revitCount++;
                    else if (href.endsWith(".dwg") || href.endsWith(".dwf")||href.endsWith(".dxf"))
                        this.autocadCount++;
                }
            } else {
                applicationSet.add(type);
                if (isRevitFileByType(type)) {
                    this.revitCount++;
                } else if (isAutocadFileByType(type)) {
                    this.autocadCount++;
                } else if (type.endsWith("application/max")) {
                    for (Link l : link.getLinks()) {
                        String h = l.getHref();
                        if (!StringUtil.isEmpty(h)) {
                            h = h.toLowerCase();
                            if (h.endsWith(".max")) {
                                this.maxCount++;
                            }
                        }
                    }
                } else if (type.endsWith("application/maya")) {
                    for (Link l : link.getLinks()) {
                        String h = l.getHref();
                        if (!StringUtil.isEmpty(h)) {
                            h = h.toLowerCase();
                            if (h.endsWith(".mb")) {
                                this.mayaCount++;
                            }
                        }
                    }
                }
            }
            this.fileCount++;

        }
    }

    /**
     * Entries whose item names no manufacturer are credited to a fixed fallback pair in the two
     * host-file tallies, while the participation, product and category analyzers read the item
     * manufacturer themselves and so skip those entries. Each call adds only to its own
     * collections, apart from applicationSet, which three of them share.
     */
    private void analyzeProductEntry(Entry entry) {
        String manufacturer = getManufacturer(entry);
        String feedProvider = getFeedProvider(entry);
        if (StringUtil.isEmpty(manufacturer)) {
            manufacturer = "ADSK";
            feedProvider = "ADSK Direct";
        }

        analyzeProductEntryForPerProviderAndManuf(manufacturer, feedProvider, entry);
        analyzeProductEntryForPerManuf(manufacturer, entry);
        analyzeProductEntryForEachLinks(entry);
        analyzeParticipatingManufactures(entry);
        analyzeTotalNumberOfProducts(entry);
        analyzeTotalNumberOfProductCategories(entry);
    }

    /**
     * A manufacturer joins the participating set even with no links, and joins the BIM-ready set
     * once any link has a type in the rfa group; the sets keep each name once however many entries
     * repeat it.
     */
    protected void analyzeParticipatingManufactures(Entry entry) {
        Item item = entry.getItem();
        if (item == null)
            return;

        String manufacturer = EntryUtil.getManufacturer(item, null);
        if (!StringUtil.isEmpty(manufacturer)) {
            totalParticipatingManufacturers.add(manufacturer);

            if (entry.getLinks() == null)
                return;

            for (Link link : entry.getLinks()) {
                String type = link.getType();
                if (!StringUtil.isEmpty(type) && isRevitFileByType(type)) {
                    totalParticipatingManufacturersWithBimReadyContent.add(manufacturer);
                }
            }
        }
    }

    /**
     * Counts entries, not links, per manufacturer: three entries naming the same manufacturer give
     * it 3.
     */
    protected void analyzeTotalNumberOfProducts(Entry entry) {
        Item item = entry.getItem();
        if (item == null)
            return;

        String manufacturer = EntryUtil.getManufacturer(item, null);
        if (!StringUtil.isEmpty(manufacturer)) {

            if (!totalNumberOfProductsPerManuf.containsKey(manufacturer))
                totalNumberOfProductsPerManuf.put(manufacturer, 0l);

            totalNumberOfProductsPerManuf.put(manufacturer, totalNumberOfProductsPerManuf.get(manufacturer) + 1);
        }
    }

    /**
     * Only categories whose scheme is exactly std:oc1 contribute, and their terms go into a set,
     * so a term repeated across entries counts once. A manufacturer whose entries carry no such
     * category gets no map entry and is left out of the category average.
     */
    protected void analyzeTotalNumberOfProductCategories(Entry entry) {
        Item item = entry.getItem();
        if (item == null)
            return;

        String manufacturer = EntryUtil.getManufacturer(item, null);
        if (!StringUtil.isEmpty(manufacturer)) {

            Map<String, Category> categories = entry.getCategories();
            for (Map.Entry<String, Category> e : categories.entrySet()) {
                Category category = e.getValue();
                if (category.getScheme().equals("std:oc1")) {
                    if (!totalProductCategoriesPerManuf.containsKey(manufacturer))
                        totalProductCategoriesPerManuf.put(manufacturer, new HashSet<String>());

                    HashSet<String> productCategories = totalProductCategoriesPerManuf.get(manufacturer);
                    productCategories.add(category.getTerm());
                }
            }
        }
    }

    /**
     * The comparison ignores letter case, so APPLICATION/RFA matches as well.
     */
    protected boolean isRevitFileByType(String type) {
        return type.equalsIgnoreCase("application/rfa") 
        		|| type.equalsIgnoreCase("application/rvt")
                || type.equalsIgnoreCase("application/rte") 
                || type.equalsIgnoreCase("application/rvg");
    }

    /**
     * dwf is matched under two type prefixes, application/x-dwf and drawing/x-dwf.
     */
    protected boolean isAutocadFileByType(String type) {
        return type.equalsIgnoreCase("application/dwg") 
        		|| type.equalsIgnoreCase("application/x-dwf")
                || type.equalsIgnoreCase("application/dxf")
                || type.equalsIgnoreCase("drawing/x-dwf");
    }

    /**
     * Writes three logs under /data/metrics/w3c-sitesummary/<time>/, creating the folder first:
     * one row per manufacturer/provider key, one row per manufacturer and a single site-wide row.
     * Each logger is closed before the next one is created. Rows follow HashMap iteration order,
     * so their order is not fixed.
     */
    protected void generateReport() {
        new File("/data/metrics/w3c-sitesummary" + "/" + this.time + "/").mkdirs();

        SimpleW3CLogger logger = new SimpleW3CLogger();

        LogHeader logHeader = new LogHeader();
        logHeader.add("manufacturer");
        logHeader.add("feedProvider");
        logHeader.add("revit-count");
        logHeader.add("autocad-count");
        logHeader.add("other-count");
        logHeader.add("total-count");
        logger.create("/data/metrics/w3c-sitesummary" + "/" + this.time + "/total-host-file-by-provider-manuf.log");
        logger.writeHeader(logHeader);

        for (String key : providerManufHostFiles.keySet()) {
            // parts[0] is the manufacturer and parts[1] the provider, reversing the key built in
            // analyzeProductEntryForPerProviderAndManuf.
            String[] parts = key.split("\t");
            String manuf = parts[0];
            String feedProvider = parts[1];
            RefCount refCount = providerManufHostFiles.get(key);

            LogEntry logEntry = new LogEntry(logHeader);
            logEntry.add("manufacturer", manuf);
            logEntry.add("feedProvider", feedProvider);
            logEntry.add("revit-count", Integer.toString(refCount.getRevitFileCount()));
            logEntry.add("autocad-count", Integer.toString(refCount.getAutoCADFileCount()));
            logEntry.add("other-count", Integer.toString(refCount.getOtherFileCount()));
            logEntry.add("total-count", Integer.toString(refCount.getTotalFileCount()));
            logger.writeEntry(logHeader, logEntry);
        }

        logger.close();

        logger = new SimpleW3CLogger();
        logger.create("/data/metrics/w3c-sitesummary" + "/" + this.time + "/total-host-file-by-manuf.log");

        logHeader = new LogHeader();
        logHeader.add("manufacturer");
        logHeader.add("revit-count");
        logHeader.add("autocad-count");
        logHeader.add("other-count");
        logHeader.add("total-count");
        logger.writeHeader(logHeader);

        for (String manufacturer : manufHostFiles.keySet()) {
            RefCount refCount = manufHostFiles.get(manufacturer);
            LogEntry logEntry = new LogEntry(logHeader);
            logEntry.add("manufacturer", manufacturer);
            logEntry.add("revit-count", Integer.toString(refCount.getRevitFileCount()));
            logEntry.add("autocad-count", Integer.toString(refCount.getAutoCADFileCount()));
            logEntry.add("other-count", Integer.toString(refCount.getOtherFileCount()));
            logEntry.add("total-count", Integer.toString(refCount.getTotalFileCount()));
            logger.writeEntry(logHeader, logEntry);
        }

        logger.close();

        logger = new SimpleW3CLogger();
        logger.create("/data/metrics/w3c-sitesummary" + "/" + this.time + "/site.log");

        logHeader = new LogHeader();
        logHeader.add("total-files");
        logHeader.add("total-revit-files");
        logHeader.add("total-autocad-files");
        logHeader.add("total-adsk-files");
        logHeader.add("total-max-files");
        logHeader.add("total-maya-files");
        logHeader.add("total-number-of-participating-manufacturers");
        logHeader.add("total-number-of-participating-manufacturers-with-bim-ready");
        logHeader.add("total-number-of-products-per-manufacturer");
        logHeader.add("total-number-of-product-categories-per-manufacturer");
        logger.writeHeader(logHeader);

        LogEntry logEntry = new LogEntry(logHeader);
        logEntry.add("total-files", Long.toString(this.fileCount));
        logEntry.add("total-revit-files", Long.toString(this.revitCount));
        logEntry.add("total-autocad-files", Long.toString(this.autocadCount));
        logEntry.add("total-adsk-files", Long.toString(this.adskCount));
        logEntry.add("total-max-files", Long.toString(this.maxCount));
        logEntry.add("total-maya-files", Long.toString(this.mayaCount));
        logEntry.add("total-number-of-participating-manufacturers",
            Integer.toString(totalParticipatingManufacturers.size()));
        logEntry.add("total-number-of-participating-manufacturers-with-bim-ready",
            Integer.toString(totalParticipatingManufacturersWithBimReadyContent.size()));

        // Average products per manufacturer: counts of 10, 20 and 30 sum to 60 over 3
        // manufacturers, giving 20.0. With no manufacturers the division is 0.0/0.0 and the column
        // reads NaN.
        int manufactuerCount = totalNumberOfProductsPerManuf.size();
        int totalNumberOfProductCount = 0;
        for (String key : totalNumberOfProductsPerManuf.keySet()) {
            totalNumberOfProductCount += totalNumberOfProductsPerManuf.get(key);
        }
        logEntry.add("total-number-of-products-per-manufacturer",
            Double.toString((double)totalNumberOfProductCount / (double)manufactuerCount));

        // Average distinct category terms over manufacturers with at least one std:oc1 category,
        // computed the same way; sets of 2 and 4 terms give 3.0.
        manufactuerCount = totalProductCategoriesPerManuf.size();
        int totalNumberOfProductCategoryCount = 0;
        for (String key : totalProductCategoriesPerManuf.keySet()) {
            HashSet<String> categories = totalProductCategoriesPerManuf.get(key);
            totalNumberOfProductCategoryCount += categories.size();
        }
        logEntry.add("total-number-of-product-categories-per-manufacturer",
            Double.toString((double)totalNumberOfProductCategoryCount / (double)manufactuerCount));
        logger.writeEntry(logHeader, logEntry);

        logger.close();
    }

    /**
     * Takes the run time as the first argument; it selects the input folder, the report folder and
     * the log file under /data/metrics/report-logs/sitesummary/<time>/. Logging is configured and
     * Initializer.init is called before the analyzer is built and run.
     */
    public static void main(String[] args) throws PersistenceException, IOException {
        String time = args[0];

        PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n");
        String path = "/data/metrics/report-logs/sitesummary/" + time + "/sitesummary.log";
        FileAppender appender = null;
        try {
            appender = new FileAppender(layout, path);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        MetricsUtils.configureRootLogging(appender);
        Logger.getRootLogger().setLevel(Level.INFO);

        Initializer.init();

        SiteSummaryAnalyzer analyzer = new SiteSummaryAnalyzer(time);
        analyzer.analyze();
    }

}
