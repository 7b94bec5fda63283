/*
 * Holds one Atom content element and converts it between XML and fields. Building from a string
 * parses the block through unmarshall, which accepts only a start tag named content in the Atom
 * namespace and copies its lang, type and src attributes and its text. marshall writes the same
 * element back, adding type, xml:lang and src attributes when they are set and the text as a CDATA
 * section. The raw type attribute is kept in mimeType and its enum reading in type; setMimeType
 * and setType each update the other field, so the two stay in step.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

public class Content implements Marshalled {

    private static final Logger LOGGER = Logger.getLogger(Content.class);

    /**
     * OTHER covers an empty type and any value that is not one of the other five names, such as a
     * full media type like text/plain.
     */
    public enum Type {
        TEXT, HTML, XHTML, MIME, URI, OTHER
    }

    private String content;
    private String lang;
    private String mimeType;
    private String srcURI;
    private Type type;

    public Content() {
    }

    /**
     * Parse failures never propagate: a false result from unmarshall and any exception are only
     * logged, and whichever fields were set before the failure are kept.
     */
    public Content(String xmlBlock) {
        try {
            XMLReader xmlReader = new XMLReader(new StringReader(xmlBlock));
            // Moves off the document start so that unmarshall, which needs a start tag event, sees
            // the root element.
            xmlReader.next();
            if(!unmarshall(xmlReader)) {
                LOGGER.warn("Content could not be unmarshalled. xml is '"+xmlBlock+"'.");
            }
        } catch (Exception e) {
            LOGGER.warn("Content could not be unmarshalled. xml is '"+xmlBlock+"'.", e);
        }
    }

    private Type translateType(String type) {
        if (StringUtil.isEmpty(type)) {
            return Type.OTHER;
        }

        // Matching ignores case, so "HTML" gives HTML, while null or empty input has already
        // returned OTHER above.
        type = type.toLowerCase();
        if ("xhtml".equals(type)) {
            return Type.XHTML;
        } else if ("html".equals(type)) {
            return Type.HTML;
        } else if ("mime".equals(type)) {
            return Type.MIME;
        } else if ("text".equals(type)) {
            return Type.TEXT;
        } else if ("uri".equals(type)) {
            return Type.URI;
        } else {
            return Type.OTHER;
        }
    }

    @Override
    public boolean marshall(XMLWriter outxml) {
        try {
            outxml.startTag("http://www.w3.org/2005/Atom", "content");

            // Attributes go after startTag and before the CDATA body, and each one is left out
            // when it is null or empty.
            if (!StringUtil.isEmpty(mimeType)) {
                outxml.attribute("type", mimeType);
            }
            if (!StringUtil.isEmpty(lang)) {
                outxml.attribute("xml:lang", lang);
            }
            if (!StringUtil.isEmpty(srcURI)) {
                outxml.attribute("src", srcURI);
            }

            outxml.cdsect(content);
            outxml.endTag();
            return true;
        } catch (IOException e) {
            LOGGER.warn("Exception thrown while mashalling the content object. content is: '"+content+"'.", e);
            return false;
        }
    }

    @Override
    public boolean unmarshall(XMLReader xmlReader) {
        try {
            // 2 = start tag event
            if (xmlReader.getEventType() != XmlPullParser.START_TAG || !"content".equalsIgnoreCase(xmlReader.getName())
                    || !xmlReader.getNamespace().equals("http://www.w3.org/2005/Atom")) {
                return false;
            }

            int attrCount = xmlReader.getAttributeCount();
            if (attrCount != 0) {
                // Only lang, type and src are read; other attributes are ignored. Reading type
                // also sets the enum, in the same way as setMimeType.
                for (int i = 0; i < attrCount; i++) {
                    if (xmlReader.getAttributeName(i).equals("lang")) {
                        lang = StringUtil.trim(xmlReader.getAttributeValue(i));
                    } else if (xmlReader.getAttributeName(i).equals("type")) {
                        mimeType = StringUtil.trim(xmlReader.getAttributeValue(i));
                        type = translateType(mimeType);
                    } else if (xmlReader.getAttributeName(i).equals("src")) {
                        srcURI = StringUtil.trim(xmlReader.getAttributeValue(i));
                    }
                }
            }
            // The body is read last, after all attributes have been taken from the start tag.
            content = xmlReader.getText();
            return true;
        } catch (Exception e) {
            LOGGER.warn("Unmarshalling exception.", e);
            return false;
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
        type = translateType(mimeType);
    }

    public String getSrcURI() {
        return srcURI;
    }

    public void setSrcURI(String srcURI) {
        this.srcURI = srcURI;
    }

    public Type getType() {
        return type;
    }

    /**
     * setType(Type.XHTML) stores mimeType "xhtml". Null or OTHER leaves mimeType as it was, since
     * neither has a name to write.
     */
    public void setType(Type type) {
        this.type = type;
        if (type != null && type != Type.OTHER) {
            mimeType = type.toString().toLowerCase();
        }
    }
}
