/*
 * Builds an Entry from a .docx stream through DocxExtractor, whose constructor does all the
 * unzipping and parsing. It copies the title, the author, the update time, the description as
 * summary and the body text as TEXT content. XML parser errors are logged and rethrown as
 * ProcessorException, while an IOException passes up to AbstractContentProcessor.process, which
 * substitutes an empty Entry.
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

/**
 * process the docx content
 *
 */
public class JDOCXContentProcessor extends AbstractContentProcessor {

	private final static Logger LOGGER = Logger.getLogger(JDOCXContentProcessor.class);

	
	/**
	 * @param nextProcessor
	 */
	public JDOCXContentProcessor(Processor nextProcessor) {
		super(nextProcessor);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.evrinex.search.generalcontentextractor.chain.AbstractContentProcessor#processStream(java.io.InputStream)
	 */
	@Override
	protected Entry processStream(InputStream inputStream) throws ProcessorException, IOException {
		LOGGER.debug("in the JDOCXContentProcessor chain");

		try {
			MSOfficeXExtractor extractor = new DocxExtractor(inputStream);
			Entry entry = new Entry();
			entry.setTitle(extractor.getTitle());
			entry.addAuthor(extractor.getAuthor());
			addContent(entry, Content.Type.TEXT,extractor.getText());
			entry.setUdpated(extractor.getUpdateTime());
			entry.setSummary(extractor.getDescription());

			return entry;
		} catch (SAXException e) {
			LOGGER.error(e);
			throw new ProcessorException(e);
		} catch (ParserConfigurationException e) {
			LOGGER.error(e);
			throw new ProcessorException(e);
		}

	}
}
