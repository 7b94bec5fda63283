package com.evrinex.seek.common.entry;

import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

/**
 * Read/write contract for entries; both methods report success as a boolean instead of throwing.
 */
public interface Marshalled
{
    /**
     * Unmarshall.
     * 
     * @param xmlReader the xml reader
     * 
     * @return true, if successful
     */
    public boolean unmarshall(XMLReader xmlReader);
    
    /**
     * Marshall to XML.
     *
     * @param outxml the XML writer
     * @return true, object marshalled
     */
    public boolean marshall(XMLWriter outxml);    	
}
