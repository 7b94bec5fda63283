/*
 * Drops entries from the chain whose id contains any id listed in an exclusion file, which is
 * loaded once in the constructor. A dropped message is returned without reaching the next
 * processor; all other messages go on.
 */
package com.evrinex.search.processor.pipeline;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChainTransactional;
import com.evrinex.framework.pipeline.message.MapMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class EntryRemoval extends ProcessorChainTransactional {
	private static final Logger LOGGER = 
		Logger.getLogger(EntryRemoval.class);

	private final Collection<String> excludedEntryIds;
	/**
	 * Running count shown in the log; it starts at 1 and is read before incrementing, so the first
	 * excluded entry logs 1.
	 */
	private int excludedEntriesNumber;


	/**
	 * Each trimmed, non-blank line is one id, and duplicates collapse in the set. On a read error
	 * the ids read so far are kept, and a missing or empty path leaves the set empty, so process
	 * forwards every message.
	 */
	public EntryRemoval(Processor nextProcessor, String entryExclusionFile) {
		super(nextProcessor);
		this.excludedEntryIds = new HashSet<String>();
		this.excludedEntriesNumber = 1;
		if(!StringUtil.isEmpty(entryExclusionFile)) {
			File f = new File(entryExclusionFile);
			if(f.exists()) {
				LOGGER.info("File was found: " + entryExclusionFile);
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(f));
					String line = null;
					// Read exclusion entry ids from file line by line.
					while((line = reader.readLine()) != null) {
						String entryId = line.trim();
						if(!StringUtil.isEmpty(entryId)) {
							this.excludedEntryIds.add(entryId);
						}
					}
				} catch(IOException e) {
					LOGGER.warn("Error reading from file: '" + entryExclusionFile + "'.", e);
				} finally {
					try {
						if(reader != null) {
							reader.close();
						}
					} catch(Exception e) {
						// do nothing
					}
				}
			} else {
				LOGGER.warn("Exclusion entry file not found -- make sure it is in the classpath." +
						entryExclusionFile);
			}
		}
	}


	public Message process(Message m) throws ProcessorException {
		// If the exclusion list is empty nothing needs to be done.
		if(m instanceof MapMessage && !this.excludedEntryIds.isEmpty()) {
			MapMessage msg = (MapMessage) m;
			Entry entry = (Entry) msg.getValue("ENTRY_OBJECT");
			if(entry != null && !StringUtil.isEmpty(entry.getId())) {
				for(String exclusionEntryId: this.excludedEntryIds) {
					// Substring match: an excluded id 'abc' also excludes an entry with id
					// 'x-abc-1'.
					if(entry.getId().contains(exclusionEntryId)) {
						LOGGER.info("The entry id: '" + entry.getId() + "' will not be processed.\n" +
								"Total number of entries excluded is: '" + (this.excludedEntriesNumber++) + "'.");
						return m;						
					}
				}

				// If item is null the entry is invalid and has to be removed from the index.
				if(entry.getItem() == null) {
					return m;
				}
			}
		}

		if(getNextProcessor() != null) {
			return getNextProcessor().process(m);
		} else {
			return m;
		}
	}
}
