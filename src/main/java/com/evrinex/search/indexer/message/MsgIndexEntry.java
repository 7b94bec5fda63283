/*
 * Serializes one entry to an XML document in memory and publishes that text as a queue message on
 * the MsgIndexEntry topic. broadcast does nothing when the entry is null. It logs any failure
 * instead of throwing it.
 */
package com.evrinex.search.indexer.message;

import com.evrinex.framework.queue.Message;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.seek.common.entry.Entry;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class MsgIndexEntry {
	public static String TOPIC_INDEX_ENTRY = "MsgIndexEntry";
	static Logger logger = Logger.getLogger(MsgIndexEntry.class);

	Entry entry = null;

	public MsgIndexEntry(Entry entry) {
		this.entry = entry;
	}

	public void broadcast() {
		XMLWriter xmlMarshall = null;
		Writer sw = null;
		String entryStr = null;
		try {
			if (this.entry != null) {
				sw = new CharArrayWriter();
				xmlMarshall = new XMLWriter(sw);
				xmlMarshall.startDocument("UTF-8", false);
				// Both prefixes are registered before the entry is marshalled. The Atom namespace
				// is the default, with the empty prefix.
				xmlMarshall.setPrefix("A", "urn:schemas-autodesk-com:partatom");
				xmlMarshall.setPrefix("", "http://www.w3.org/2005/Atom");
				this.entry.marshall(xmlMarshall);
				xmlMarshall.endDocument();
				xmlMarshall.flush();
				entryStr = sw.toString();
				Message msg = new Message(TOPIC_INDEX_ENTRY, entryStr);
				msg.broadcast();
			}
		} catch (Exception ex) {
			// If the failure happens before the text is complete, the partial buffer contents are
			// logged instead.
			logger.error("Failed to broadcast message: " + (entryStr != null ? entryStr : sw), ex);
		} finally {
			if (xmlMarshall != null) {
				try {
					xmlMarshall.close();
				} catch (IOException ex1) {
				}
			}
			if (sw != null) {
				try {
					sw.close();
				} catch (IOException e) {
				}
			}
		}

	}

}
