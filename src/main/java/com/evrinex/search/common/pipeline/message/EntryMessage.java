package com.evrinex.search.common.pipeline.message;

import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.seek.common.entry.Entry;

/**
 * Carries one entry down a processor chain. The entry is stored under the ENTRY_OBJECT key, so the
 * processors that read a MapMessage find it too.
 */
public class EntryMessage extends MapMessage {

  public static final String ENTRY_OBJECT = "ENTRY_OBJECT";

  public EntryMessage(Entry entry) {
    setEntry(entry);
  }

  public Entry getEntry() {
    return (Entry) getValue(ENTRY_OBJECT);
  }

  public void setEntry(Entry entry) {
    setValue(ENTRY_OBJECT, entry);
  }

}
