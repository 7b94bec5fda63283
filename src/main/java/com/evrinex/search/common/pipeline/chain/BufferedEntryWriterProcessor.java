/*
 * Buffers the entries of a transaction into one temporary file and uploads that file when the
 * transaction commits. process writes each MapMessage's entry and forwards every message down the
 * chain. commit uploads the file and clears the state. rollback only clears it. The writer, temp
 * file and shard location are shared across calls, so every method that touches them is
 * synchronized.
 */
package com.evrinex.search.common.pipeline.chain;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.search.common.io.entry.BufferedEntryWriter;
import com.evrinex.search.common.util.EntryEncoder;
import com.evrinex.seek.common.entry.Entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Thread safe BufferedEntryWriterProcessor - buffers entries into a temporary
 * file and uploads it on commit.
 */
public class BufferedEntryWriterProcessor extends ProcessorChainTransactional {

  private static final Logger LOGGER = Logger.getLogger(BufferedEntryWriterProcessor.class);

  /**
   * The writer, temp file and shard location are created together by the first entry after a reset
   * and cleared together by reset.
   */
  private BufferedEntryWriter writer = null;
  private String path = null;
  private File tmpFile = null;
  private String shardLocation = null;
  private static final String tempFilePrefix = "PA_tmp_";

  public BufferedEntryWriterProcessor(Processor nextProcessor, String path) {
    super(nextProcessor);
    this.path = path;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.evrinex.framework.pipeline.chain.ProcessorChainTransactional#commit()
   */
  @Override
  public synchronized void commit() throws ProcessorException {
    // The parent's commit runs first; the buffered file is uploaded only after it returns.
    super.commit();
    InputStream input = null;
    try {
      // With no writer, no entry arrived since the last reset, so there is nothing to upload.
      if (writer != null) {
        writer.close();
        IFileUploader uploader = FileFactory.getUploaderInstance();
        input = new FileInputStream(tmpFile);
        // The target is path, a slash, then the shard location, e.g. path "out" gives "out/"
        // followed by the shard location.
        uploader.upload(path + "/" + shardLocation, input);
      }
      // Reset runs only after a successful upload; if close or upload throws, the buffered state
      // stays until a later rollback resets it.
      reset();
    } catch (IOException e) {
      throw new ProcessorException(e);
    } catch (PersistenceException e) {
      throw new ProcessorException(e);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.evrinex.framework.pipeline.chain.ProcessorChainTransactional#rollback
   * ()
   */
  @Override
  public synchronized void rollback() throws ProcessorException {
    super.rollback();
    reset();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.evrinex.framework.pipeline.Processor#process(com.evrinex.framework
   * .pipeline.message.Message)
   */
  public synchronized Message process(Message message) throws ProcessorException {
    if (message instanceof MapMessage) {
      try {
        Entry entry = (Entry) ((MapMessage) message).getValue("ENTRY_OBJECT");
        if (writer == null) {
          // The shard location is taken from the first entry only: its encoded feed id, then the
          // file name from INPUT_LOCATION. Later entries in the same transaction go to this same
          // target.
          shardLocation = EntryEncoder.encodeFeed(entry.getFeedId(), true)
              + IOUtils.extractFilename((String) ((MapMessage) message).getValue("INPUT_LOCATION"));
          tmpFile = File.createTempFile(tempFilePrefix + UUID.randomUUID(), null);
          writer = new BufferedEntryWriter(tmpFile);
        }
        writer.write(entry);
      } catch (IOException e) {
        throw new ProcessorException(e);
      } catch (EncodingException e) {
        throw new ProcessorException(e);
      }
    }
    // Messages that are not MapMessages skip buffering but are still forwarded.
    if (getNextProcessor() != null) {
      return getNextProcessor().process(message);
    }
    return message;
  }

  /**
   * Closes the writer, ignoring errors, and deletes the temp file. It then clears all three
   * fields, so the next entry starts a new buffer and a new shard location.
   */
  private void reset() {
    if (writer != null) {
      try {
        writer.close();
      } catch (IOException ignore) {
      }
      writer = null;
    }
    if (tmpFile != null) {
      tmpFile.delete();
      tmpFile = null;
    }
    shardLocation = null;
  }

}
