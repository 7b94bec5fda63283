package com.evrinex.search.crawler.pipeline;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.pipeline.message.MetricsMessage;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads every entry of a feed file into memory, then fills in missing link MIME types in
 * asynchronous actions. Each action forwards its entry to the next processor as a map message that
 * carries the entry and the shard file name. process waits on the action manager before
 * committing. A commit failure triggers rollback and is rethrown. The returned MetricsMessage
 * counts entries submitted, not entries that finished successfully.
 */
public class MimeExtractor extends ProcessorChainTransactional {

    private static final Logger LOGGER = Logger.getLogger(MimeExtractor.class);

    private AsynchronousActionManager actionManager = null;
    /**
     * Script-like extensions. For links ending in one of these, the real file name is looked up
     * through the URL before a type is chosen.
     */
    private static Set<String> checkRealExtension = new HashSet<String>(2);
    static {
      checkRealExtension.add("asp");
      checkRealExtension.add("aspx");
      checkRealExtension.add("php");
      checkRealExtension.add("servlet");
    }

    /**
     * Counts finished actions for logging only. It starts at 1 and is read and then incremented
     * under the outer instance's lock, because actions may finish on different threads.
     */
    private int threadsReturned = 1;
    
    public MimeExtractor(final Processor nextProcessor, final int maxNumberOfMimeThreads) {
        super(nextProcessor);
        actionManager = new AsynchronousActionManager(maxNumberOfMimeThreads);
    }
    
    public Message process(final Message message) throws ProcessorException {

        XMLEntryReader entryReader = null;

        MetricsMessage metricsMessage = new MetricsMessage();

        String lastProcessedEntryId = null;
        String fileLocation = null;
        String shardName = null;
        try {
            // Any other message type throws ClassCastException here, which the general catch below
            // rethrows as a ProcessorException.
            FileMessage fileMessage = (FileMessage) message;
            fileLocation = fileMessage.getFileLocation();

            // The shard name is the last path segment: "/data/partatom/abc.xml" gives "abc.xml". A
            // location with no slash is used whole, since lastIndexOf returns -1 and the substring
            // starts at 0.
            shardName = fileLocation.substring(fileLocation.lastIndexOf("/") + 1);

            entryReader = new XMLEntryReader(fileLocation);

            Entry entry = null;
            List<Entry> bufferedEntries = new ArrayList<Entry>();
            // All entries are read before any action is submitted, so the whole file's entries are
            // held in memory at once.
            while ((entry = entryReader.readEntry()) != null) {
                bufferedEntries.add(entry);
            }

            // extract the mime types asynchronously
            for (Entry bufferedEntry : bufferedEntries) {
                actionManager.execute(new InnerMimeExtractorAction(), new InnerMimeExtractorActionParameters(bufferedEntry, shardName));      
                metricsMessage.addToMessageCounter();
                lastProcessedEntryId = bufferedEntry.getId();
                LOGGER.info("########## Extracted mime for entry number: '"
                      + metricsMessage.getMessageCounter() + "'" + "  entry id is: '" + lastProcessedEntryId + "' .");
            }
            
            bufferedEntries.clear();

        } catch (FileNotFoundException e) {
          LOGGER.error("Error reading the new entry. \nLast processed entry id is: '"
                         + lastProcessedEntryId + "'.", e);
            metricsMessage.setFailureMessage(e.getMessage());
            throw new ProcessorException(e);
        } catch (Exception e) {
            LOGGER.error(
                          "Error while working on new entry. \nLast processed entry id is: '"
                              + lastProcessedEntryId + "'.", e);
                metricsMessage.setFailureMessage(e.getMessage());
                throw new ProcessorException(e);
        } finally {
            if (entryReader != null) {
                try {
                    entryReader.close();
                } catch (IOException e) {
                  // ignore
                }
            }
        }
        
        // This is reached only when reading and submission succeeded. Any error above skips both
        // the wait and the commit.
        actionManager.waitUntilExecuted();

        try {
            commit();
        } catch (ProcessorException e) {
            metricsMessage.setFailureMessage(e.getMessage());
            LOGGER.error("Error while commiting", e);
            // Rollback runs before the same exception is rethrown, so no metrics message is
            // returned in that case.
            rollback();
            throw e;
        }

        return metricsMessage;
    }


    private final class InnerMimeExtractorAction extends Action {

        @Override
        public Object execute(final ActionParameters params) throws ActionException {

            Entry entry = ((InnerMimeExtractorActionParameters)params).getEntry();
            if (entry != null) {

                if (entry.getLinks() != null && !entry.getLinks().isEmpty()) {
                    for (Link link : entry.getLinks()) {
                        // Only links without a type are changed. A link that already has a type
                        // keeps it.
                        if (StringUtil.isEmpty(link.getType())) {

                          // The second argument, "servlet", is itself one of the script
                          // extensions, so if it is what comes back, the link goes through the
                          // real-name lookup below.
                          String extension = IOUtils.getFileExtension(link.getHref(), "servlet");

                          if (checkRealExtension.contains(extension)) {
                            try {
                              // The URL is first rewritten using the entry's feed id. If the
                              // lookup throws an IOException, the script extension is kept and
                              // only a warning is logged.
                              String filename = IOUtils.getRealFileName(Aggregators.tranformURL(link.getHref(), entry.getFeedId()));
                              extension = IOUtils.getFileExtension(filename, extension);
                            } catch (IOException e) {
                              LOGGER.warn("URL threw an IOException: '"
                                      + link.getHref() + "'.");
                            }
                          }

                          // The type is read from the property "extension." plus the lowercased
                          // extension, so "PDF" reads extension.pdf.
                          link.setType(
                                PropertiesManager.getProperties()
                                        .getProperty(
                                                "extension."
                                                        + extension.toLowerCase()));
                        }
                    }
                }

                // The next processor is called here, inside the action, once for each entry,
                // rather than from process itself.
                if (getNextProcessor() != null) {
                    // pass the entry on to the next processor
                    MapMessage message = new MapMessage();
                    message.setValue("ENTRY_OBJECT", entry);
                    message.setValue("INPUT_LOCATION", ((InnerMimeExtractorActionParameters)params).getShardName());
                    try {
                        // A downstream failure is wrapped in an ActionException. process has
                        // already counted this entry as extracted.
                        getNextProcessor().process(message);
                    } catch (ProcessorException e) {
                      LOGGER.error(e);
                      throw new ActionException(e);
                    }
                }
            }
            
            synchronized (MimeExtractor.this) {
                LOGGER.info("number of threads returned: '" + threadsReturned++ + "'.");
            }

            return null;
        }
    }

    /**
     * Carries one entry, and the shard name it came from, into an action. Both fields are set
     * once, at construction.
     */
    private final class InnerMimeExtractorActionParameters implements ActionParameters {
        private Entry entry;
        private String shardName;
       
        private InnerMimeExtractorActionParameters(Entry entry, String shardName) {
            this.entry = entry;
            this.shardName = shardName;
        }

        public Entry getEntry() {
            return entry;
        }

        public String getShardName() {
            return shardName;
        }
    }
}
