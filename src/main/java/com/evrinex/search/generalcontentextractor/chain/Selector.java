/*
 * Dispatches each FileMessage to the processor chain mapped to its file-name extension, and by
 * default skips files whose extracted XML already exists. The regenerate.content.files property,
 * read once in the constructor with a default of false, decides whether existing output is
 * produced again. Any message that is not a FileMessage raises ProcessorException. When no
 * processor is mapped or the file is skipped, the original message is returned unchanged.
 */
package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * for a given file extension, it will pick the proper processor chain
 * to start with.
 * 
 *
 */
public class Selector implements Processor {

    private static final Logger LOGGER = Logger.getLogger(Selector.class);

    /**
     * This raw map is keyed by the extension string. Its values are cast to Processor on lookup,
     * so a value of any other type fails with ClassCastException.
     */
    private final Map mapper;
    
    /**
     * This flag is fixed in the constructor. When true, the existence check is bypassed and every
     * matched file is processed again.
     */
    boolean bUpdate = false; 

    public Selector(Map mapper) {
    	
        this.mapper = mapper;
        bUpdate = PropertiesManager.getProperties().getBooleanProperty("regenerate.content.files", false);
        if(bUpdate){
        	LOGGER.info("The property is.update set as true, means overwrite local file");
        }else{
        	LOGGER.info("The property is.update set as false, means not tear file if local have such file.");
        }
    }

    /** (non-Javadoc) {@inheritDoc} */
    public Message process(Message message) throws ProcessorException {
        if (message instanceof FileMessage) {
            // The lookup key is the extension returned for the file name, with "" as
            // getFileExtension's default.
            String extension = IOUtils.getFileExtension(((FileMessage)message).getFilename(), "");
            LOGGER.debug("File extension: '" + extension + "'.");

            Processor processor = (Processor) mapper.get(extension);
            if (processor != null) {
                LOGGER.debug("Processor found.");
                // unless regenerating, skip files whose extracted content file already exists
                if(bUpdate){
                	return processor.process(message);
                }else{
                	FileMessage fm = (FileMessage)message;
                	// The existence check looks for extracted.contentfiles.dir + "/" + the
                	// alphabetic characters of the message id + ".xml".
                	String filename = PropertiesManager.getProperties().getProperty("extracted.contentfiles.dir") + "/" +
                	StringUtil.getAlphaChars(fm.getId()) + ".xml";
                	if(!new File(filename).exists()){
                		return processor.process(message);
                	}else{
                		// A skipped file falls through to return the incoming message, just as an
                		// unmapped extension does.
                		LOGGER.info("file : " + filename + " have crawled. Ingnore!");
                	}
                }
            } else {
                LOGGER.debug("No processor found.");
            }
        } else {
            throw new ProcessorException("FileMessage expected. Received: " + message);
        }
        return message;
    }
}
