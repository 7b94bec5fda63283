/*
 * Holds one category of an entry as five trimmed strings (id, label, scheme, term, version),
 * parsed from either an Atom category element or a taxonomy element in a second namespace, and
 * always written back as an Atom category. The String constructor parses a standalone block
 * through unmarshall, which also serves callers holding a reader positioned on the start tag.
 * Failures are logged as warnings and reported through boolean results rather than thrown.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.framework.xml.XMLWriter;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

public class Category implements Marshalled, Cloneable {
    private static final Logger LOGGER = Logger.getLogger(Category.class);

    private String id;
    private String label;
    private String scheme;
    private String term;
    private String version;

    public Category() {
    }

    /**
     * Advances the new reader once so the event unmarshall checks is the root element's; on
     * failure the fields keep whatever parsing set, and only a warning is logged.
     */
    public Category(final String xmlBlock) {
        try {
            XMLReader xmlReader = new XMLReader(new StringReader(xmlBlock));
            xmlReader.next();

            if (!unmarshall(xmlReader)) {
                LOGGER.warn("Category could not be unmarshalled. xml is '" + xmlBlock + "'.");
            }
        } catch (Exception e) {
            LOGGER.warn("Category could not be unmarshalled. xml is '" + xmlBlock + "'.", e);
        }
    }

    /**
     * Accepts only a start tag named category (any case) in the Atom namespace or taxonomy in the
     * second namespace; the namespace must match exactly. Known children are trimmed into fields
     * and unknown ones skipped until the element's end tag. Returns false for any other element or
     * on any exception, keeping fields set before it.
     */
    public boolean unmarshall(final XMLReader xmlReader) {
        try {
            if ((xmlReader.getEventType() == XmlPullParser.START_TAG && "category".equalsIgnoreCase(xmlReader.getName()) && xmlReader.getNamespace().equals(
                    "http://www.w3.org/2005/Atom"))
                    || (xmlReader.getEventType() == XmlPullParser.START_TAG && "taxonomy".equalsIgnoreCase(xmlReader.getName()) && xmlReader.getNamespace().equals(
                            "urn:schemas-autodesk-com:partatom"))) {

                while (xmlReader.nextTag() != XmlPullParser.END_TAG) {
                    if (xmlReader.isElement("id")) {
                        id = StringUtil.trim(xmlReader.getText());
                    } else if (xmlReader.isElement("label")) {
                        label = StringUtil.trim(xmlReader.getText());
                    } else if (xmlReader.isElement("scheme")) {
                        scheme = StringUtil.trim(xmlReader.getText());
                    } else if (xmlReader.isElement("term")) {
                        term = StringUtil.trim(xmlReader.getText());
                    } else if (xmlReader.isElement("version")) {
                        version = StringUtil.trim(xmlReader.getText());
                    } else {
                        xmlReader.skip();
                    }


                    // Steps past any child not already at its end tag, so the loop condition's
                    // nextTag moves on to the next sibling or the parent's end.
                    if (xmlReader.getEventType() != XmlPullParser.END_TAG) {
                        xmlReader.nextTag();
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            LOGGER.warn("Unmarshalling exception.", e);
            return false;
        }

        return true;
    }

    /**
     * Writes an Atom category even when the object was read from a taxonomy element; returns false
     * only on an IOException.
     */
    public boolean marshall(final XMLWriter outxml) {
        try {
            outxml.startTag("http://www.w3.org/2005/Atom", "category");
            XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "id", getId());
            XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "label", getLabel());
            XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "scheme", getScheme());
            XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "term", getTerm());
            XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "version", getVersion());
            outxml.endTag();

            return true;
        } catch (IOException e) {
            LOGGER.warn("Exception thrown while mashalling the category object. category id: '" + id + "'.", e);
            return false;
        }
    }

    @Override
    public Category clone() {
        Category category = new Category();
        clone(category);
        return category;
    }

    protected void clone(final Category category) {
        category.id = this.id;
        category.label = this.label;
        category.scheme = this.scheme;
        category.term = this.term;
        category.version = this.version;
    }

    public String getId() {
        return this.id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getScheme() {
        return this.scheme;
    }

    public void setScheme(final String scheme) {
        this.scheme = scheme;
    }

    public String getTerm() {
        return this.term;
    }

    public void setTerm(final String term) {
        this.term = term;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

}
