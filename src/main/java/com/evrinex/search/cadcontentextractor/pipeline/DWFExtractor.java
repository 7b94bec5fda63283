/*
 * Pipeline step that turns a cached FileMessage into an Entry with a single Link, tries to attach
 * a hosted DWF thumbnail, and forwards the entry as XML in a KeyValueMessage. The link is built
 * from the file's metadata when that parses, then its href and rel are set from the message. Size
 * and thumbnail are best-effort, so their failures are only logged. The message id and replyer
 * name are copied onto the new message. An IOException from caching or serializing stops
 * forwarding, and the input message is then returned.
 */
package com.evrinex.search.cadcontentextractor.pipeline;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.script.DWF2Thumb;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.search.common.util.CachingUtil;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class DWFExtractor extends ProcessorChain {

  /** Log4j category definition */
  private static final Logger LOGGER = Logger.getLogger(DWFExtractor.class);

  private static final String DWF_THUMBNAIL_EXTENSION = PropertiesManager.getProperties().getProperty("com.evrinex.dwfprinter.thumbnail.extension");

  @SuppressWarnings("unchecked")
  public DWFExtractor(Processor nextProcessor) {
      super(nextProcessor);
  }


  @Override
  public Message process(Message message) throws ProcessorException {

    // The cast assumes this step is only fed FileMessages; any other type throws
    // ClassCastException.
    FileMessage fileMessage = (FileMessage) message;
    
    Entry entry = new Entry();
    entry.setId(fileMessage.getId());
    
    Link link = null;
    try {
	link = XMLEntryUtil.xmlToLink(fileMessage.getFileMetaData());
    } catch (Exception e) {
	LOGGER.info("Could not be converted to link: '" + fileMessage.getFileMetaData() + "'.");
	link = new Link();
    }
    link.setHref(fileMessage.getFileLocation());
    link.setRel(fileMessage.getFileType());
    // A title from the metadata wins; only an empty one is replaced by the file name taken from
    // the URL.
    if (StringUtil.isEmpty(link.getTitle())) {
	link.setTitle(HttpUtils.getFilenameFromURL(fileMessage.getFilename()));
    }
    entry.addLink(link);

    try {
      // Caches the file under cached.data.dir. The returned encoded name sets both the thumbnail
      // folder and the output key (encoded name plus content.file.extension).
      String encodedFileName = CachingUtil.cacheFile(
	  PropertiesManager.getProperties().getProperty("cached.data.dir"), fileMessage);
      try {
	  link.setSize(IOUtils.getFileSize(Aggregators.tranformURL(fileMessage.getFileLocation(), fileMessage.getParentId())));
      } catch (IOException e) {
	  LOGGER.error(e);
	  // A size of 0 stands for an unknown size, so the entry is not aborted.
	  link.setSize(0L);
      }
      
      // generate the thumbnail.
      String file = null;
      try {
           DWF2Thumb dwf2Thumb = new DWF2Thumb(fileMessage.getFileLocation());
           // A null result or a caught exception leaves file null, which skips the upload block.
           file = dwf2Thumb.transform();
      } catch (IOException e) {
    	  LOGGER.warn(e);
      } catch (InterruptedException e) {
    	  LOGGER.warn(e);
      }
                
      // transfer the file to the right directory.
      if (file != null) {
          // The upload target is the data dir plus the hosted dir plus newFile, and only newFile
          // goes on the link. If the three parts of newFile are t, f and x.png, it is t/f/x.png.
          String path = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir")
              + PropertiesManager.getProperties().getProperty("hosted.data.dir");
          String newFile = PropertiesManager.getProperties().getProperty("thumbnails.content.dir") + "/"
              + IOUtils.extractFolder(encodedFileName) + "/"
              + IOUtils.extractFilename(file);
          InputStream inputStream = null;
          OutputStream outputStream = null;
          try {
        	  inputStream = new FileInputStream(file);
            IFileUploader uploader = FileFactory.getUploaderInstance();
            uploader.upload(path + newFile, inputStream);
            // The link gets a thumbnail only after a successful upload. Upload errors are logged
            // and the entry is still forwarded.
            link.setThumbnailFile(URLUtil.addHostedToURI(newFile));
             
          } catch (IOException e) {
              LOGGER.error("IOException thrown while transfering the thumbnail file: '" + file + "'.");
          } catch (PersistenceException e) {
              LOGGER.error("PersistenceException thrown while transfering the thumbnail file: '" + file + "'.");
          } finally {
              if (inputStream != null) {
                  try {
                      inputStream.close();
                  } catch (IOException e) {
                  }
              }
              if (outputStream != null) {
                  try {
                      outputStream.close();
                  } catch (IOException e) {
                  }
              }
          }
      }

      
	  KeyValueMessage keyValueMessage = new KeyValueMessage(encodedFileName + 
		  PropertiesManager.getProperties().getProperty("content.file.extension"),
			  XMLEntryUtil.entryToXML(entry));
	  keyValueMessage.setMessageId(message.getMessageId());
	  keyValueMessage.setReplyerName(message.getReplyerName());
	  // With no next processor, the built message is dropped, the failure line below is logged and
	  // the input is returned.
	  if (getNextProcessor() != null) {
		  LOGGER.info("DWF Thumbnail extracted for file: '" + fileMessage.getFileLocation() + "'.");
		  return getNextProcessor().process(keyValueMessage);
	  }
    } catch (IOException e) { 
      LOGGER.error("File: '" + fileMessage.getFileLocation() + "'.", e);
    }
    LOGGER.info("DWF Thumbnail could NOT be extracted for file: '" + fileMessage.getFileLocation() + "'.");
    return message;
  }
}
