package com.evrinex.cv.extractor.dispatchers;

import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Link;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Wrap the conversion item to be send to queue in message format.
 * 
 */
public class ConversionItem {
    private String linkXML;;

    private String outputFolder;

    private String feedID;

    private String bucket;

    /**
     * Create a Conversion item from the message raw data.
     * 
     * @param linkXML
     *            - the message raw data.
     * @param outputFolder
     *            - the output folder.
     * @param feedID
     *            - the feed UID.
     * @param bucket
     *            - the output bucket.
     */
    public ConversionItem(String linkXML, String outputFolder, String feedID, String bucket) {
        this.linkXML = linkXML;
        this.outputFolder = outputFolder;
        this.feedID = feedID;
        this.bucket = bucket;
    }

    /**
     * Gets the output folder
     * 
     * @return output folder string
     */
    public String getOutputFolder() {
        return outputFolder;
    }

    /**
     * Sets the output folder
     * 
     * @param outputFolder
     *            output folder to set
     */
    public void setOutputFolder(String outputFolder) {
        this.outputFolder = outputFolder;
    }

    /**
     * Gets the feed UID
     * 
     * @return string containing the feed UID
     */
    public String getFeedID() {
        return feedID;
    }

    /**
     * Sets the feed UID
     * 
     * @param feedID
     *            feedID to set
     */
    public void setFeedID(String feedID) {
        this.feedID = feedID;
    }

    /**
     * Gets the link in XML format
     * 
     * @return link in xml format
     */
    public String getLinkXML() {
        return linkXML;
    }

    /**
     * Sets the link in XML format
     * 
     * @param linkXML
     *            String containing link in XML format
     */
    public void setLinkXML(String linkXML) {
        this.linkXML = linkXML;
    }

    /**
     * Utility method to get the Link object represented by this item instance.
     * 
     * @return link object generated from the xml contained in this item
     * @throws IOException
     */
    public Link getLink() throws IOException, XmlPullParserException {
        return XMLEntryUtil.xmlToLink(linkXML);
    }

    /**
     * Gets the output bucket name
     * @return the output bucket name
     */
    public String getBucket() {
        return bucket;
    }
}
