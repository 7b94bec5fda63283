/*
 * Holds two template file names read from XML whose root element is XMLInstruction and whose
 * subjectFile and contentFile elements XStream maps onto the public fields by name.
 */
package com.evrinex.framework.servlets.messaging;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class XMLInstruction {
    private static final XStream xstream = new XStream(new DomDriver());
    static {
          xstream.alias("XMLInstruction", XMLInstruction.class);
          // Lets XStream build types under the com.evrinex package prefix, this class among them.
          xstream.allowTypesByWildcard(new String[]{"com.evrinex.**"});
    }
    public String subjectFile = null;
    public String contentFile = null;
   
     
    public static XMLInstruction fromXML(String xmlString) {
     
       // A missing element leaves its field null; a root element that maps to another type makes
       // the cast throw ClassCastException.
       return (XMLInstruction)xstream.fromXML(xmlString);
    }
}
