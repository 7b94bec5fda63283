/*
 * Converts any Marshalled object, such as an IDrop, to an XML string and fills one back from a
 * string.
 */
package com.evrinex.search.processor.idrop;

import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.seek.common.entry.Marshalled;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;

public class IDropUtil {
	/**
	 * Binds the default namespace to the i-drop schema before the object writes its root element,
	 * so that element is written in this namespace.
	 */
	public static final String toXML(Marshalled idropObj) throws IOException {
	    StringWriter sw = new StringWriter();
	    XMLWriter xmlWriter = new XMLWriter(sw);
	    xmlWriter.startDocument("UTF-8", false);
	    xmlWriter.setPrefix("", Constants.IDROP_NAMESPACE);

	    idropObj.marshall(xmlWriter);
	    String xml = sw.toString();
	
	    xmlWriter.endDocument();
	    return xml;
	}

	/**
	 * nextTag moves the reader onto the root start tag, which is the position the unmarshall
	 * methods check for; a false result is turned into an IOException.
	 */
	public static void fromXML(Marshalled idropObj, String xml) throws IOException, XmlPullParserException {
	    XMLReader xmlreader = new XMLReader(new StringReader(xml));
	    xmlreader.nextTag();
	    if (!idropObj.unmarshall(xmlreader))
	        throw new IOException("i-drop XML could not be unmarshalled");
	}
}
