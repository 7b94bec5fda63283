/*
 * Maps a datasrc element: a clip format, one data file source and a set of cross-reference file
 * sources. The clip format starts as the DWG format and changes only if the parsed element carries
 * clipformat. unmarshall walks the child elements, collecting every xreffile src and keeping the
 * last datafile src it meets. marshall writes the datafile element before the xreffile entries,
 * and each accessor first calls conditionallyUnmarshall as in the sibling classes.
 */
package com.evrinex.search.processor.idrop;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.seek.common.entry.LazyMarshalled;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

/**
 * 
 * Common data associated with an item.
 * 
 */

public class DataSrc extends LazyMarshalled {

    private static final Logger LOGGER = Logger.getLogger(DataSrc.class);

    /**
     * This default applies when the XML omits clipformat or the object is built in code.
     */
    private String clipFormat = Constants.DWG_CLIP_FORMAT;
    private String datafileSrc;
    private Collection<String> xRefFiles;

    public DataSrc() {
    }

    public DataSrc(String xmlBlock) {
        super(xmlBlock);
    }

    public boolean unmarshall(XMLReader xmlReader) {
        try {
            if (xmlReader.getEventType() != XmlPullParser.START_TAG || !"datasrc".equalsIgnoreCase(xmlReader.getName())) {
                return false;
            }

            // process the attributes
            int attrCount = xmlReader.getAttributeCount();
            // As in DataSet, this rejects only a start tag with no attributes; a datasrc lacking
            // clipformat still parses and keeps the DWG default.
            if (attrCount == 0) {
                return false;
            }

            for (int iAttr = 0; iAttr < attrCount; iAttr++) {
                String attrname = xmlReader.getAttributeName(iAttr);
                if (attrname.equals("clipformat")) {
                    clipFormat = StringUtil.trim(xmlReader.getAttributeValue(iAttr));
                }
            }

            // process xreffile and datafile elements
            while (xmlReader.nextTag() != XmlPullParser.END_TAG) {
                if (xmlReader.isElement("xreffile")) {

                    // An xreffile or datafile with no attributes ends the whole parse with false,
                    // although children read before it have already been stored in the fields.
                    attrCount = xmlReader.getAttributeCount();
                    if (attrCount == 0) {
                        return false;
                    }

                    for (int iAttr = 0; iAttr < attrCount; iAttr++) {
                        String attrname = xmlReader.getAttributeName(iAttr);
                        if (attrname.equals("src")) {
                            String xfile = StringUtil.trim(xmlReader.getAttributeValue(iAttr));
                            // Each src value is trimmed before it is added; because xRefFiles is a
                            // set, two xreffile elements with the same path leave one entry.
                            addXRefFile(xfile);
                        }
                    }

                } else if (xmlReader.isElement("datafile")) {
                    attrCount = xmlReader.getAttributeCount();
                    if (attrCount == 0) {
                        return false;
                    }

                    for (int iAttr = 0; iAttr < attrCount; iAttr++) {
                        String attrname = xmlReader.getAttributeName(iAttr);
                        if (attrname.equals("src")) {
                            // A later datafile overwrites an earlier one, so with two datafile
                            // children only the second src survives.
                            datafileSrc = StringUtil.trim(xmlReader.getAttributeValue(iAttr));
                        }
                    }
                }
                // For a childless element the reader is still on its start tag after the
                // attributes are read; one step moves it to that element's end tag, so the loop's
                // nextTag then reaches the next sibling or the datasrc end tag.
                if (xmlReader.getEventType() != XmlPullParser.END_TAG) {
                    xmlReader.nextTag();
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Unmarshalling exception.", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean marshall(XMLWriter outxml) {

        // Output happens only when the base marshall returns false; in that case clipformat is
        // always written, and a null datafileSrc leaves out the datafile element.
        if (!super.marshall(outxml)) {
            try {
                outxml.startTag("datasrc");
                outxml.attribute("clipformat", clipFormat);
                if (datafileSrc != null) {
                    outxml.startTag("datafile");
                    outxml.attribute("src", datafileSrc);
                    outxml.endTag();
                }
                if (xRefFiles != null) {
                    for (String xfile : xRefFiles) {
                        outxml.startTag("xreffile");
                        outxml.attribute("src", xfile);
                        outxml.endTag();
                    }
                }
                outxml.endTag();
            } catch (IOException e) {
                LOGGER.warn("Marshalling i-drop exception. i-drop dwg file is:'" + datafileSrc + "'.", e);
                return false;
            }
        }
        return true;
    }

    public String getClipFormat() {
        conditionallyUnmarshall();
        return clipFormat;
    }

    public void setClipFormat(String clipFormat) {
        conditionallyUnmarshall();
        this.clipFormat = clipFormat;
    }

    public String getDatafileSrc() {
        conditionallyUnmarshall();
        return datafileSrc;
    }

    public void setDatafileSrc(String datafileSrc) {
        conditionallyUnmarshall();
        this.datafileSrc = datafileSrc;
    }

    public Collection<String> getXRefFiles() {
        conditionallyUnmarshall();
        return xRefFiles;
    }

    public void setXRefFiles(Collection<String> refFiles) {
        conditionallyUnmarshall();
        this.xRefFiles = refFiles;
    }

    /**
     * The set is created on first add, so a DataSrc with no cross-references keeps xRefFiles null
     * and marshall writes no xreffile elements.
     */
    public void addXRefFile(String refFile) {

        conditionallyUnmarshall();
        if (xRefFiles == null) {
            xRefFiles = new HashSet<String>();
        }

        xRefFiles.add(refFile);

    }

}
