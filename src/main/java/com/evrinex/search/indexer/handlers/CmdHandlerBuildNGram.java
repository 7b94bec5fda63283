/*
 * Builds an n-gram file of a given degree from the summary and title of every processed entry,
 * either as a network command or through buildNGram. The generator for that degree collects
 * sentences while entries are read, then saves.
 */
package com.evrinex.search.indexer.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.lexicon.NGramGenerator;
import com.evrinex.seek.common.entry.Entry;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The network command handler for generating the NGrams.
 * 
 */
public class CmdHandlerBuildNGram implements INetServerCommandHandler {
	private static final Logger LOGGER = Logger.getLogger(CmdHandlerBuildNGram.class);
	
	/**
	 * The command to handle.
	 */
	public static final String COMMAND_BUILD_NGRAM = "BuildNGram";

	/**
	 * Returns the usage.
	 */
	public String usage() {
		return COMMAND_BUILD_NGRAM + " degree - builds the ngram file";
	}

	public static void buildNGram(int degree) throws IOException {
		XMLEntryReader reader = null;
		NGramGenerator ngramGen = NGramGenerator.getInstance(degree);
						
		try {
			reader = new XMLEntryReader(PropertiesManager.getProperties().getProperty("processed.entry.dir"));

			Entry entry = null;			
			while ((entry = reader.readEntry()) != null) {
				try {
					// If adding the summary throws, that entry's title is skipped too; the error
					// is logged and reading continues.
					ngramGen.addSentence(entry.getSummary());
					ngramGen.addSentence(entry.getTitle());
				} catch (Exception e) {
					LOGGER.error(e);
				}
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} finally {	
			// Saves in finally, so whatever was collected before a read failure is still written.
			ngramGen.save();
		}
	}

	public void execute(String[] params, DataOutputStream ds) throws IOException {
		try {
			// The first parameter is the degree; a missing or non-numeric value ends up as an
			// IOException.
			buildNGram(Integer.parseInt(params[0]));
			ds.writeBytes(NetServer.STANDARD_SUCCEESS_MESSAGE);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		} 
	}
}
