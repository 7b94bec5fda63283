/*
 * Serializes the entry of an EntryMessage to an XML document in memory and uploads it as one file
 * per entry. The file name combines a directory read from configuration with an encoding of the
 * entry's feed id and id. The message is returned unchanged, and the chain stops here.
 */
package com.evrinex.search.common.pipeline.chain;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.search.common.pipeline.message.EntryMessage;
import com.evrinex.search.common.util.EntryEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class EntryWriter extends ProcessorChain {
  private static final Logger LOGGER = Logger.getLogger(EntryWriter.class);
  /**
   * dir is a property key; its value in PropertiesManager gives the output directory.
   */
  private final String dir;

  public EntryWriter(Processor nextProcessor, String dir) {
    super(nextProcessor);
    this.dir = dir;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see com.evrinex.framework.pipeline.Processor#process(com.evrinex.framework.pipeline.message.Message)
   */
  public Message process(Message message) throws ProcessorException {
    EntryMessage entryMessage = (EntryMessage) message;
    XMLWriter w = null;
    ByteArrayOutputStream baos = null;
    try {
      // Check if an entry exists.
      if (entryMessage.getEntry() != null) {
        // Serialize the entry to XML and upload it.
        baos = new ByteArrayOutputStream();
        w = new XMLWriter(baos, "UTF-8");
        w.startDocument("UTF-8", false);
        w.setPrefix("A", "urn:schemas-autodesk-com:partatom");
        w.setPrefix("", "http://www.w3.org/2005/Atom");
        entryMessage.getEntry().marshall(w);
        w.endDocument();
        w.flush();
        
        // The alphabetic characters of the id are passed to EntryEncoder.encode as its third
        // argument, together with the feed id and the full id.
        String fileName = StringUtil.getAlphaChars(entryMessage.getEntry().getId());
        // The name has the form directory-property value, a slash, the encoded part, then ".xml".
        fileName = PropertiesManager.getProperties().getProperty(dir) + "/" + EntryEncoder.encode(entryMessage.getEntry().getFeedId(), entryMessage.getEntry().getId(), fileName)
            + ".xml";
        IFileUploader uploader = FileFactory.getUploaderInstance();
        uploader.upload(fileName, baos.toByteArray(), "UTF-8");
      }
    } catch (Exception e) {
      LOGGER.error("message could not be written. Entry id is: '" + entryMessage.getEntry().getId() + "'.", e);
      throw new ProcessorException(e);
    } finally {
      // The XML writer is closed before the byte stream it wraps, and close errors are ignored.
      try {
        if (w != null) {
          w.close();
          w = null;
        }
      } catch (IOException ignore) {
        // If the file writer cannot closed then there is nothing that can be
        // done.
      }
      try {
        if (baos != null) {
          baos.close();
          baos = null;
        }
      } catch (IOException ignore) {
        // If the file writer cannot closed then there is nothing that can be
        // done.
      }
    }
    // The next processor is never called, so this processor ends the chain.
    return message;
  }
}
