/*
 * Copies an image referenced by a FileMessage into hosted storage and, unless it is a feed logo
 * without an id, emits a KeyValueMessage that pairs the encoded key with Entry XML holding a
 * hosted link to the image. process derives a key and a file name, branches on the file type, and
 * calls transfer, which downloads the source into memory and uploads it. The KeyValueMessage goes
 * to the next processor when one is set and is returned otherwise. Any failure is logged with the
 * current URI and wrapped as ProcessorException.
 */
package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PictureContentProcessor extends ProcessorChain {

    private static final Logger LOGGER = Logger.getLogger(PictureContentProcessor.class);

    public PictureContentProcessor(Processor nextProcessor) {
        super(nextProcessor);
    }

    public Message process(Message message) throws ProcessorException {
        FileMessage inMessage = (FileMessage) message;
        String uri = null;
        String key = null;
        try {
        	
        	try{
        		LOGGER.info("in the PictureContentProcessor chain: " + inMessage.getFileLocation());
        		// The key is encoded from the parent id, id and location, and uri appends "." plus
        		// the extension that getFileExtension returns for the location, with "" as its
        		// default.
        		key = EntryEncoder.encode(inMessage.getParentId(), inMessage.getId(), inMessage.getFileLocation());
        		uri = key + "." + IOUtils.getFileExtension(inMessage.getFileLocation(), "");
        		
        	}catch(EncodingException ee){
        		LOGGER.error("Encoding error. FileLocation is: '" + inMessage.getFileLocation() + "'.", ee);
        		// On an encoding failure, both key and uri fall back to the filesystem form of the
        		// location's URI, so the later content key is derived from that path as well.
        		uri = StringUtil.uriToFS(IOUtils.getURI(inMessage.getFileLocation()));
        		key = uri;
        	}
        	
            // A feed logo with no id is only uploaded, and only when uri is non-empty. No Entry or
            // KeyValueMessage is built, and the incoming message is returned unchanged.
            if(inMessage.getId() == null
            		&& "feedlogo".equals(inMessage.getFileType())){
            	if(!StringUtil.isEmpty(uri)){
            		// The upload target is the data dir followed by the resolved form of
            		// "{hosted}" + logos dir + "/" + uri.
            		uri = PropertiesManager.getProperties().
					getProperty("com.evrinex.data.dir")
					+ URLUtil.resolveHostedInURL("{hosted}"
					+ PropertiesManager.getProperties().
					getProperty("logos.content.dir")
					+ "/" + uri);
            		transfer(inMessage.getFileLocation(), uri, 
            				inMessage.getParentId());
            	}
            	return message;
            }
            
            Entry entry = new Entry();
            entry.setId(inMessage.getId());
            Link link = new Link();
            try{
                // If the metadata cannot be parsed, the code falls back to an empty Link, so
                // processing continues and only the metadata is lost.
                link = XMLEntryUtil.xmlToLink(inMessage.getFileMetaData());
            }catch(Exception e){
                LOGGER.info("Could not be converted to link: '" + inMessage.getFileMetaData() + "'.");
                link = new Link();                
            }
            
            // Only "logo" goes to the logos dir as MANUFLOGOHOSTED. Every other type, including
            // "feedlogo" with an id, goes to the thumbnails dir as THUMBHOSTED.
            if ("logo".equals(inMessage.getFileType())) {
                link.setHref("{hosted}" + PropertiesManager.getProperties().getProperty("logos.content.dir") + "/" + uri);
                link.setRelationship(Link.Relationship.MANUFLOGOHOSTED);
            } else {
                link.setHref("{hosted}" + PropertiesManager.getProperties().getProperty("thumbnails.content.dir") + "/" + uri);
                link.setRelationship(Link.Relationship.THUMBHOSTED);
            }
            
            // The storage path is derived from the same href placed in the link, so the entry's
            // link and the uploaded file resolve to the same hosted location.
            uri = PropertiesManager.getProperties().
            getProperty("com.evrinex.data.dir")
            + URLUtil.resolveHostedInURL(link.getHref());
            LOGGER.debug("The filename is: " + uri + " and the filetype is: " + inMessage.getFileType());
            entry.addLink(link);

            // The upload happens before the entry is serialized, so a failed transfer leaves no
            // message for the next processor.
            transfer(inMessage.getFileLocation(), uri, inMessage.getParentId());

            // The outgoing key is the encoded key with the content.file.extension property
            // appended.
            KeyValueMessage keyValueMessage = new KeyValueMessage(key +
                    PropertiesManager.getProperties().getProperty("content.file.extension"),
                    XMLEntryUtil.entryToXML(entry));
            // The message id and replyer name are copied so that downstream replies can be matched
            // to the original request.
            keyValueMessage.setMessageId(message.getMessageId());
            keyValueMessage.setReplyerName(message.getReplyerName());

            if (getNextProcessor() == null) {
                return keyValueMessage;
            }
            return getNextProcessor().process(keyValueMessage);
        } catch (Exception e) {
        	LOGGER.error("URI is: '" + uri + "' fileLocation: '" + inMessage.getFileLocation() + "'.", e);
            throw new ProcessorException(e);
        }
    }
    
    /**
     * Buffers the whole source in memory and then uploads it in a single call. IOException is
     * rethrown as is, PersistenceException becomes an IOException that keeps only its message, and
     * a RuntimeException first attempts to delete the file at uri and is then rethrown. A failed
     * deletion is only logged.
     */
    private void transfer(String href, String uri, String feedId) throws IOException{
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // The source address is rewritten together with the feed id by Aggregators.tranformURL
            // before it is read.
            IOUtils.transfer(Aggregators.tranformURL(href, feedId), outputStream);
            IFileUploader uploader = FileFactory.getUploaderInstance();
            uploader.upload(uri,  outputStream.toByteArray());
        } catch (IOException e) {
            throw e;
        } catch(PersistenceException e1){
        	throw new IOException(e1.getMessage());
        } catch (RuntimeException se) {
            try {
                //del dirty file.
                FileUtil.deleteFile(uri);
            } catch (Exception e) {
                LOGGER.error("file deletion failed: '" + uri + "'.", e);                
            }
            throw se;
        } finally {
            try {
                outputStream.close();
            } catch (Exception ex) {
            }
        }
    }
}
