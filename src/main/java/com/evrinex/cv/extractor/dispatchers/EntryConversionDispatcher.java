/*
 * Takes queue messages that carry a serialized ConversionItem and turns the link inside into a
 * conversion job. processLink skips configurator links and finds the file type through
 * retrieveLinkExtension. It then skips the link if a ".done" marker for it can already be fetched
 * over HTTP from the output bucket. Otherwise it picks a job builder by extension, swapping in
 * fixed-size image builders for manufacturer-logo and thumbnail links, and sends the jobs through
 * ConvertClient with the S3 output URL as the target. Hrefs starting with "{hosted}" are rewritten
 * against the hosted.site property, both here and in the extension lookup. main is a separate
 * batch check that writes each link's done-file status to done.txt.
 */
package com.evrinex.cv.extractor.dispatchers;

import com.evrinex.cv.client.ConversionContext;
import com.evrinex.cv.client.ConvertClient;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.CVJobBuilder;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.ImageJobs;
import com.evrinex.cv.extractor.dispatchers.jobbuilder.JobBuilderFactory;
import com.evrinex.cv.extractor.handlers.OutputFolderBuilder;
import com.evrinex.cv.model.Jobs;
import com.evrinex.cv.model.job.Thumbnail;
import com.evrinex.cv.util.OutputNamingUtil;
import com.evrinex.cv.util.S3Util;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Dispatches Entry conversion requests based on an entry, and an output folder for results.
 * 
 * 
 */
public class EntryConversionDispatcher implements IMessageDispatcher {
    private static final Logger LOGGER = Logger.getLogger(EntryConversionDispatcher.class);
    public static final String Topic = "MsgEntryConversion";
    /**
     * Read once when the class loads. It replaces the 8-character "{hosted}" prefix of an href, so
     * "{hosted}/a/b.pdf" becomes this value followed by "/a/b.pdf".
     */
    private static String HostedSite = PropertiesManager.getProperties().getProperty("hosted.site");

    /**
     * Extensions of server-side scripts rather than real file types. When an href ends in one of
     * these, retrieveLinkExtension looks for the real type in other ways.
     */
    private static final Set<String> CheckRealExtension = new HashSet<String>();
    static {
        CheckRealExtension.add("aspx");
        CheckRealExtension.add("asp");
        CheckRealExtension.add("servlet");
        CheckRealExtension.add("php");
    }

    public EntryConversionDispatcher() {
    }

    /**
     * Dispatches the link carried by the message to the conversion module, by invoking processLink() method.
     * 
     * @param message
     *            - queue message holding a serialized ConversionItem
     * @return false if the message could not be processed
     */
    public boolean process(Message message) {
        LOGGER.info("Start process message");
        try {
            // A payload that is not a ConversionItem fails the cast. Like any XML parse error in
            // getLink, this lands in the catch below and the message reports failure.
            ConversionItem item = (ConversionItem) XStream.fromXML(message.getMessage());
            Link link = item.getLink();
            String outputFolder = item.getOutputFolder();
            String feedID = item.getFeedID();
            String bucket = item.getBucket();

            // Failures while building or sending jobs are logged inside processLink and do not
            // reach this catch, so such a message still returns true.
            processLink(link, outputFolder, feedID, bucket);

        } catch (Exception e) {
            LOGGER.error(e);
            return false;
        }
        LOGGER.info("Finish process message");
        return true;
    }

