/*
 * Carries one key/value pair through the pipeline, tagged with the feed id and entry UID it
 * belongs to, plus an optional link type and original link metadata. The constructors chain into
 * one another, so the four-argument form leaves both link type and metadata null and the
 * five-argument form leaves only the metadata null; every field can be changed later through its
 * setter.
 */
package com.evrinex.search.common.pipeline.message;

import com.evrinex.framework.pipeline.message.KeyValueMessage;

public class EntryLinkMessage extends KeyValueMessage {
  
  /**
   * Named link type values; nothing in this class checks that linkType is one of them.
   */
  public static final String THUMBNAIL = "thumb";
  public static final String LOGO = "logo";
  public static final String FEEDLOGO = "feedlogo";
  
  private String entryUID;
  private String linkType;
  private String feedId;
  private String linkOriginalMetaData;
  
  public EntryLinkMessage(String feedId, String entryUID, String key, String value) {
    this(feedId, entryUID, key, value, null);
  }
  
  public EntryLinkMessage(String feedId, String entryUID, String key, String value, String linkType) {
    super(key, value);
    this.entryUID = entryUID;
    this.linkType = linkType;    
    this.feedId = feedId;
  }

  /**
   * Delegates to the five-argument constructor and then sets the metadata, which the other two
   * constructors leave null.
   */
  public EntryLinkMessage(String feedId, String entryUID, String key, String value, String linkType, String linkOriginalMetaData) {
    this(feedId, entryUID, key, value, linkType);
    this.linkOriginalMetaData = linkOriginalMetaData;
  }

  public String getEntryUID() {
    return entryUID;
  }
  
  public void setEntryUID(String entryUID) {
    this.entryUID = entryUID;
  }
  
  public String getLinkType() {
    return linkType;
  }
  
  public void setLinkType(String linkType) {
    this.linkType = linkType;
  }

  public String getFeedId() {
    return feedId;
  }

  public void setFeedId(String feedId) {
    this.feedId = feedId;
  }

  public String getLinkOriginalMetaData() {
    return linkOriginalMetaData;
  }

  public void setLinkOriginalMetaData(String linkOriginalMetaData) {
    this.linkOriginalMetaData = linkOriginalMetaData;
  }

}
