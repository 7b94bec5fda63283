/*
 * For an entry with a link to a .dwg file, builds an IDrop dataset for that file and writes it as
 * an XML file into the directory set by idrop.xml.dir. The file name is an encoding of the feed
 * id, entry id and file location. A link of relationship IDROP pointing at that file is then added
 * to the entry. Failures while building or writing the file are logged and the original message is
 * still forwarded.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.Constants;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.search.common.pipeline.message.EntryMessage;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.search.processor.idrop.IDrop;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;

import org.apache.log4j.Logger;

public class IDropProcessor extends ProcessorChain {
    private static final Logger LOGGER = Logger.getLogger(IDropProcessor.class);

    public IDropProcessor(Processor nextProcessor) {
        super(nextProcessor);
    }

    @Override
    public Message process(Message message) throws ProcessorException {
        // Assumes an EntryMessage; another type fails this cast outside the try block and so is
        // not caught here.
        EntryMessage em = (EntryMessage)message;
        Entry entry = em.getEntry();
        try {
        	
            // Only the first .dwg link is used, even when the entry has several.
            Link dwgLink = filterDwgLink(entry);
            if (dwgLink != null && dwgLink.getHref() != null) {
                String dwgFileUri = dwgLink.getHref();
                IDrop idrop = new IDrop();
                idrop.addDwgDataset(null, dwgLink.getHref());
                String xmlDir = PropertiesManager.getProperties().getProperty("idrop.xml.dir");
                // Without idrop.xml.dir configured, no i-drop file is written and the message still
                // goes on to the next processor.
                if(xmlDir == null){
                	LOGGER.error("no foler for idrop xml,mkdir idrop folder!");
                } else try{
                	String s = null;
                	try {
                		// If encoding fails, the location is turned into a file-system path and
                		// encoded again; a second failure propagates to the outer catch.
                		s = EntryEncoder.encode(entry.getFeedId(),entry.getId(), dwgFileUri);
                	} catch (EncodingException ee) {
                		LOGGER.error("Encoding error. FileLocation is: '" + dwgFileUri + "'.", ee);
                		dwgFileUri = StringUtil.uriToFS(IOUtils.getURI(dwgFileUri));
                		s = EntryEncoder.encode(entry.getFeedId(),entry.getId(), dwgFileUri);
                	}
                	// E.g. directory 'out' and encoded name 'n' give 'out/n.xml'; this path is
                	// both the written file and the href of the new link.
                	String uri = xmlDir+"/"+ s +".xml";
	                 
	                 OutputStream out = IOUtils.getOutputStreamFromURI(uri);
	                 // The stream is closed even when marshalling throws.
	                 try {
	                 OutputStreamWriter writer = new OutputStreamWriter(out, Constants.DEFAULT_ENCODING);
	                 XMLWriter xw = new XMLWriter(writer);
	                 
	                 xw.startDocument("UTF-8", false);
	                 xw.setPrefix("", "x-schema:../idrop-schema.xml");
	                 idrop.marshall(xw);
	                 xw.endDocument();
	                 xw.flush();
	                 } finally {
	                     out.close();
	                 }
	                 // The link is added only after the file was written; an IOException skips it
	                 // and leaves the entry's links as they were.
	                 Link il = new Link();
	                 il.setHref(uri);
	                 il.setRelationship(Link.Relationship.IDROP);
	                 entry.addLink(il);
                }catch(IOException ioe){
                	 //once it has IO error, we should just record error and do not proccess anything else
                	LOGGER.warn("can't save i-drop xml file,a io exception is raising, message is '"+ioe.getMessage()+"'.");
                }
            }
        } catch (Exception e) {
            // a failed IDrop step must not stop the entry from going down the chain
            LOGGER.error("IDropProcessor unable to process entry: " + entry.toString(), e);
        }

         if (getNextProcessor() != null) {
             return getNextProcessor().process(message);
         } else {
            return message;
         }
    }

    /**
     * Returns the first link, in collection order, whose href ends with .dwg in any case, or null
     * when the entry has no links or none match.
     */
    private static Link filterDwgLink(Entry e) {
        Collection<Link> links = e.getLinks();
        if (links != null) {
            for (Link l : links) {
                if (l.getHref() != null && l.getHref().toLowerCase().endsWith(".dwg")) {
                    return l;
                }
            }
        }
        return null;
    }
}