    public void processLink(Link link, String outputFolder, String feedID, String bucket) {
        // if this is a configurator link, we will not convert this link
        if (link.getRelationship() == Link.Relationship.CONFIGURATOR) {
            LOGGER.info("this is a configurator link - '" + link.getHref() + "' - will not be converted.");
            return;
        }

        // retrieve the file extension
        String extension = retrieveLinkExtension(link, feedID);

        // test if the done file exist, if exist, no need re-conversion
        String donefile = checkDoneFileExist(link, outputFolder, bucket);
        if (donefile != null) {
            LOGGER.info("S3 already have done file for - " + link.getHref() + ", .done file url - " + donefile);
            return;
        }

        String filename = IOUtils.extractFilename(link.getHref());
        try {
            // A null builder means the extension has no conversion support. The link is dropped
            // with only an info log.
            CVJobBuilder jobsBuilder = JobBuilderFactory.getInstance(extension);
            if (jobsBuilder == null) {
                LOGGER.info("CV has no job support for file type - " + extension);
                return;
            }

            // The image builders below replace the factory's builder only after the factory
            // returned one. An unsupported extension therefore still stops logo and thumbnail
            // links.
            if (link.getRelationship() == Link.Relationship.MANUFLOGO) {
                // The logo size comes from properties and defaults to 120 by 64 when the keys are
                // absent.
                int imageWidth = PropertiesManager.getProperties().getIntProperty(
                        "com.evrinex.cv.extractor.dispatchers.EntryConversionDispatcher.manufLogoWidth", 120);
                int imageHeight = PropertiesManager.getProperties().getIntProperty(
                        "com.evrinex.cv.extractor.dispatchers.EntryConversionDispatcher.manufLogoHeight", 64);
                jobsBuilder = new ImageJobs(true, new Thumbnail[] { new Thumbnail("thumb", imageWidth,
                        imageHeight) }, link.getRelationship().toString());
            } else if (link.getRelationship() == Link.Relationship.THUMB) {
                // Thumbnail links always get two outputs, "thumb" at 64 by 64 and "detail" at 256
                // by 256, named after the relationship.
                jobsBuilder = new ImageJobs(true, new Thumbnail[] { new Thumbnail("thumb", 64, 64),
                        new Thumbnail("detail", 256, 256) }, link.getRelationship().toString());
            }

            Jobs jobs = null;
            if (link.getHref().startsWith("{hosted}")) {
                // The job needs a fetchable URL, so the "{hosted}" prefix is replaced by the
                // hosted site. Both branches write to the same bucket and folder URL.
                String href = HostedSite + link.getHref().substring(8, link.getHref().length());
                jobs = jobsBuilder.buildJob(href, S3Util.path2URL(bucket, outputFolder));
            } else {
                jobs = jobsBuilder.buildJob(link.getHref(), S3Util.path2URL(bucket, outputFolder));
            }

            ConversionContext context = new ConversionContext(jobs);
            ConvertClient.execute(context);
            // The log line is written after execute returns. Line breaks are removed so the whole
            // job XML fits on one log line.
            LOGGER.info("Sending Job to CV over : " + jobs.toXML().replaceAll("\r|\n", ""));
        } catch (Exception e) {
            // Errors are logged, not rethrown, so one bad link does not stop callers that loop
            // over many links.
            LOGGER.error("Exception throw while sending job for link: '" + link.getHref() + "--- filename '"
                    + filename + "' extension '" + extension + "'.", e);
        }

    }

