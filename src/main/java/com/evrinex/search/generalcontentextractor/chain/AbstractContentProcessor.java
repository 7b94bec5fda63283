package com.evrinex.search.generalcontentextractor.chain;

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
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.search.common.util.CachingUtil;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * abstract the processor for the general content
 * 
 *
 */
public abstract class AbstractContentProcessor extends ProcessorChain {

    /**
     * the logger
     */
    private final static Logger LOGGER = Logger.getLogger(AbstractContentProcessor.class);

    /**
     * @param nextProcessor
     */
    public AbstractContentProcessor(Processor nextProcessor) {
        super(nextProcessor);
    }

    /**
     * process the input stream into an Atom Entry.
     * 
     * @param inputStream
     * @return the atom entry
     * @throws ProcessorException
     * @throws IOException 
     */
    protected abstract Entry processStream(InputStream inputStream) throws ProcessorException, IOException;

    /* (non-Javadoc)
     * @see com.evrinex.framework.pipeline.Processor#process(com.evrinex.framework.pipeline.message.Message)
     */
    public Message process(Message message) throws ProcessorException {
        Message resultMessage = message;

        // the input is a FileMessage
        if (message instanceof FileMessage) {
            InputStream is = null;
            try {
                FileMessage fileMsg = (FileMessage) message;

                Link link = null;
                try {
                    // the bytes can be converted to link
                    link = XMLEntryUtil.xmlToLink(fileMsg.getFileMetaData()); 
                } catch (Exception e) {
                    LOGGER.info("Could not be converted to link: '" + fileMsg.getFileMetaData() + "'.");
                    // else we create a new one and we will set the data for it
                    link = new Link();
                }

                // make it uri and include the hostname if needed
                link.setHref(URLUtil.addHostedToURI(fileMsg.getFileLocation()));

                // get the title if not set
                if (StringUtil.isEmpty(link.getTitle())) {
                    // use the file name as title
                    link.setTitle(HttpUtils.getFilenameFromURL(fileMsg.getFilename()));
                }

                // cache the file
                String encodedFilename = CachingUtil.cacheFile(PropertiesManager.getProperties().getProperty(
                        "cached.data.dir"), fileMsg);

                // open the stream
                is = new FileInputStream(fileMsg.getFileLocation());

                // set the size from the cached file
                try {
                    link.setSize(IOUtils.getFileSize(Aggregators.tranformURL(fileMsg.getFileLocation(), fileMsg.getParentId())));
                } catch (IOException e) {
                    LOGGER.error(e);
                    link.setSize(0L);
                }
                
                if(!StringUtil.isEmpty(fileMsg.getFileType())) {
                    link.setRel(fileMsg.getFileType());
                }

                // process the content
                Entry entry = null;
                try {
                    entry = processStream(is);
                } catch (Exception e) {
                    LOGGER.warn("Exception throwns while processing the message. File location '"
                            + fileMsg.getFileLocation() + "'. Exception message: '" + e.getMessage() + "'.");
                    entry = new Entry();
                }
                LOGGER.debug("existed the processStream");

                // if entry is not null then add the link
                if (entry != null) {

                    entry.addLink(link);

                    // id is taken from the file message
                    entry.setId(fileMsg.getId());

                    // convert to xml
                    String xmlEntry = XMLEntryUtil.entryToXML(entry);

                    // build the return message
                    KeyValueMessage keyValueMessage = new KeyValueMessage(encodedFilename
                            + PropertiesManager.getProperties().getProperty("content.file.extension"), xmlEntry);

                    // set the message's Id to let result and database know the
                    // return target
                    keyValueMessage.setMessageId(message.getMessageId());
                    // load the replyer name for the dispatcher
                    keyValueMessage.setReplyerName(message.getReplyerName());
                    resultMessage = keyValueMessage;

                    // call the next in chain if exists
                    if (getNextProcessor() != null) {
                        LOGGER.debug("calling the next processor");
                        resultMessage = getNextProcessor().process(keyValueMessage);
                    }
                } else {
                	LOGGER.error(new StringBuilder()
                			.append("Entry is null. filelocation is: '")
                			.append(fileMsg.getFileLocation()).append("'\n")
                			.append("entry id is: '").append(fileMsg.getId()).append("'\n")
                			.append("feed id is: '").append(fileMsg.getParentId()).append("'\n").toString());
                }
            } catch (ProcessorException pe) {
                throw pe;
            } catch (Exception e) {
                LOGGER.error(e);
                throw new ProcessorException(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }

        return resultMessage;
    }

    /**
     * adds the extracted text as a content element of the Atom entry
     * @param entry
     * @param type
     * @param text
     */
    protected void addContent(Entry entry, Content.Type type, String text) {
        Content content = new Content();
        content.setType(type);
        content.setContent(text);
        entry.addContent(content);
    }

}
