package com.evrinex.search.common.pipeline.message;

import com.evrinex.seek.common.entry.Entry;

/**
 * An entry freshly extracted from a file, with the name to store it under and the cached link
 * of the source file.
 */
public class RawEntryMessage extends EntryMessage {

  private String filename;
  private String cachedLink;

  public RawEntryMessage(Entry entry) {
    super(entry);
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getCachedLink() {
    return cachedLink;
  }

  public void setCachedLink(String cachedLink) {
    this.cachedLink = cachedLink;
  }

}
