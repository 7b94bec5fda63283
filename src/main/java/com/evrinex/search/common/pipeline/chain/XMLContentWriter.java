package com.evrinex.search.common.pipeline.chain;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Logger;

public class XMLContentWriter extends ProcessorChain {
  private static final Logger LOGGER = Logger.getLogger(XMLContentWriter.class);

  public XMLContentWriter(Processor nextProcessor) {
    super(nextProcessor);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evrinex.framework.pipeline.Processor#process(com.evrinex.framework.pipeline.message.Message)
   */
  public Message process(Message message) throws ProcessorException {
    KeyValueMessage fileMessage = (KeyValueMessage) message;
    Reader r = null;
    Writer w = null;
    ByteArrayOutputStream baos = null;
    boolean forwarded = false;
    try {
      // The name is built even for an empty value, e.g. key "abc" gives "<configured
      // dir>/abc.xml".
      String filename = PropertiesManager.getProperties().getProperty("extracted.contentfiles.dir") + "/" + fileMessage.getKey() + ".xml";
      LOGGER.debug("Writing to: " + filename);
      // An empty value uploads nothing, but the message is still marked Success and forwarded with
      // the file name.
      if (!StringUtil.isEmpty(fileMessage.getValue())) {
        baos = new ByteArrayOutputStream();
        w = new OutputStreamWriter(baos,"UTF-8");
        
        w.write(fileMessage.getValue());
        // Flushing pushes the encoded characters into baos before toByteArray() reads them.
        w.flush();
        IFileUploader uploader = FileFactory.getUploaderInstance();
        uploader.upload(filename, baos.toByteArray(),"UTF-8");
      } 
      else
      {
    	  LOGGER.warn("XML value is null");
      }
      message.setStatus(Message.Status.Success);
      // The file name replaces the message text for the processors that follow.
      message.setMessage(filename);
      if (getNextProcessor() != null) {
    	  forwarded = true;
    	  return getNextProcessor().process(message);
      }
      return message;
    } catch (PersistenceException e) {
      LOGGER.error("message could not be written. Message id is: '" + fileMessage.getKey() + "'  and value is: '" + fileMessage.getValue() + "'.");
      // The next processor sees the message with Failure status before the exception is rethrown.
      // An exception thrown by that processor after a successful upload also lands in these
      // handlers, but it is not called again.
      if (!forwarded && getNextProcessor() != null) {
          message.setStatus(Message.Status.Failure);
          getNextProcessor().process(message);
      }
      throw new ProcessorException(e);
    } catch (Exception ex){
      if (!forwarded && getNextProcessor() != null) {
          message.setStatus(Message.Status.Failure);
          getNextProcessor().process(message);
      }
      LOGGER.error("General exception: message could not be written. Message id is: '" + fileMessage.getKey() + "'  and value is: '" + fileMessage.getValue() + "'.", ex);
      throw new ProcessorException(ex);
    } finally {
      try {
        if (r != null) {
          r.close();
          r = null;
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
      try {
        if (w != null) {
          w.close();
        }
      } catch (IOException ignore) {
        // If the file writer cannot closed then there is nothing that can be
        // done.
      }
    }
  }
}
