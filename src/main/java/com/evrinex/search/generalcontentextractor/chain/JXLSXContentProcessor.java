/*
 * Builds an Entry from an OOXML spreadsheet stream through XlsxExtractor, read only through the
 * MSOfficeXExtractor getters: title, author, text, update time, and a description that is stored
 * as the summary. ParserConfigurationException and SAXException are rewrapped as
 * ProcessorException, and IOException passes through unchanged.
 */
package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class JXLSXContentProcessor extends AbstractContentProcessor {

    private static final Logger LOGGER = Logger.getLogger(JXLSXContentProcessor.class);

    public JXLSXContentProcessor(Processor nextProcessor) {
        super(nextProcessor);
    }
    
    @Override
    protected Entry processStream(InputStream inputStream) throws ProcessorException, IOException {
        LOGGER.debug("in the JXLSXContentProcessor chain");
        try{
            // The checked ParserConfigurationException and SAXException can only come from this
            // constructor, because the MSOfficeXExtractor getters declare none.
            MSOfficeXExtractor extractor = new XlsxExtractor(inputStream);
            Entry entry = new Entry();
            entry.setTitle(extractor.getTitle());
            entry.addAuthor(extractor.getAuthor());
            // getText dereferences textBuff, so XlsxExtractor must have filled it by the end of
            // construction.
            addContent(
                entry, 
                Content.Type.TEXT, 
                extractor.getText());
            // getUpdateTime parses the extractor's updateTime string. A badly formed value fails as
            // a runtime exception, not as ProcessorException.
            entry.setUdpated(extractor.getUpdateTime());
            // The document description is stored as the entry summary.
            entry.setSummary(extractor.getDescription());
            
            return entry;

        }catch(ParserConfigurationException e){
            throw new ProcessorException(e);
        } catch (SAXException e) {
            throw new ProcessorException(e);
        }
    }
    
}
