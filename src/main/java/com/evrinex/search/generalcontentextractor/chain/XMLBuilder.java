package com.evrinex.search.generalcontentextractor.chain;

import org.dom4j.Element;

/**
 * Interface of xml file builder.
 *
 */
public interface XMLBuilder {
	
	/**
	 * Declares build separately from the accessors, which return the XML as text or as a dom4j
	 * root element.
	 */
	public void build();
	
    public String getXML();
    
    public Element getRootElement();
}
