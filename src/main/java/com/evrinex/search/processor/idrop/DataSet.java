/*
 * Maps a dataset element to one default source and a set of DataSrc children, reading and writing
 * it through the lazy-marshalling base class. Every accessor calls conditionallyUnmarshall before
 * touching a field, so the base class can parse the XML given to the string constructor before any
 * value is read or replaced. unmarshall reads the defaultsrc attribute and builds each datasrc
 * child as its own DataSrc from that child's inner XML. marshall writes the same shape back, and
 * IDrop nests these objects inside its package element.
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
 * One selectable item in a package
 * 
 */

public class DataSet extends LazyMarshalled {
    private static final Logger LOGGER = Logger.getLogger(DataSet.class);

    String defaultSrc;
    Collection<DataSrc> datafiles;

    public DataSet() {
    }

    public DataSet(String xml) {
        super(xml);
    }

    @Override
	public boolean marshall(XMLWriter outxml) {
        // The dataset element is written here only when the base marshall returns false; with no
        // sources the children are skipped, giving an element that carries only defaultsrc.
        if (!super.marshall(outxml))
        {
        	try
	        {
	            outxml.startTag("dataset");
	            outxml.attribute("defaultsrc", getDefaultSrc());
	            if (datafiles != null) {
	                for (DataSrc ds : datafiles) {
	                    ds.marshall(outxml);
	                }
	            }
	            outxml.endTag();
	        }
	        catch (IOException e)
	        {
	            LOGGER.warn("Marshalling i-drop exception. i-drop dwg file is:'" + defaultSrc + "'.", e);
	            return false;
	        }
        }
        return true;
    }

    public boolean unmarshall(XMLReader xmlReader) {
        try {
            // The reader must already sit on a dataset start tag; the name test ignores case, so
            // DataSet or DATASET also match.
            if (xmlReader.getEventType() != XmlPullParser.START_TAG || !"dataset".equalsIgnoreCase(xmlReader.getName())) {
                return false;
            }

            // process the attributes
            int attrCount = xmlReader.getAttributeCount();
            // Only a start tag with no attributes at all fails; one whose attributes lack
            // defaultsrc succeeds with defaultSrc left null, and IDrop then leaves that dataset
            // out.
            if (attrCount == 0) {
                return false;
            }

            for (int iAttr = 0; iAttr < attrCount; iAttr++) {
                String attrname = xmlReader.getAttributeName(iAttr);
                if (attrname.equals("defaultsrc")) {
                    defaultSrc = StringUtil.trim(xmlReader.getAttributeValue(iAttr));
                }
            }

            // process data src
            while (xmlReader.nextTag() != XmlPullParser.END_TAG) {
                if (xmlReader.isElement("datasrc")) {

                    // A child without a datafile src is dropped, so a datasrc holding only
                    // xreffile entries never reaches the set.
                    DataSrc ds = new DataSrc(xmlReader.getInnerXml());
                    if (ds.getDatafileSrc() != null) {
                        addDataFile(ds);
                    }
                }
            }
            if (xmlReader.getEventType() != XmlPullParser.END_TAG) {
                xmlReader.nextTag();
            }

        } catch (Exception e) {
            LOGGER.warn("Unmarshalling exception.", e);
            return false;
        }
        return true;
    }

    public Collection<DataSrc> getDatafiles() {
        conditionallyUnmarshall();
        return datafiles;
    }

    public void setDatafiles(Collection<DataSrc> datafiles) {
        conditionallyUnmarshall();
        this.datafiles = datafiles;
    }

    public void addDataFile(DataSrc dataFile) {
        conditionallyUnmarshall();
        // The set is created on first add; as a HashSet it does not keep insertion order when
        // marshalled, and an object already present by equals is not added twice.
        if (datafiles == null)
            datafiles = new HashSet<DataSrc>();

        datafiles.add(dataFile);
    }

    public String getDefaultSrc() {
        conditionallyUnmarshall();
        return defaultSrc;
    }

    public void setDefaultSrc(String defaultSrc) {
        conditionallyUnmarshall();
        this.defaultSrc = defaultSrc;
    }

}
