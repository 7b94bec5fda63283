/*
 * Reads every entry from an XML file named by a FileMessage and hands each one, wrapped in an
 * EntryMessage, to the next processor. It returns a new MetricsMessage that counts the entries
 * handed on, not the input message. The reader is always closed at the end, and read errors are
 * logged with the ids of the last entries fetched and processed.
 */
package com.evrinex.search.common.pipeline.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.pipeline.message.MetricsMessage;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.pipeline.message.EntryMessage;
import com.evrinex.seek.common.entry.Entry;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class EntryLoader extends ProcessorChain {
  private static final Logger LOGGER = Logger.getLogger(EntryLoader.class);

  public EntryLoader(Processor nextProcessor) {
    super(nextProcessor);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evrinex.framework.pipeline.Processor#process(com.evrinex.framework.pipeline.message.Message)
   */
  public Message process(Message message) throws ProcessorException {
    // Without a next processor the file is never opened, and the input is returned unchanged
    // instead of a MetricsMessage.
    if (this.getNextProcessor() == null) {
      return message;
    }
    FileMessage fileMessage = (FileMessage) message;
    MetricsMessage metricsMessage = new MetricsMessage();
    XMLEntryReader reader = null;
    String before = null;
    String after = null;
    try {
      reader = new XMLEntryReader(fileMessage.getFileLocation());
      Entry entry = null;
      // Iterate over all the entries in the file.
      while ((entry = reader.readEntry()) != null) {
	// before is set when an entry is fetched, and after only once the next processor returns. On a
	// read error, the two logged ids show how far processing got.
	before = entry.getId();
        // A ProcessorException from the next processor is not caught here; it propagates after the
        // finally block closes the reader.
        this.getNextProcessor().process(new EntryMessage(entry));
	after = entry.getId();
        // The counter rises only after the next processor returns, so it counts entries actually
        // handed on.
        metricsMessage.addToMessageCounter();
        LOGGER.info("Fetching entry number: " + metricsMessage.getMessageCounter() + ".");
        LOGGER.info("Entry id " + entry.getId() + "' sent.");
      }
    } catch (FileNotFoundException e) {
      LOGGER.error("File could not be found.", e);
      LOGGER.error("Error reading the new entry. \nLast fetched entry id is: '" + before + "'\n" + "Last processed entry id is: '" + after + "'.");
      throw new ProcessorException(e);
    } catch (IOException e) {LOGGER.error("Error reading the new entry. \nLast fetched entry id is: '" + before + "'\n" + "Last processed entry id is: '" + after + "'.");
      LOGGER.error("Error reading the entry.", e);
      throw new ProcessorException(e);
    } finally {
      // Close failures are swallowed so they cannot mask the exception or the result already
      // produced.
      try {
        if (reader != null) {
          reader.close();
          reader = null;
        }
      } catch (IOException e) {
      }
    }
    return metricsMessage;
  }
}
