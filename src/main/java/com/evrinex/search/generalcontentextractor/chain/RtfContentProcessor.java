/*
 * Extracts plain text from an RTF stream with Swing's RTFEditorKit by loading the stream into an
 * empty DefaultStyledDocument and taking the full document text as TEXT content. No title, author
 * or dates are set. BadLocationException is wrapped as ProcessorException, while an IOException
 * from reading passes through.
 */
package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.log4j.Logger;

/**
 * RtfContentProcessor extracts text information 
 * from rtf file.
 */
public class RtfContentProcessor extends AbstractContentProcessor{
	
	private static final Logger LOGGER = Logger.getLogger(RtfContentProcessor.class);
	
	public RtfContentProcessor(Processor nextProcessor){
		super(nextProcessor);
	}
	
	@Override
    protected Entry processStream(InputStream inputStream) throws ProcessorException, IOException {
    	LOGGER.debug("in the RtfContentProcessor chain");
    	try{
    		StyledDocument doc = new DefaultStyledDocument();
    		RTFEditorKit editor = new RTFEditorKit(); 
    		// The stream is inserted at offset 0 of a new, empty document, so the document holds
    		// only this file's text.
    		editor.read(inputStream ,doc, 0);
    		
    		Entry e =new Entry();
    		// The range 0 to getLength() covers the whole document, so an RTF file without text
    		// yields an empty string.
    		addContent(
                    e,
                    Content.Type.TEXT,
                    doc.getText(0 , doc.getLength()));
    		return e;
    	}catch(BadLocationException e){
    		throw new ProcessorException(e);
    	}
    }
}
