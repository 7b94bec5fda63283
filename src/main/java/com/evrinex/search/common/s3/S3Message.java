package com.evrinex.search.common.s3;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.framework.xml.XMLWriterUtil;

import java.io.IOException;

public class S3Message extends Message {
  
  private String feedId;
  private String entryId;
  private String href;
  private String oldHref;
  private String rel;
  
  public S3Message(String id, String name, String description, AbstractMessage.Status status, Throwable exception) {
    super(id, name, description, status, exception);
  }
  
  @Override
  protected void innerToXML(XMLWriter xmlWriter) throws IOException {
    super.innerToXML(xmlWriter);
    XMLWriterUtil.addTextIfNotNull(xmlWriter, "feedId", this.feedId);
    XMLWriterUtil.addTextIfNotNull(xmlWriter, "entryId", this.entryId);
    XMLWriterUtil.addTextIfNotNull(xmlWriter, "href", this.href);
    XMLWriterUtil.addTextIfNotNull(xmlWriter, "oldHref", this.oldHref);
    XMLWriterUtil.addTextIfNotNull(xmlWriter, "rel", this.rel);
  }
  /**
   * @return Returns the entryId.
   */
  public String getEntryId() {
    return entryId;
  }
  /**
   * @param entryId
   *          The entryId to set.
   */
  public void setEntryId(String entryId) {
    this.entryId = entryId;
  }
  /**
   * @return Returns the feedId.
   */
  public String getFeedId() {
    return feedId;
  }
  /**
   * @param feedId
   *          The feedId to set.
   */
  public void setFeedId(String feedId) {
    this.feedId = feedId;
  }
  /**
   * @return Returns the href.
   */
  public String getHref() {
    return href;
  }
  /**
   * @param href
   *          The href to set.
   */
  public void setHref(String href) {
    this.href = href;
  }
  /**
   * @return Returns the rel.
   */
  public String getRel() {
    return rel;
  }
  /**
   * @param rel
   *          The rel to set.
   */
  public void setRel(String rel) {
    this.rel = rel;
  }
  
  /**
   * @return Returns the oldHref.
   */
  public String getOldHref() {
    return oldHref;
  }
  
  /**
   * @param oldHref The oldHref to set.
   */
  public void setOldHref(String oldHref) {
    this.oldHref = oldHref;
  }
  
}
