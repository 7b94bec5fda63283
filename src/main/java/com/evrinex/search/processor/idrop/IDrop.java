/*
 * Models the package root of an i-drop document: one proxy image source plus a set of DataSet
 * entries, each holding DataSrc children. addDwgDataset builds the common case in code, a dataset
 * whose default source and single DWG data file share one path. unmarshall reads the package
 * element and hands each dataset child to DataSet as inner XML. marshall writes the proxy element
 * first and then every dataset, and the accessors call conditionallyUnmarshall before using
 * fields.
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
 * The top level object of an idrop re-presentation
 * 
 */

public class IDrop extends LazyMarshalled {

    private static final Logger LOGGER = Logger.getLogger(IDrop.class);

    /**
     * Starts as the placeholder from Constants, so a package marshalled without a proxy source
     * writes that placeholder as the proxy defaultsrc.
     */
    private String proxySrc = Constants.PROXY_SRC_STUB;
    private Collection<DataSet> datasets;

    public IDrop() {
    }

    public IDrop(String xmlBlock) {
        super(xmlBlock);
    }

    public Collection<DataSet> getDataset() {
        conditionallyUnmarshall();
        return datasets;
    }

    public void setDatasetSrc(Collection<DataSet> datasets) {
        conditionallyUnmarshall();
        this.datasets = datasets;
    }

    public String getProxySrc() {
        conditionallyUnmarshall();
        return proxySrc;
    }

    public void setProxySrc(String proxySrc) {
        conditionallyUnmarshall();
        this.proxySrc = proxySrc;
    }

    public void addDwgDataset(String proxyFile, String dwgFile) {
        conditionallyUnmarshall();
        // A null proxyFile keeps the current proxy source, so further datasets can be added
        // without changing it.
        if (proxyFile != null) {
            setProxySrc(proxyFile);
        }

        DataSet dataSet = new DataSet();

        // One path serves both as the dataset default and as its DWG data file; for example
        // addDwgDataset(null, "a.dwg") yields a dataset with defaultsrc a.dwg and one datasrc of
        // format CF_IDROP.dwg pointing at a.dwg.
        dataSet.setDefaultSrc(dwgFile);

        DataSrc dataSrc = new DataSrc();

        dataSrc.setDatafileSrc(dwgFile);
        dataSrc.setClipFormat(Constants.DWG_CLIP_FORMAT);

        dataSet.addDataFile(dataSrc);

        this.addDataSet(dataSet);
    }

    public String getFirstSrc() {
        conditionallyUnmarshall();
        Collection<DataSet> dss = this.getDataset();
        if (dss != null && dss.size() != 0) {
            // Since datasets is a HashSet, "first" is whichever element the iterator yields first,
            // not necessarily the earliest added; a null or empty collection returns null.
            DataSet ds = dss.toArray(new DataSet[0])[0];
            return ds.getDefaultSrc();
        }

        return null;
    }

    @Override
    public boolean marshall(XMLWriter outxml) {

        if (!super.marshall(outxml)) {

            try {
                // When written here, the package always holds exactly one proxy element, placed
                // before the datasets.
                outxml.startTag("package");
                outxml.startTag("proxy");
                outxml.attribute("defaultsrc", getProxySrc());
                outxml.endTag();

                if (datasets != null) {
                    for (DataSet ds : datasets) {
                        ds.marshall(outxml);
                    }
                }

                outxml.endTag();
            } catch (IOException e) {
                LOGGER.warn("Marshalling i-drop exception. i-drop proxy file is:'" + proxySrc + "'.", e);
                return false;
            }

        }
        return true;
    }

    public boolean unmarshall(XMLReader xmlReader) {

        try {
            // accepts the package element at START_DOCUMENT as well as at START_TAG
            if ((xmlReader.getEventType() == XmlPullParser.START_DOCUMENT || xmlReader.getEventType() == XmlPullParser.START_TAG) && "package".equalsIgnoreCase(xmlReader.getName())) {

                // process the elements
                while (xmlReader.nextTag() != XmlPullParser.END_TAG) {
                    if (xmlReader.isElement("dataset")) {

                        DataSet ds = new DataSet(xmlReader.getInnerXml());
                        // A dataset without defaultsrc is parsed but not added to the package.
                        if (ds.getDefaultSrc() != null) {
                            addDataSet(ds);
                        }

                    } else if (xmlReader.isElement("proxy")) {
                        // process the attributes
                        int attrCount = xmlReader.getAttributeCount();
                        // A proxy element with no attributes fails the whole package parse, even
                        // though datasets read before it stay in the field.
                        if (attrCount == 0) {
                            return false;
                        }

                        for (int iAttr = 0; iAttr < attrCount; iAttr++) {
                            String attrname = xmlReader.getAttributeName(iAttr);
                            if (attrname.equals("defaultsrc")) {
                                proxySrc = StringUtil.trim(xmlReader.getAttributeValue(iAttr));
                            }
                        }
                    }
                    // Same step as in DataSrc: moves a childless proxy from its start tag to its
                    // end tag so the loop's nextTag finds the next child.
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
     * Used both while parsing and by addDwgDataset; the set is created on first add, and an equal
     * DataSet added again leaves it unchanged.
     */
    public void addDataSet(DataSet ds) {

        conditionallyUnmarshall();

        if (datasets == null) {
            datasets = new HashSet<DataSet>();
        }

        datasets.add(ds);
    }

}
