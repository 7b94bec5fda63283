/*
 * Handles the filetime network command. It lists objects under a root directory of an S3 bucket
 * that pass a filter built from the pattern. It then replies either with their count or with one
 * line per object giving its last-modified time and key. A callback passed to the downloader first
 * gathers the objects into a list, and nothing is written until the listing has finished.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileActionExtensionFilter;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.model.S3Object;

/**
 * Find file time from S3 server side
 *
 */
public class FileTimeCmdHandler implements INetServerCommandHandler
{
    public static String COMMAND = "filetime";

    public void execute(String[] params, DataOutputStream ds) throws IOException
    {
        // Fewer than three parameters gets the usage text as the whole reply; a null params array
        // throws here.
        if(params.length < 3)
        {
            ds.writeBytes(usage());
            ds.flush();
            return;
        }
        String bucket = params[0];
        String rootdir = params[1];
        String pattern = params[2];
        boolean bCount = false;
        // Only an exact "-c" as the fourth parameter switches to count mode; any other fourth
        // value is ignored.
        if(params.length >3)
        {
            if(params[3].equals("-c"))
            {
                bCount = true;
            }
        }
        
        // Declared final so the anonymous FileAction below can add to it.
        final List<S3Object> fileObjs = new ArrayList<S3Object>();
        try
        {
            IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, bucket);
            downloader.getFileInfo(rootdir, 
                    new FileAction(new FileActionExtensionFilter(pattern)){
                        @Override
                        public void execute(S3Object object)
                        {
                            fileObjs.add(object);
                        }
                        
                    });
            if(bCount)
            {
                // The count is sent as bare decimal text with no line ending, e.g. "42".
                ds.writeBytes(""+fileObjs.size());
            }
            else
            {
                try
                {
                    for(S3Object object: fileObjs)
                    {
                        // Each line is the GMT time, a tab, then the key, ending in CRLF and
                        // flushed at once.
                        ds.writeBytes(object.getLastModifiedDate().toGMTString());
                        ds.writeBytes("\t");
                        ds.writeBytes(object.getKey());
                        ds.writeBytes("\r\n");
                        ds.flush();
                    }
                }
                catch(IOException e)
                {
                    // A write failure stops the listing and prints the stack trace onto the reply
                    // stream.
                    e.printStackTrace(new PrintStream(ds));
                }
            }   
        }
        catch(PersistenceException e)
        {
            ds.writeBytes(e.getMessage());
        }
        ds.flush();

    }

    @Override
    public String usage()
    {
        return "filetime : get the specified regex pattern file name and last modified time in the bucket and rootdir, usage:\r\n " +
        		"find <bucket> <rootdir> : print all the file list with last modifid GMT time, e.g. count autodesk-content /data/product/content/agg/reed\r\n" +
        		"filetime <bucket> <rootdir> -c : print the count of the file in the specified folder.";
    }
}
