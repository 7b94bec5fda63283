/*
 * Reads a range of entries from an entry XML file in a bucket and sends each link of those entries
 * to EntryConversionDispatcher.processLink. Each link gets an output folder built from its entry
 * and the link itself. When requested, nested links are sent too, recursively. The message payload
 * is MsgParallelScheduler, serialized with XStream. Failures are logged at the file level or the
 * entry level, and process always returns true.
 */
package com.evrinex.cv.extractor.dispatchers;

import com.evrinex.cv.extractor.handlers.OutputFolderBuilder;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class ParallelSchedulerDispatcher implements IMessageDispatcher {
	private static final Logger LOGGER = Logger.getLogger(ParallelSchedulerDispatcher.class);
    public static String Topic = "MsgParallelScheduler";

    public ParallelSchedulerDispatcher() {
    }

    public boolean process(Message message) {
        LOGGER.info("Start process message");
        try {
            // A message that cannot be parsed is logged only. process returns true either way, so
            // the sender never sees a failure.
            MsgParallelScheduler msg = MsgParallelScheduler.fromXML(message.getMessage());
            scheduleMsgs(msg.fileName, msg.start, msg.end, msg.sendInnerLinks, msg.outputBucketName);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return true;
    }

    /**
     * Positions are zero-based and end is inclusive. The first start entries are read and
     * discarded, then entries start through end are collected. For example, start 0 and end 100
     * reads 101 entries. If the file has fewer entries, reading simply stops at null.
     */
    void scheduleMsgs(String fileName, int start, int end, boolean sendInnerLinks, String bucket) {
        XMLEntryReader entryReader = null;
        Reader reader = null;

        try{
            // The downloader uses the default persistence type. The file is decoded as UTF-8.
            IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER), bucket);
            reader = new InputStreamReader(downloader.downloadAsStream(fileName), "utf-8");

            entryReader = new XMLEntryReader(reader);
            int count = 0;
            Entry entry = null;

            // Read and discard the entries that have been handled
            while (count < start) {
                entryReader.readEntry();
                ++count;
            }

            List<Entry> bufferedEntries = new ArrayList<Entry>();
            while (count <= end && (entry = entryReader.readEntry()) != null) {
                bufferedEntries.add(entry);
                ++count;
            }

            // All entries in the range are read before any links are sent. A failure in one entry
            // is logged, and the loop goes on to the next entry.
            for (Entry bufferedEntry: bufferedEntries) {
                try {
                    LOGGER.info("Scheduling entry :" + bufferedEntry.getId());
                    sendLinks(bufferedEntry, bufferedEntry.getLinks(), sendInnerLinks, bucket);
                    ++count;
                } catch (Exception eEntry) {
                    LOGGER.error("Failed to schedule :" + bufferedEntry.getId(), eEntry);
                }
            }
        } catch (Exception e){
        	LOGGER.error("Failed to schedule :" + fileName, e);
        } finally {
            // Runs on success and on failure alike, so the download stream is released.
            IOUtils.close(reader);
        }
    }

    /**
     * Depth-first: each link is sent before its children. Every nested link gets its own output
     * folder from the same entry. A null collection ends that branch of the recursion.
     */
    private void sendLinks(Entry entry, Collection<Link> links, boolean sendInnerLinks, String outputBucket) {
        if (links != null) {
            for (Link link : links) {
                new EntryConversionDispatcher().processLink(link, OutputFolderBuilder.buildLinkOutputFolder(entry, link), entry.getFeedId(), outputBucket);
                if (sendInnerLinks)
                    sendLinks(entry, link.getLinks(), sendInnerLinks, outputBucket);
            }
        }
    }

    /**
     * Sends a sample message for entries 0 through 100 with nested links enabled, running the
     * whole process in this thread.
     */
    public static void main(String argv[]) {
        MsgParallelScheduler msg = new MsgParallelScheduler("/data/partatom/crawled/C6E7/40FC/Shard-Sun_Mar_15_16-00-56_EDT_2009_0_4478.xml ", 0, 100, true, "test-bucket");
        Message message = new Message(Topic, msg.toXML());
        new ParallelSchedulerDispatcher().process(message);
    }

    /**
     * The fields are public because XStream reads and writes them directly; their names become the
     * element names in the XML.
     */
    public static class MsgParallelScheduler {
        public String fileName;
        public int start;
        public int end;
        public boolean sendInnerLinks;
        public String outputBucketName;

        public MsgParallelScheduler(String fileName, int start, int end, boolean sendInnerLinks, String bucketName) {
            this.fileName = fileName;
            this.start = start;
            this.end = end;
            this.sendInnerLinks = sendInnerLinks;
            this.outputBucketName = bucketName;
        }

        public String toXML() {
            return XStream.toXML(this);
        }

        public static MsgParallelScheduler fromXML(String msg) {
            return (MsgParallelScheduler) XStream.fromXML(msg);
        }
    }
}
