/*
 * Handles the "merge" network command: it lists the .meta files under a given folder in the
 * configured bucket and sends a MsgMergeEntry queue message per meta folder for the merge
 * dispatcher. The shared static downloader is created once when the class loads. Each execute call
 * builds a fresh MetaFileAction, hands it to the downloader's listing, and then reports the
 * action's count on the client stream. Consecutive .meta files in the same folder produce only one
 * message.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.cv.extractor.dispatchers.MergeEntryDispatcher;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.DownloaderJetS3;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileActionExtensionFilter;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;

public class MergeEntryScheduler implements INetServerCommandHandler
{
    static Logger LOGGER = Logger.getLogger(MergeEntryScheduler.class);
    
    public static final String CommandName = "merge";
    /**
     * Created once in the static block below and shared by every execute call; if creation throws,
     * the error is only logged and the field stays null.
     */
    private static IFileDownloader downloader = null;

    static
    {
        try
        {
            // listed in the bucket the merge reads (EntryMerger: JETS3), not the default storage
            downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, PropertiesManager.getProperties().getProperty("com.evrinex.bucket"));
        }
        catch (PersistenceException e)
        {
            LOGGER.error(e);
        }
    }

    public void execute(String[] params, DataOutputStream ds) throws IOException
    {
        // With no folder argument, only the usage text is written and nothing is listed.
        if (params.length < 1)
        {
            ds.writeBytes(usage());
            ds.flush();
            return;
        }

        // the folder to list for meta files
        String folder = params[0];

        ds.writeBytes("Start merge the folder - " + folder + "\r\n");
        ds.writeBytes("Listing all meta file in '" + folder + "' and send out.\r\n");

        try
        {
            // list the *.meta files in the folder and send each meta folder
            // to the queue for the merge dispatcher

            MetaFileAction action = new MetaFileAction();
            // Messages are sent from inside the action while the downloader walks the folder, so
            // the count read afterwards covers this listing only.
            downloader.getFileInfo(folder, action);

            // The count is of .meta files handled, not of distinct folders: three .meta files in
            // one folder give a count of 3 but only one message.
            ds.writeBytes("List and Give '" + action.getMetaFileCount() + "' meta folder Over\r\n");
            ds.writeBytes("Send '" + action.getMetaFileCount() + "' meta folder Over.");
            ds.flush();
        }
        catch (PersistenceException e)
        {
            LOGGER.error("Fail to list and meta file in folder '" + folder + "'", e);
            ds.writeBytes("Fail to list meta file in folder '" + folder + "'\r\n");
            ds.flush();
        }

    }

    /**
     * Inner class holding per-listing state; one instance must serve a whole listing for the
     * duplicate check to work, which is why execute creates a new one each time.
     */
    class MetaFileAction extends FileAction
    {
        private int count = 0;
        /**
         * Only the immediately preceding folder is remembered, so a folder that reappears after a
         * different one is sent again.
         */
        private String lastFolderSent = null;

        public MetaFileAction()
        {
            super(new FileActionExtensionFilter(".meta"));
        }

        @Override
        public void execute(S3Object object)
        {
            // trigger the feed handling

            String bucket = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");
            // The message carries the key's folder rather than the file, so all meta files of one
            // folder map to the same message.
            String metaFolder = IOUtils.extractFolder(object.getKey());

            //save the message for the meta folder into task queue for dispatching

            Message msgMergeEntry = new Message("MsgMergeEntry", MergeEntryDispatcher.toMergeFolderStr(bucket, metaFolder));

            try
            {
                // not to send the duplicated meta folder to the queue            	
                if (lastFolderSent == null || !lastFolderSent.equals(metaFolder))
                {
                    LOGGER.info("Send out the meta foler - " + metaFolder + " with bucket - " + bucket + " to MQ.");
                    msgMergeEntry.send();
                    lastFolderSent = metaFolder;
                }

                // Counted whether or not a message went out, but skipped when send throws, because
                // the JMSException jumps past this line.
                count++;
            }
            catch (JMSException e)
            {
                LOGGER.error("Fail to send to MQ for meta folder '" + metaFolder + "'.", e);
            }
        }

        public int getMetaFileCount()
        {
            return count;
        }
    }

    public String usage()
    {
        return "merge <folder>";
    }

    public static void main(String[] args)
    {
        try
        {
            com.evrinex.framework.Initializer.init();
            // Stand-alone check: it initializes the framework, then prints each .xml key under
            // testuser/, numbered from 1 by the action's own counter.
            DownloaderJetS3.getInstance().getFileInfo("testuser/", new FileAction(new FileActionExtensionFilter(".xml"))
            {
                int count = 0;

                @Override
                public void execute(S3Object object)
                {
                    System.out.println((++count) + "------" + object.getKey());
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
