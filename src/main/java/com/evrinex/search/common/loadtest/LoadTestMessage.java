package com.evrinex.search.common.loadtest;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.framework.xml.XMLWriterUtil;

import java.io.IOException;

/**
 * Report message that adds download details after the base Message XML.
 */
public class LoadTestMessage extends Message {

    private String feedId;
    private String entryId;
    private String href;
    /**
     * -1 marks a numeric field as unset, and innerToXML then omits its element. A real value of -1
     * therefore cannot appear in the output.
     */
    private int contentLength = -1;
    private long timeForDownload = -1;
    private int rpm = -1;

    public LoadTestMessage(String id, String name, String description, AbstractMessage.Status status, Throwable exception){
        super(id, name, description, status, exception);
    }

    protected void innerToXML(final XMLWriter xmlWriter) throws IOException{
        // Base fields are written first, so these elements always follow them.
        super.innerToXML(xmlWriter);
        // String fields are omitted when null.
        XMLWriterUtil.addTextIfNotNull(xmlWriter, "feedId", feedId);
        XMLWriterUtil.addTextIfNotNull(xmlWriter, "entryId", entryId);
        XMLWriterUtil.addTextIfNotNull(xmlWriter, "href", href);
        if (contentLength != -1)
          XMLWriterUtil.addTextIfNotNull(xmlWriter, "contentLength", Integer.toString(contentLength));
        if (timeForDownload != -1)
          XMLWriterUtil.addTextIfNotNull(xmlWriter, "timeForDownload", Long.toString(timeForDownload));
        if (rpm != -1)
          XMLWriterUtil.addTextIfNotNull(xmlWriter, "rpm", Integer.toString(rpm));
    }

    /**
     * @return the entryId
     */
    public String getEntryId() {
        return entryId;
    }

    /**
     * @param entryId the entryId to set
     */
    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * @return the feedId
     */
    public String getFeedId() {
        return feedId;
    }

    /**
     * @param feedId the feedId to set
     */
    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    /**
     * @return the href
     */
    public String getHref() {
        return href;
    }

    /**
     * @param href the href to set
     */
    public void setHref(String href) {
        this.href = href;
    }

    /**
     * @return the contentLength
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * @param contentLength the contentLength to set
     */
    public void setContentLength(int contentLength) {
        // Setting -1 removes contentLength from the XML output.
        this.contentLength = contentLength;
    }

    /**
     * @return the timeForDownload
     */
    public long getTimeForDownload() {
        return timeForDownload;
    }

    /**
     * @param timeForDownload the timeForDownload to set
     */
    public void setTimeForDownload(long timeForDownload) {
        // Setting -1 removes timeForDownload from the XML output.
        this.timeForDownload = timeForDownload;
    }

    /**
     * @return the rpm
     */
    public int getRpm() {
        return rpm;
    }

    /**
     * @param rpm the rpm to set
     */
    public void setRpm(int rpm) {
        // Setting -1 removes rpm from the XML output.
        this.rpm = rpm;
    }

}
