/*
 * Turns a legacy Word .doc stream into an Entry with Apache POI. HWPFDocument parses the stream,
 * its summary information supplies the title, author and last-save time, and WordExtractor
 * supplies the body text as a single TEXT content. An IOException from POI is wrapped in a
 * ProcessorException, which AbstractContentProcessor.process catches and replaces with an empty
 * Entry.
 */
package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;

/**
 * process the doc content
 *
 *
 */
public class JDOCContentProcessor extends AbstractContentProcessor {

    /**
     * LOGGER
     */
    private final static Logger LOGGER = Logger.getLogger(JDOCContentProcessor.class);

    /**
     * @param nextProcessor
     */
    public JDOCContentProcessor(Processor nextProcessor) {
        super(nextProcessor);
    }

    /**
     * (non-Javadoc)
     *
     * @see com.evrinex.search.generalcontentextractor.chain.AbstractContentProcessor#processStream(java.io.InputStream)
     */
    @Override
    protected Entry processStream(InputStream inputStream) throws ProcessorException {
        LOGGER.debug("in the JDOCContentProcessor chain");

        try {

            HWPFDocument doc = new HWPFDocument(inputStream);
            WordExtractor extractor = new WordExtractor(doc);

            if (doc == null) {
                return null;
            }

            SummaryInformation si = doc.getSummaryInformation();

            Entry e = new Entry();

            // set entry title from doc file
            e.setTitle(si.getTitle());

            // set author from doc file
            e.addAuthor(si.getAuthor());

            // set updated from doc file
            if (si.getLastSaveDateTime() != null) {
                // The last-save date is carried over by its millisecond value into a
                // java.sql.Timestamp; when it is absent, updated is left untouched.
                e.setUdpated(new Timestamp(si.getLastSaveDateTime().getTime()));
            }

            // add text from doc file
            addContent(e, Content.Type.TEXT, extractor.getText());

            return e;

        } catch (IOException e) {
            throw new ProcessorException(e);

        }

    }
}
