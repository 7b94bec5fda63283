/*
 * Builds the lexicon from all processed entries, either as a network command or by a direct call
 * to buildLexicon. Each entry read from the processed entry directory is fed to the lexicon
 * extractor, and the lexicon is saved once at the end.
 */
package com.evrinex.search.indexer.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.indexer.IndexEntryExtractor;
import com.evrinex.search.lexicon.Lexicon;
import com.evrinex.seek.common.entry.Entry;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CmdHandlerBuildLexicon implements INetServerCommandHandler {	
	private static final Logger LOGGER = Logger.getLogger(CmdHandlerBuildLexicon.class);
	
	public static final String COMMAND_BUILD_LEXICON = "BuildLexicon";
	
	@Override
	public String usage() {
		return COMMAND_BUILD_LEXICON + " - builds the lexicon file";
	}

	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		ProcessorChain processor = null; 

		try {
			buildLexicon();
			ds.writeBytes(NetServer.STANDARD_SUCCEESS_MESSAGE);
		} catch (Exception e) {
			// Any failure, including one while writing the success reply, becomes an IOException
			// carrying only the original message.
			throw new IOException(e.getMessage());
		} 
	}

	public static int buildLexicon() throws IOException {
		XMLEntryReader reader = null;		
		reader = new XMLEntryReader(PropertiesManager.getProperties().getProperty("processed.entry.dir"));
		
		Entry entry = null;
		int count = 0;
		while ((entry = reader.readEntry()) != null) {				
			try {
				IndexEntryExtractor.extractLexicon(entry);
			} catch (Exception e) {
				// A failing entry is logged and skipped but still counted.
				LOGGER.error("Skipping entry.." + entry.getId(), e);
			}
			count++;
		}		
		Lexicon.save();
		// The count covers every entry read, so 10 entries with 2 failures returns 10.
		return count;
	}	
}
