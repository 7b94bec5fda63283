/*
 * Builds an Entry from a binary Excel stream through XlsExtractor: title, author and last-save
 * time come from the summary property set, and the text of every sheet becomes TEXT content.
 */
package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class JXLSContentProcessor extends AbstractContentProcessor {

    private static final Logger LOGGER = Logger.getLogger(JXLSContentProcessor.class);

    public JXLSContentProcessor(Processor nextProcessor) {
        super(nextProcessor);
    }
    
    @Override
    protected Entry processStream(InputStream inputStream) throws ProcessorException, IOException {
        LOGGER.debug("in the JXLSContentProcessor chain");
        // The constructor parses the whole workbook and reads both property sets, and any
        // IOException propagates to the caller.
        XlsExtractor extractor = new XlsExtractor(inputStream);
        Entry e = new Entry();
        e.setTitle(extractor.getTitle());
        e.addAuthor(extractor.getAuthor());
        // This receives null when the workbook has no summary information or no last-save time.
        e.setUdpated(extractor.getUpdatedTime());
        
        addContent(
                e, 
                Content.Type.TEXT, 
                extractor.getText());
        return e;
    }

}
