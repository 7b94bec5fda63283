/*
 * Pipeline step for a RawEntryMessage that carries an entry. It converts the cached DWG to DWF,
 * renders a thumbnail, uploads it under the hosted data directory and sets it on the entry's first
 * link. It then replaces the message with a KeyValueMessage keyed by the file name, with the entry
 * as XML for its value. Each conversion or upload failure is logged, and the entry is still
 * forwarded without a thumbnail. Other messages go to the next processor unchanged, and with no
 * next processor the input is returned untouched.
 */
package com.evrinex.search.cadcontentextractor.pipeline;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.script.DWF2Thumb;
import com.evrinex.script.DWG2DWF;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.search.common.pipeline.message.RawEntryMessage;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.seek.common.entry.Link;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Variant of DWFExtractor that works on RawEntryMessage instead of FileMessage.
 * The cached DWG is converted to DWF, a thumbnail is generated from it and
 * uploaded to be hosted.
 *
 */
public class DWG2ThumbExtractor extends ProcessorChain{

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(DWG2ThumbExtractor.class);

    @SuppressWarnings("unchecked")
    public DWG2ThumbExtractor(Processor nextProcessor) {
        super(nextProcessor);		
    }

    @Override
    public Message process(Message message) throws ProcessorException {
    		// Checked first so that no conversion work is done when nothing would consume the
    		// result.
    		if (getNextProcessor() == null) {
    			return message;
    		}
    		// Messages without an entry are forwarded as they are, since there is nothing to
    		// serialize.
    		if (message instanceof RawEntryMessage && (((RawEntryMessage)message).getEntry() != null)){
    			RawEntryMessage rawEntryMessage = (RawEntryMessage) message; 
    			/**************************************************
        		 * Execute the script that creates the thumbnail
        		 **************************************************/
        		DWG2DWF dwg2DWF = new DWG2DWF(rawEntryMessage.getCachedLink());
        		try {
					// A null path from either transform step is treated as a failure and logged in
					// the matching else branch below.
					String dwfFile = dwg2DWF.transform();
					if (dwfFile != null) {
						DWF2Thumb dwf2Thumb = new DWF2Thumb(dwfFile);
				        String thumbnail = dwf2Thumb.transform();
				        if (thumbnail != null) {
							String thumbnailFile = null;
							String path = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir")
							+ PropertiesManager.getProperties().getProperty("hosted.data.dir");
							// The relative path stored on the link is the thumbnails dir, then a
							// folder from the raw file name, then the thumbnail's own name. The
							// data and hosted dirs are added only for the upload target.
							String newFile = PropertiesManager.getProperties().getProperty("thumbnails.content.dir") + "/"
							+ IOUtils.extractFolder(rawEntryMessage.getFilename()) + "/"
							+ IOUtils.extractFilename(thumbnail);
							InputStream inputStream = null;
				        	OutputStream outputStream = null;
				        	boolean uploaded = false;
				        	try {
				        		inputStream = new FileInputStream(thumbnail);
						    	IFileUploader uploader = FileFactory.getUploaderInstance();
						    	// The uploaded flag is set only if upload returns without
						    	// throwing.
						    	uploader.upload(path + newFile, inputStream,true);
						    	uploaded = true;
						      } catch (IOException e) {
						         LOGGER.error("Exception thrown while transfering the thumbnail file: '" + thumbnail + "'.");
						      } catch (PersistenceException e) {
						    	 LOGGER.error("Exception thrown while transfering the thumbnail file: '" + thumbnail + "'.");
						      } finally {
						         if (inputStream != null) {
						            try {
						            	inputStream.close();
						            } catch (IOException e) {}
						         }
						         if (outputStream != null) {
						            try {
						            	outputStream.close();
						            } catch (IOException e) {}
						         }
						      }
						      // Computed whatever the upload outcome, but applied to the link only
						      // when uploaded is true.
						      thumbnailFile = URLUtil.addHostedToURI(newFile);
							if (!uploaded) {
								LOGGER.warn("Thumbnail was not uploaded for: '" + rawEntryMessage.getCachedLink() + "'.");
							} else if (((RawEntryMessage)message).getEntry().getLinks() != null && !((RawEntryMessage)message).getEntry().getLinks().isEmpty()) {
								// Only the first link in the collection's iteration order gets the
								// thumbnail; the other links are not touched.
								Link link = ((RawEntryMessage)message).getEntry().getLinks().iterator().next();
								link.setThumbnailFile(thumbnailFile);
								LOGGER.info("SUCCESS!!! DWF was generated for: '" + rawEntryMessage.getCachedLink() + "'.");
							} else {
								LOGGER.warn("No links available in entry: '" + rawEntryMessage.getEntry().getId() + "'.");
							}
						 } else {
							LOGGER.warn("Thumnail could not be generated from DWF file: '" + dwfFile + "'.");
						 }
					} else {
						LOGGER.warn("DWF File could not be generated for: '" + rawEntryMessage.getCachedLink() + "'.");
					}
				} catch (IOException e) {
					// A failed or interrupted script run is logged, and processing goes on to
					// serialization.
					LOGGER.warn("Thumbnail could not be generated using eplot", e);
				} catch (InterruptedException e) {
					LOGGER.warn("Thumbnail could not be generated using eplot", e);
				}
        		LOGGER.debug("RawEntryMessage detected.");
        		LOGGER.debug("Filename: '" + rawEntryMessage.getFilename() + "'.");
        		LOGGER.debug("Cached filename is: '" + rawEntryMessage.getCachedLink() + "'.");
        		
        		KeyValueMessage keyValueMessage = new KeyValueMessage();
        		keyValueMessage.setMessageId(message.getMessageId());
        		keyValueMessage.setReplyerName(message.getReplyerName());
        		// The key is the raw file name, whereas the DWF step uses the encoded cached name
        		// plus an extension.
        		keyValueMessage.setKey(rawEntryMessage.getFilename());
        		try {
					keyValueMessage.setValue(XMLEntryUtil.entryToXML(rawEntryMessage.getEntry()));
					message = keyValueMessage;
				} catch (IOException e) {
					// Unlike the thumbnail errors, a serialization failure aborts the chain as a
					// ProcessorException.
					throw new ProcessorException(e);
				}
    		}
    	
    	// Every path past the null check reaches here, so the next processor gets either the
    	// rebuilt KeyValueMessage or the original message.
    	return getNextProcessor().process(message);
    }   	
}
