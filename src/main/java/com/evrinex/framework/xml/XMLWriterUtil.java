package com.evrinex.framework.xml;

import com.evrinex.framework.util.StringUtil;

import java.io.IOException;

public final class XMLWriterUtil {

    private XMLWriterUtil() {
        // To prevent instantiation of this class
    }

    /** Adds a simple &lt;name>itemValue&lt;/name> tag to the supplied {@link XMLWriter}
     *  if the value isn't null or empty.
     * 
     * @param xmlWriter {@link XMLWriter} to write the tag to.
     * @param name {@link String} of the name of the tag to write.
     * @param itemValue {@link String} of the value for the tag.
     * @throws IOException Unhandled {@link IOException}
     */
    public static void addTextIfNotNull (XMLWriter xmlWriter, String name, String itemValue) throws IOException {
        // A null or empty value writes nothing at all, not even an empty element. The tag is
        // always written without a namespace.
        if (!StringUtil.isEmpty(itemValue)) {
            xmlWriter.startTag(name);
            xmlWriter.text(itemValue);
            xmlWriter.endTag();
        }
    }
}
