/*
 * Serializes validation Messages to UTF-8 XML and reads them back, and filters message lists for
 * the base reporter. reportValidationInformation writes a copy of the input with every
 * EntryValidationMessage removed. The fromXml variants return null unless the XML root
 * deserializes to Messages. processMessages drops EntryValidationMessages whose entry ID was
 * reported as orphaned earlier in the list.
 */
package com.evrinex.plato.validation.xls.reporting;

import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.plato.validation.reporting.BasePartAtomGenerationErrorReporter;
import com.evrinex.seek.common.validation.EntryValidationMessage;
import com.evrinex.seek.common.validation.OrphanedEntryValidationMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class XlsPartAtomGenerationErrorReporter extends BasePartAtomGenerationErrorReporter {

	static Logger LOGGER = Logger.getLogger(XlsPartAtomGenerationErrorReporter.class);

	/**
	 * Use this instance to serialize messages into XML.
	 */
	private static com.thoughtworks.xstream.XStream xtream = null;
	static {
		xtream = XStream.getXStream();
		// The aliases give the Messages root and each Message element short tag names, and fromXml
		// depends on the same aliases to read them back.
		xtream.alias("Messages", Messages.class);
		xtream.alias("Message", Message.class);
	}
	
	public static final String ENCODER = "utf-8";

	/**
	 * Returns null when the encoding is unsupported; otherwise the copy keeps the input's id, name
	 * and description but none of its entry-level messages.
	 */
	@Override
	public byte[] reportValidationInformation(Messages messages) {
		byte[] info = null;

		ByteArrayOutputStream output = null;
		OutputStreamWriter writer = null;
		try {
			output = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(output, ENCODER);

			Messages nonEntryValidationMessages =  new Messages(messages.getId(), messages.getName(), messages.getDescription());
			List<Message> inputMessageList = messages.getMessages();
			
			for (Message message: inputMessageList) {
				if ( !(message instanceof EntryValidationMessage))
					nonEntryValidationMessages.addMessage(message);
			}
			
			xtream.toXML(nonEntryValidationMessages, writer);
			info = output.toByteArray();
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					/* Nothing to do */
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					/* Nothing to do */
				}
			}
		}

		return info;

	}

	/**
	 * Returns null when the root object is not Messages or the encoding is unsupported; parse
	 * errors from XStream propagate to the caller.
	 */
	public static Messages fromXml(byte[] xmlAsBytes) {
		Messages messages = null;

		InputStreamReader reader = null;
		ByteArrayInputStream input = null;
		try {
			input = new ByteArrayInputStream(xmlAsBytes);
			reader = new InputStreamReader(input, ENCODER);
			Object obj = xtream.fromXML(reader);
			if (obj instanceof Messages) {
				messages = (Messages) obj;
			}
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					/* Nothing to do */
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					/* Nothing to do */
				}
			}
		}

		return messages;
	}

	/**
	 * Reads with XStream's own charset handling rather than ENCODER and leaves the stream open for
	 * the caller to close.
	 */
	public static Messages fromXml(InputStream is) {
		Messages messages = null;

		Object obj = xtream.fromXML(is);
		if (obj instanceof Messages) {
			messages = (Messages) obj;
		}

		return messages;
	}
	
	/**
	 * Order matters: only entry messages after the orphan message are removed, e.g. [Entry(X),
	 * Orphan(X), Entry(X)] keeps the first two and drops the third. Entry messages with an empty
	 * ID and the orphan messages themselves are always kept.
	 */
	@Override
	protected Messages processMessages(Messages messages) {
		List<Message> messageList = messages.getMessages();
		HashSet<String> orphanedEntriesSet = new HashSet<String>();
		Messages returnMessages = new Messages(messages.getId(), messages.getName(), messages.getDescription());

		try {
			boolean canAdd = true;

			for (Message message : messageList) {

				canAdd = true;
				if (message instanceof EntryValidationMessage) {

					String entryID = ((EntryValidationMessage) message)
							.getEntryID();

					if (!StringUtil.isEmpty(entryID))
						canAdd = !orphanedEntriesSet.contains(entryID);

				} else if (message instanceof OrphanedEntryValidationMessage) {

					orphanedEntriesSet
							.add(((OrphanedEntryValidationMessage) message)
									.getEntryID());
				}

				if (canAdd)
					returnMessages.addMessage(message);
			}

		} catch (Exception ignore) {
			// On any failure the unfiltered input is returned instead of a partial list.
			returnMessages = messages;
		} finally {
			orphanedEntriesSet.clear();
			orphanedEntriesSet = null;
		}
		
		return returnMessages;
	}

}
