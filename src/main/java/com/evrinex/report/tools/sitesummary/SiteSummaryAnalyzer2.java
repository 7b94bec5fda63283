/*
 * Runs the parent's report pipeline over a chosen input folder, but classifies each link by its
 * product name rather than by its type or extension. generate reads every file's entries, passes
 * each to analyzePartAtomEntry, then calls the inherited generateReport and prints every distinct
 * raw product name seen. Only the provider/manufacturer tally and the site-wide link counters are
 * filled, so the per-manufacturer log has only its header, both manufacturer counts in the site
 * log are 0, and both averages divide zero by zero.
 */
package com.evrinex.report.tools.sitesummary;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.mysql.jdbc.StringUtils;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


public class SiteSummaryAnalyzer2 extends SiteSummaryAnalyzer {

    private String inputFolder = "";
    private String outputFolder = "";

    /**
     * super(time) still sets the parent's paths and downloader, and time also names the report
     * folder; entries are read from inputFolder instead.
     */
    public SiteSummaryAnalyzer2(String inputFolder, String outputFolder, String time) {
        super(time);
        this.inputFolder = inputFolder;
        this.outputFolder = outputFolder;
    }

    /**
     * Unopenable files and read errors are reported on standard output; a read error ends that
     * file but keeps the entries already counted, and the stream is closed after each file's loop.
     */
    public void generate() {
        List<String> fileList = FileUtils.getFileListUnderFolder(this.inputFolder);

        for (String f : fileList) {
            XMLEntryReader entryReader = null;
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                entryReader = new XMLEntryReader(new InputStreamReader(in, "utf-8"));
            } catch (Exception ex) {
                System.out.println("bad xml file " + f);
                IOUtils.close(in);
                continue;
            }

            while (true) {
                Entry entry = null;
                try {
                    entry = entryReader.readEntry();
                } catch (Throwable e) {
                    System.out.println("bad xml file: " + f);
                    break;
                }

                if (entry == null)
                    break;

                analyzePartAtomEntry(entry);
            }
            IOUtils.close(in);
        }

        generateReport();

        for (String product : productSet)
            System.out.println(product);
    }

    /**
     * No fallback manufacturer is used here: an entry without one skips the provider tally but
     * still reaches the link counters.
     */
    private void analyzePartAtomEntry(Entry entry) {
        String manufacturer = getManufacturer(entry);
        String feedProvider = getFeedProvider(entry);

        if (!StringUtil.isEmpty(manufacturer))
            analyzeProductEntryForPerProviderAndManuf(manufacturer, feedProvider, entry);

        analyzeProductEntryForEachLinks(entry);
    }

    private Set<String> productSet = new HashSet<String>();

    @Override
    protected void analyzeProductEntryForPerProviderAndManuf(String manufacturer, String feedProvider, Entry entry) {
        if (!StringUtils.isNullOrEmpty(manufacturer)) {
            String key = manufacturer + "\t" + feedProvider;

            if (!providerManufHostFiles.containsKey(key))
                providerManufHostFiles.put(key, new RefCount(key));

            RefCount refCount = providerManufHostFiles.get(key);

            for (Link link : entry.getLinks()) {
                String product = link.getProduct();
                if (StringUtil.isEmpty(product))
                    continue;

                productSet.add(product);

                product = product.toLowerCase();
                if (product.contains("revit")) {
                    if (manufacturer.endsWith("Harlow & Finch Joinery"))
                        System.out.println(manufacturer + " " + feedProvider + " " + link.getHref());
                    refCount.incrRevitFileCount();
                } else if (product.contains("autocad") || product.contains("dwf") || product.contains("dxf"))
                    refCount.incrAutoCADFileCount();
                else
                    refCount.incrOtherFileCount();
            }
        }
    }

    @Override
    protected void analyzeProductEntryForEachLinks(Entry entry) {
        for (Link link : entry.getLinks()) {
            String href = link.getHref();
            if (!StringUtils.isNullOrEmpty(href)) {
                if (href.endsWith(".adsk"))
                    this.adskCount += 1;
                if (href.contains(".adsk"))
                    System.out.println(href);
            }
            String product = link.getProduct();
            if (!StringUtil.isEmpty(product)) {
                product = product.toLowerCase();
                if (product.contains("autocad") || product.contains("dwf"))
                    this.autocadCount++;
                else if (product.contains("revit"))
                    this.revitCount++;
                else if (product.contains("maya"))
                    this.mayaCount++;
                else if (product.contains("max"))
                    this.maxCount++;
            }
            this.fileCount++;
        }
    }

    /**
     * Runs with a fixed input folder, output folder and run time instead of reading arguments.
     */
    public static void main(String[] args) {
        String inputFolder = "/data/backup/init-partatom";
        String outputFolder = "/";
        String time = "2009/06/30";

        SiteSummaryAnalyzer2 generator = new SiteSummaryAnalyzer2(inputFolder, outputFolder, time);
        generator.generate();
    }

}
