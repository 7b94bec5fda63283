/*
 * Handles a command that splits local XML entry files into fixed-size index ranges and sends one
 * queue message per range to the parallel scheduler topic. execute lists the given directory and
 * calls scheduleMessages for each file, which counts the file's entries and fires its ranges.
 * execute then sums the entries and messages for the reply line. Each range message also carries
 * the configured bucket.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.cv.extractor.dispatchers.ParallelSchedulerDispatcher;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.common.io.entry.XMLEntryReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ParallelScheduler implements INetServerCommandHandler
{
    private static final Logger LOGGER = Logger.getLogger(ParallelScheduler.class);
    public static final String CommandName = "ParalleScheduler";

    /**
     * Used when no second parameter is given; when one is, params[1] is parsed with
     * Integer.parseInt.
     */
    int defaultBlockSize = 100;

    public void execute(String[] params, DataOutputStream ds) throws IOException
    {
        String path = params[0];
        int blockSize = defaultBlockSize;

        if (params.length > 1)
        {
            blockSize = Integer.parseInt(params[1]);
        }
        File[] files = new File(path).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null)
        {
            ds.writeBytes("##### " + path + " is not a readable directory");
            return;
        }

        int totalMsgs = 0, totalEntries = 0;
        int[] total = null;
        // Every entry that listFiles returns is passed on; a file that fails to read is logged
        // inside scheduleMessages and adds nothing to the message total.
        for (int i = 0; i < files.length; i++)
        {
            total = scheduleMessages(files[i].getAbsolutePath(), blockSize);
            totalEntries += total[0];
            totalMsgs += total[1];
        }
        String msg = "##### Scheduled " + files.length + "[ " + totalMsgs + " messages & " + totalEntries + " entries ]" + " paratom files for extraction";

        ds.writeBytes(msg);
    }

    /*
     * Returns the entry count of the file and the number of messages fired.
     */
    int[] scheduleMessages(String fileName, int blockSize)
    {
        int[] total = new int[2];
        XMLEntryReader entryReader = null;
        int totalMsgs = 0;

        try
        {
            entryReader = new XMLEntryReader(fileName);
            int count = 0;

            // The whole file is read once only to count entries; the ranges are computed from this
            // count.
            while (entryReader.readEntry() != null)
            {
                count++;
            }

            total[0] = count;
            // A file with fewer entries than the block size, including an empty one, gets a single
            // message from 0 to blockSize, which covers every entry.
            if (blockSize > count)
            {
                if (scheduleMessage(fileName, 0, blockSize))
                    totalMsgs++;
            }
            else
            {
                int countRemaning = count;
                int start = 0;
                int end = blockSize - 1;

                // Ranges are inclusive and advance by blockSize until the count is used up; for
                // 250 entries and size 100 this sends 0-99, 100-199 and 200-299, so the last range
                // runs past the final index 249.
                while (countRemaning > 0)
                {
                    countRemaning -= blockSize;
                    if (scheduleMessage(fileName, start, end))
                        totalMsgs++;
                    start += blockSize;
                    end = start + blockSize - 1;
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to schedule :" + fileName, e);
        }
        // totalMsgs counts only sends that returned true; an entry count set before an exception
        // stays in total[0].
        total[1] = totalMsgs;
        return total;
    }

    /**
     * Returns false instead of throwing, so one failed send does not stop the remaining ranges.
     */
    boolean scheduleMessage(String fileName, int start, int end)
    {
        try
        {
            LOGGER.info("Scheduling " + fileName + " : " + start + " - " + end);
            ParallelSchedulerDispatcher.MsgParallelScheduler msg = new ParallelSchedulerDispatcher.MsgParallelScheduler(fileName, start, end, false, PropertiesManager.getProperties().getProperty("com.evrinex.bucket"));
            Message message = new Message(ParallelSchedulerDispatcher.Topic, msg.toXML());

            message.send();
            return true;
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to schedule :" + fileName + " : " + start + "-" + end, e);
            return false;
        }
    }

    public String usage()
    {
        return CommandName + " <path> [<bolck size>] - call this command to schedule feeds from specified dir";
    }

    public static void main(String[] argv)
    {
        try
        {
            String[] params = new String[]
            { "c:/data/partatom/initial" };

            new ParallelScheduler().execute(params, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
