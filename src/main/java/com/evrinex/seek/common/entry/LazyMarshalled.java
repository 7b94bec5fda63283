/*
 * Keeps an element's raw XML text and parses it into fields only when they are first needed.
 * Subclass accessors call conditionallyUnmarshall, which hands the text once to the subclass's
 * unmarshall and then drops it. Until that happens, marshall copies the stored text straight to
 * the writer.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;

public abstract class LazyMarshalled implements Marshalled
{
    //members
    //----------------------------------------------

    /** The Constant LOGGER. */
    private static final Logger LOGGER = Logger.getLogger(LazyMarshalled.class);

    /** The xml block. */
    private String xmlBlock = null;

    //methods
    //----------------------------------------------

    /**
     * @param xmlBlock the xml block
     */
    public LazyMarshalled(String xmlBlock)
    {
        this.xmlBlock = xmlBlock;
    }

    public LazyMarshalled()
    {
    }

    protected void conditionallyUnmarshall()
    {
        if (xmlBlock != null)
        {
            String xml = xmlBlock;
            try
            {
                XMLReader xmlReader = new XMLReader(new StringReader(xml));
                // Cleared before unmarshall runs because subclass setters call
                // conditionallyUnmarshall again, and with the block still set that would parse
                // recursively.
                xmlBlock = null;
                xmlReader.next();
                this.unmarshall(xmlReader);
            }
            catch (Exception e)
            {
                LOGGER.error("Content could not be unmarshalled. XML is: '" + xml + "'.",e);
            }
            finally
            {
                // Also cleared after a failure, so a bad block is logged once and never retried.
                xmlBlock = null;
            }
        }
    }

    @Override
    public boolean marshall(XMLWriter outxml)
    {
        if (xmlBlock != null)
           {
            try
            {
                // remove the <?xml version="1.0" encoding="UTF-8" standalone="no" ?> tag
                int headerEnd;
                // Output starts after the first "?>", e.g. "<?xml version="1.0"?><a/>" writes
                // "<a/>".
                if ((headerEnd = xmlBlock.indexOf("?>")) >= 0)
                {
                    outxml.writeXML(xmlBlock.substring(headerEnd + 2, xmlBlock.length()));
                }
                else
                {
                    outxml.writeXML(xmlBlock);
                }

                return true;
            }
            catch (IOException e)
            {
                LOGGER.warn("Marshalling exception.",e);
            }

           }
        // False means nothing was written: either the block was already parsed or writing failed,
        // and the subclass then writes its fields itself.
        return false;
    }

}
