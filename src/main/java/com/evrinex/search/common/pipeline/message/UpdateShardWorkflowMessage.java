/*
 * Extends the workflow message with a second file location, so one message names both the file to
 * add (kept as the parent's file location) and the file to remove.
 */
package com.evrinex.search.common.pipeline.message;

public class UpdateShardWorkflowMessage extends WorkflowMessage {

  
  private String removeFileLocation = null;
  
  /**
   * In this form the clean flag keeps the parent's default of false; use the three-argument
   * constructor to set it.
   */
  public UpdateShardWorkflowMessage(String addFileLocation, String removeFileLocation) {
    super(addFileLocation);
    this.removeFileLocation = removeFileLocation;
  }
  
  public UpdateShardWorkflowMessage(String addFileLocation, boolean clean, String removeFileLocation) {
    super(addFileLocation, clean);
    this.removeFileLocation = removeFileLocation;
  }
  
  public void setRemoveFileLocation(String removeFileLocation) {
    this.removeFileLocation = removeFileLocation;
  }
  
  public String getRemoveFileLocation() {
    return this.removeFileLocation;
  }

}
