/*
 * Pipeline message naming a file location and a clean flag, set through the constructors or
 * setters. The feedId, user and jodId fields are for reporting, start as null and are filled only
 * through their setters.
 */
package com.evrinex.search.common.pipeline.message;

import com.evrinex.framework.pipeline.message.MessageImpl;

public class WorkflowMessage extends MessageImpl {
  private String fileLocation;
  /**
   * Stays false unless the two-argument constructor or setClean sets it.
   */
  private boolean clean;

  // reporting related properties
  private String feedId;
  private String user;
  private String jodId;

  public WorkflowMessage(String fileLocation) {
    this.fileLocation = fileLocation;
  }

  public WorkflowMessage(String fileLocation, boolean clean) {
    this.fileLocation = fileLocation;
    this.clean = clean;
  }
  
  public String getFileLocation() {
    return fileLocation;
  }
  
  public void setFileLocation(String fileLocation) {
    this.fileLocation = fileLocation;
  }
  
  public boolean isClean() {
    return clean;
  }
  
  public void setClean(boolean clean) {
    this.clean = clean;
  }

  public String getFeedId() {
    return feedId;
  }

  public void setFeedId(String feedId) {
    this.feedId = feedId;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getJodId() {
    return jodId;
  }

  public void setJodId(String jodId) {
    this.jodId = jodId;
  }
}
