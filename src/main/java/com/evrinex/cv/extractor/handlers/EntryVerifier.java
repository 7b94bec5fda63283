/*
 * Handles the VerifyEntry network command. For each entry of a part atom file, it checks whether
 * generate-entry.xml exists in that entry's output folder on S3. Each folder lacking that file is
 * written back as one line ending in CRLF, so an empty reply means no folder was found missing. A
 * failure to read the part atom itself becomes a single Error line from execute.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.DownloaderJetS3;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * 
 * NetServer handler for verify command
 * 
 *
 */
public class EntryVerifier implements INetServerCommandHandler
{
    private static final Logger LOGGER = Logger.getLogger(BulkEntryConversion.class);
    public static final String CommandName = "VerifyEntry";
    /**
     * The part atom path is taken from params[0]. A missing parameter lands in the catch, which
     * logs it and writes the error to the client.
     */
    public void execute(String[] params, DataOutputStream ds) throws IOException
    {
        try
        {
            
            String file = params[0];
            processParAtom(file, ds);

        }
        catch(Exception e)
        {
            LOGGER.error("Error during bulkschudler", e);
            ds.writeBytes("Error: " + e.getMessage());
            ds.writeBytes("\r\n");
            ds.flush();
        }
    }
    
    public String usage()
    {
        return "VerifyEntry partatom.xml - will retun the list of failed entries";
    }


    private void processParAtom(String file, DataOutputStream ds) throws ProcessorException
    {
        XMLEntryReader entryReader = null;
        try
        {
            // The reader is opened from the path string, unlike the bulk handler, which streams
            // the file from a bucket.
            entryReader = new XMLEntryReader(file);
            Entry entry = null;
            while((entry = entryReader.readEntry()) != null)
            {
                String path = OutputFolderBuilder.buildEntryOutputFolder(entry);
                
                try
                {
                    // A null download and any exception from the lookup are treated alike: both
                    // report the folder as missing.
                    if(DownloaderJetS3.getInstance().download(path+"/generate-entry.xml") == null)
                    {
                        ds.writeBytes(path);
                        ds.writeBytes("\r\n");
                    }
                }
                catch(Exception e)
                {
                    ds.writeBytes(path);
                    ds.writeBytes("\r\n");
                }
            }
        }
        catch(Exception e)
        {
            String msg ="Exception happend in read partatom file: "+file;
            LOGGER.error(msg, e);

            // Wrapping the failure lets execute write its message as an Error line, after any
            // lines already written for earlier entries.
            throw new ProcessorException(msg, e);
        }
        finally
        {
            if(entryReader != null)
            {
                try
                {
                    entryReader.close();
                }
                catch(IOException e)
                {
                    LOGGER.error(e);
                }
            }
        }
        
    }
    
    /**
     * Timing check that counts the entries in a fixed part atom file and prints the count with the
     * elapsed time.
     */
    public static void main(String argv[])
    {
        XMLEntryReader entryReader = null;
        String file = "c:/data/partatom/initial/agg_ads_042508.xml";
        try
        {
            entryReader = new XMLEntryReader(file);
            Entry entry = null;
            int count = 0;
            StopWatch watch = new StopWatch();
            watch.start();
            while((entry = entryReader.readEntry()) != null)
            {
                count++;
            }
            System.out.println(count+" -- "+watch.getTimeElapsed());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    

}
