package com.evrinex.framework.xstream;

/**
 * An interface which provides methods for marshalling and unmarshalling xml. 
 */
public interface IXmlMarshaller {
	
	/**
	 * Marshals the passed-in object into xml.
	 */
	public String toXML(Object obj);
	
	/**
	 * Unmarshals the passed-in xml into an object.
	 */
	public Object fromXML(String xml);
}
