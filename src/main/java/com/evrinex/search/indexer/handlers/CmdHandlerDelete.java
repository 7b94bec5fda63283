/*
 * Deletes index documents whose ID field equals the given value, in response to the delete network
 * command.
 */
package com.evrinex.search.indexer.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.search.indexer.LuceneIndexer;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;

/**
 * The network command handler for deleting an entry from the index.
 * 
 */
public class CmdHandlerDelete implements INetServerCommandHandler {
	private static final Logger LOGGER = Logger.getLogger(CmdHandlerDelete.class);
	/**
	 * The command to handle.
	 */
	public static final String COMMAND_DELETE = "delete";
	
	/**
	 * Returns the usage.
	 */
	public String usage() {
		return COMMAND_DELETE + " <hash-feed-entry-id> - delete a document based on the entry/feed id";
	}
	
	/**
	 * Nothing is written to the output stream on success.
	 */
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		// At least one parameter is required; any after the first are ignored.
		if ((params == null) || (params.length == 0)) {
			throw new IOException("Missing <hash-feed-entry-id>");
		}

		// A Term matches the exact indexed value in the ID field.
		Term term = new Term("ID", params[0]);
		LuceneIndexer indexer = LuceneIndexer.getInstance(false);
		try {
			indexer.removeFromIndex(term);		
		} finally {
			// Index files are closed whether or not the removal succeeds.
			LuceneIndexer.closeAllIndexFiles();
		}
	}
}
