/*
 * Parses a PDF stream with PDFBox into an Entry: title and author come from the document
 * information dictionary, the modification date becomes the updated timestamp when it can be read,
 * and the stripped page text becomes TEXT content. The parsed PDDocument is closed in a finally
 * block whether extraction succeeds or throws, and any failure to close is ignored.
 */
package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.pdfbox.pdfparser.PDFParser;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.pdmodel.PDDocumentInformation;
import org.pdfbox.util.PDFTextStripper;

public class JPDFContentProcessor extends AbstractContentProcessor {

	private static final Logger LOGGER = Logger.getLogger(JPDFContentProcessor.class);
	
	public JPDFContentProcessor(Processor nextProcessor) {
        super(nextProcessor);
    }

    @Override
    protected Entry processStream(InputStream inputStream) throws ProcessorException, IOException {
    	LOGGER.debug("in the JPDFContentProcessor chain");
    	PDDocument pdfdocument = null;
    	try {
    		assert (inputStream != null);
    		PDFParser parser = new PDFParser(inputStream);
    		parser.parse();
    		pdfdocument = parser.getPDDocument();
    		PDDocumentInformation pdfFileAttri = pdfdocument
					.getDocumentInformation();
    		Entry entry = new Entry();
			entry.setTitle(pdfFileAttri.getTitle());
			entry.addAuthor(pdfFileAttri.getAuthor());
			// The modification date is read in its own try so that a malformed date loses only the
			// updated field and does not fail the whole file.
			Calendar UpdateDate = null;
			try {
				UpdateDate = pdfFileAttri.getModificationDate();
			} catch (IOException ioe) {
				LOGGER.debug("cann't get this pdf update date!");
			}

			if (UpdateDate != null) {
				entry.setUdpated(new Timestamp(
						UpdateDate.getTimeInMillis()));
			}
			
			PDFTextStripper stripper = new PDFTextStripper();
			addContent(
                    entry, 
                    Content.Type.TEXT, 
                    StringUtil.supressNull(stripper.getText(pdfdocument)).trim());
			
    		return entry;
    	}finally{
    		  // pdfdocument is still null when parse() throws, so this guard keeps the cleanup
    		  // from closing a document that was never created.
    		  if (pdfdocument != null) {
				try {
					pdfdocument.close();
				} catch (IOException ioe) {

				}
			}
    	}
    	
    }
}
