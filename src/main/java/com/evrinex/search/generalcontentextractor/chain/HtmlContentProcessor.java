package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.search.generalcontentextractor.chain.htmlparser.HtmlPageUtils;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.htmlparser.lexer.Page;
import org.htmlparser.util.ParserException;

/**
 * process the HTML content
 * 
 *
 */
public class HtmlContentProcessor extends AbstractContentProcessor {

    /**
     * LOGGER
     */
    private final static Logger LOGGER = Logger.getLogger(HtmlContentProcessor.class);

    /**
     * The charset a page declares in a meta tag (http-equiv Content-Type or charset attribute)
     */
    private final static Pattern DECLARED_CHARSET = Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

    /**
     * @param nextProcessor 
     */
    public HtmlContentProcessor(Processor nextProcessor) {
        super(nextProcessor);
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.AbstractContentProcessor#processStream(java.io.InputStream)
     */
    @Override
    protected Entry processStream(InputStream inputStream) throws ProcessorException, IOException {
        LOGGER.debug("in the HtmlContentProcessor chain");

    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	IOUtils.transfer(inputStream,out);
    	 
    	// the file holds the page's bytes as fetched: decode them with the charset the page declares, else UTF-8
    	Matcher declared = DECLARED_CHARSET.matcher(out.toString("ISO-8859-1"));
    	String page = out.toString(Page.findCharset(declared.find() ? declared.group(1) : "UTF-8", "UTF-8"));
    	
    	
        String contentText = null;
        String contentHtml = null;
        
        try {
        	// parse to text
            contentText = HtmlPageUtils.parseToText(page);
            // parse to html
            contentHtml = HtmlPageUtils.parseToHTML(page);           
            
        } catch (ParserException e) {
            // if both are null then throw a ProcessorException to the previous processor
            if (contentText == null && contentHtml == null) {
            	throw new ProcessorException(e);
            } else {
            	LOGGER.error(new StringBuilder().append("html content is: ").append(contentHtml).append("\n")
            		.append("text content is : ").append(contentText).toString(), e);
            }
        }

        Entry e = new Entry();
        addContent(e, Content.Type.TEXT, contentText);
        addContent(e, Content.Type.HTML, contentHtml);

        return e;
    }

}