    /**
     * Returns the extension from the href unless it is missing or a script extension. In that case
     * it tries the property reverse.extension.<lowercased type>. If the href had a script
     * extension, it then asks the server for the real file name through the feed-transformed URL.
     * A null extension with no type mapping returns null, because HashSet.contains(null) is false
     * here. An I/O failure during the request also returns null.
     */
    public static String retrieveLinkExtension(Link link, String feedID) {
        // retrieve the file extension
        String extension = null;
        extension = IOUtils.getFileExtension(link.getHref(), "servlet");
        if (extension != null && !CheckRealExtension.contains(extension)) {
            return extension;
        }

        // if the extension is not known, must use http continue get the link to
        // find the real file

        // first test the type
        String href = link.getHref();
        if (href.startsWith("{hosted}")) {
            // The rewritten href is used only by the HTTP fallback below; the extension was
            // already taken from the raw href.
            href = HostedSite + href.substring(8, href.length());
        }

        if (!StringUtil.isEmpty(link.getType())) {
            // For a type "Application/PDF" the key looked up is
            // "reverse.extension.application/pdf". An empty default means "no mapping".
            String tmpExtension = PropertiesManager.getProperties().getProperty(
                    "reverse.extension." + link.getType().toLowerCase(), "");
            if (!StringUtil.isEmpty(tmpExtension)) {
                return tmpExtension;
            }
        }

        if (CheckRealExtension.contains(extension)) {
            // The feed-specific URL transform runs before the request, so the server is asked with
            // the feed's form of the URL.
            href = Aggregators.tranformURL(href, feedID);
            try {
                String filename = IOUtils.getRealFileName(href);
                LOGGER.warn("Must send http request to retrieve resource - " + link.getHref()
                        + " to get the file type.");
                extension = IOUtils.getFileExtension(filename, extension);
            } catch (IOException e) {
                LOGGER.error(e);
                // Returning null leaves the caller without a type for the link.
                return null;
            }
        }
        return extension;
    }

    /**
     * Check if the done file exist
     * 
     * @param l
     * @param s3Folder
     * @param bucket
     * @return the url of the done file, or null if it does not exist
     */
    public static String checkDoneFileExist(Link l, String s3Folder, String bucket) {
        // The marker URL is the bucket and folder URL, then "/", then the hashed form of the
        // link's file name with ".done" appended. For an href ending in "part.dwg", the name
        // passed to hashFileName is "part.dwg.done".
        String doneLink = S3Util.path2URL(bucket, s3Folder)
                + "/"
                + OutputNamingUtil.hashFileName(l.getHref(),
                        IOUtils.extractFilename(l.getHref()) + ".done");
        boolean bExist = checkHttpFileExist(doneLink);
        if (bExist) {
            return doneLink;
        }
        return null;
    }

    /**
     * Counts a file as present only on an HTTP 200 response. Any other status, and any exception
     * while opening or reading the response, gives false.
     */
    private static boolean checkHttpFileExist(String url) {
        boolean bExist = false;
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            if (conn.getResponseCode() != 200) {
                bExist = false;
            } else {
                bExist = true;
            }
        } catch (Exception e) {
            LOGGER.warn("fail to connection the url - " + url);
        } finally {
            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
        return bExist;
    }

    /**
     * Optional arguments are the entry XML file and the bucket, with defaults when they are
     * absent. Each output line is the href, a tab, then the done URL or "null". The writer is
     * flushed every 10 lines so partial results survive a crash. An exception in one entry is
     * printed, and reading goes on with the next entry.
     */
    public static void main(String[] args) throws EncodingException, IOException {
        Initializer.init();
        XMLEntryReader entryReader = null;
        BufferedWriter writer = new BufferedWriter(new FileWriter("done.txt"));
        long now = System.currentTimeMillis();
        String pafile = args.length > 0 ? args[0] : "test.xml";
        String bucket = args.length > 1 ? args[1] : "autodesk-content";
        System.out.println("start to check done file for " + pafile + " in bucket - " + bucket);
        int count = 0;
        try {
            entryReader = new XMLEntryReader(pafile);
            Entry entry = null;
            while ((entry = entryReader.readEntry()) != null) {
                try {
                    String path = OutputFolderBuilder.buildEntryOutputFolder(entry);
                    for (Link l : entry.getLinks()) {
                        String done = checkDoneFileExist(l, path, bucket);
                        String msg = l.getHref() + "\t" + done;
                        System.out.println(msg);

                        writer.append(msg + "\r\n");
                        count++;
                        if (count % 10 == 0) {
                            writer.flush();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The elapsed time covers the whole run, from before the reader opened to the end of the
        // loop.
        writer.append("Check file -  " + pafile + " in bucket - " + bucket + ",Time used - "
                + (System.currentTimeMillis() - now) + "ms.");
        writer.close();
    }

}
