/*
 * Handles the bulkscheduler network command. It reads a part atom XML file from an S3 bucket,
 * walks its entries one by one and queues one conversion message per link. execute resolves the
 * file path and bucket, processParAtom streams the entries, and processEntry turns each link into
 * a ConversionItem sent as a MsgEntryConversion message. Failures are logged rather than reported,
 * so the client gets the same success reply whatever happens after the parameter check.
 */
package com.evrinex.cv.extractor.handlers;

import com.evrinex.cv.extractor.dispatchers.ConversionItem;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 * This class is the NetServer handler for bulkscheduler command, submit an aggregated part to convert all the links
 * 
 *
 */
public class BulkEntryConversion implements INetServerCommandHandler
{
    private static final Logger LOGGER = Logger.getLogger(BulkEntryConversion.class);
    public static final String CommandName = "bulkscheduler";
    public void execute(String[] params, DataOutputStream ds) throws IOException
    {
        try
        {

            String file = "*.*";

            // With no parameters the method returns before writing anything, so the client gets no
            // reply at all.
            if(params == null || params.length < 1)
            {
                LOGGER.error("Parameters error");
                usage();
                return;
            }

            file = params[0];

            // A bare name with no slash of either kind is resolved against the
            // initial.partatom.dir property, so "agg.xml" becomes "<dir>/agg.xml"; a name holding
            // a slash is used as given.
            if(!file.contains("/") && !file.contains("\\"))
            {
                file = PropertiesManager.getProperties().getProperty("initial.partatom.dir")+"/"+file;
            }
            String bucket = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");
            if(params.length > 1)
            {
                bucket = params[1];
            }
            else
            {
            	// logged, not written: the reply is only the length-prefixed success message
            	LOGGER.info("Use the default bucket as - " + bucket);
            }

            processParAtom(file, bucket);

        }
        catch(Exception e)
        {
            LOGGER.error("Error during bulkschudler", e);
        }
        // The reply is a four-byte big-endian length followed by the message bytes.
        ds.writeInt(NetServer.STANDARD_SUCCEESS_MESSAGE.length());
        ds.writeBytes(NetServer.STANDARD_SUCCEESS_MESSAGE);
    }

    public String usage()
    {
        return "bulkscheduler partatom.xml true|false (the default is false, means not generate thumbnail and detail";
    }


    private void processParAtom(String file, String bucket) throws ProcessorException, PersistenceException
    {
    	XMLEntryReader entryReader = null;
		// The file is fetched through the JETS3 downloader for the chosen bucket and decoded as
		// UTF-8.
		IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, bucket);
        try
        {
        	Reader reader = new InputStreamReader(downloader.downloadAsStream(file), "utf-8");
            entryReader = new XMLEntryReader(reader);
            Entry entry = null;
            // Entries are dispatched as they are read, so a failure midway leaves the earlier
            // entries' links already queued.
            while((entry = entryReader.readEntry()) != null)
            {
                processEntry(entry, bucket);
            }
        }
        catch(Exception e)
        {
            String msg ="Exception happend in read partatom file: "+file;
            LOGGER.error(msg, e);

            throw new ProcessorException(msg, e);
        }
        finally
        {
            // The reader is closed even after a failure; a close error is only logged, so it
            // cannot replace the earlier exception.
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
     * An entry whose link collection is null queues nothing. Each link is handled on its own: an
     * IO or JMS failure is logged and the loop moves on to the next link. linkXML shows as null in
     * the log when serialization itself failed.
     */
    public void processEntry(Entry entry, String bucket)
    {
    	String feedID = entry.getFeedId();

    	if(entry.getLinks() != null)
    	{
    		Iterator<Link> iterator = entry.getLinks().iterator();
    		while(iterator.hasNext())
    		{
    			Link link = iterator.next();
    			String outputFolder = OutputFolderBuilder.buildLinkOutputFolder(entry, link);

    			String linkXML = null;

    			try 
    			{
    				linkXML = XMLEntryUtil.linkToXML(link);
    				ConversionItem item = new ConversionItem(linkXML, outputFolder, feedID, bucket);
    				Message message = new Message("MsgEntryConversion", XStream.toXML(item));
    				message.send();
    			} 
    			catch (IOException e) 
    			{
    				LOGGER.error("IOException during processing link:" + linkXML, e);
    			}
    			catch (JMSException e) 
    			{
    				LOGGER.error("JMSException during processing link:" + linkXML, e);
    			}
    		}
    	}	
	}
}
