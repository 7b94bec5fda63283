/*
 * Queue messages name a bucket and a folder joined by a newline. process parses them and runs an
 * EntryMerger on that folder. A malformed message returns false. A failed merge is only logged and
 * still returns true.
 */
package com.evrinex.cv.extractor.dispatchers;

import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;

import org.apache.log4j.Logger;

public class MergeEntryDispatcher implements IMessageDispatcher {
    public static final String Topic = "MsgMergeEntry";
    private static final Logger LOGGER = Logger.getLogger(MergeEntryDispatcher.class);

    public static class MergeFolder {
        final String folder;
        final String bucket;

        public MergeFolder(String bucket, String folder) {
            this.folder = folder;
            this.bucket = bucket;
        }
    }

    /**
     * Accepts exactly two newline-separated parts. A folder that contains a newline gives more
     * parts, and so returns null. Because split drops trailing empty strings, "bucket\n" gives one
     * part and also returns null.
     */
    public static MergeFolder fromStr(String str) {
        String[] vals = str.split("\n");
        if (vals.length == 2) {
            return new MergeFolder(vals[0], vals[1]);
        }
        return null;
    }

    public static String toMergeFolderStr(String bucket, String folder) {
        return bucket + "\n" + folder;
    }

    @Override
    public boolean process(Message message) {
        MergeFolder mf = MergeEntryDispatcher.fromStr(message.getMessage());
        if (mf == null) {
            LOGGER.error("bad merge folder value - " + message.getMessage());
            return false;
        }
        EntryMerger merger = new EntryMerger(mf.bucket, mf.folder);
        try {
            merger.merge();
        } catch (MergeException e) {
            LOGGER.error(e);
        }
        // True even when merge threw, so a failed merge is not reported back as a failed message.
        return true;
    }

    /**
     * Round-trips a sample bucket and folder through the message format and prints both parts.
     */
    public static void main(String[] args) {
        String msg = MergeEntryDispatcher.toMergeFolderStr("test-bucket", "test-folder");
        System.out.println(msg);
        MergeFolder mf = MergeEntryDispatcher.fromStr(msg);
        System.out.println(mf.bucket + " - " + mf.folder);
    }
}
