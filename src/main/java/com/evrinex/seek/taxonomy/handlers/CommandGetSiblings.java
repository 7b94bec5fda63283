/*
 * Returns the children of the category that getParentCategory resolves from a taxonomy name and a
 * category id or label, written as a GetSiblingsResponse. Parameters must number at least two and
 * are unquoted before use. Any exception is logged and sent back as the standard failure message
 * with its text.
 */
package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.seek.api.core.response.GetSiblingsResponse;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * INetServerCommandHandler for GetSiblings.  This returns the children of the parent category
 * resolved for the given category.
 * 
 * 
 */
public class CommandGetSiblings extends BaseTaxonomyCommand implements INetServerCommandHandler {
	
	public static final String COMMAND_GET_SIBLINGS = "GetSiblings";
	
	private static final Logger LOGGER = Logger.getLogger(CommandGetSiblings.class);
	
	/**
	 * Return the command usage string
	 */
	@Override
	public String usage() {
		return COMMAND_GET_SIBLINGS + "<taxonomy> <category id or label>";
	}
	
	/**
	 * @see com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang.String[], java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		try {
			// Fewer than two parameters get the usage text; any beyond the second are ignored.
			if (params == null || params.length < 2) {
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + usage();
				LOGGER.error(msg);
				writeToOutStream(ds, msg);
				return;
			}
			
			params = unquoteParams(params);
			String taxonomyName = params[0];
			String categoryIdOrLabel = params[1];
			
			TaxonomyCategory category = getParentCategory(taxonomyName, categoryIdOrLabel, ds);
			// A null category ends the call with nothing more written here; the stream was already
			// passed to getParentCategory.
			if (category == null) {
				return;
			}
			
			// The siblings are taken as the resolved category's children, so the result depends
			// entirely on which category getParentCategory picks.
			writeToOutStream(ds, new GetSiblingsResponse(category.getChildren()));
			
		} catch (Exception e) {
			
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage();
			LOGGER.error(msg, e);
			try {
				writeToOutStream(ds, msg);
			} catch (IOException ignore) {
			}
			
		}
	}
}
