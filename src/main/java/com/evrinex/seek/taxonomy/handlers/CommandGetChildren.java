/*
 * Serves the GetChildren command. It takes a taxonomy and a category id or label, unquotes the
 * parameters, finds the category through the base class, and writes a GetChildrenResponse of the
 * category's children as one length-prefixed frame. Any exception is logged and sent back as a
 * failure message, and an IOException while sending that message is swallowed.
 */
package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.seek.api.core.response.GetChildrenResponse;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandGetChildren extends BaseTaxonomyCommand implements
		INetServerCommandHandler {
	public static final String COMMAND_GET_CHILDREN = "GetChildren";
	private static final Logger LOGGER = Logger.getLogger(CommandGetChildren.class);
	
	@Override
	public String usage() {
		return COMMAND_GET_CHILDREN + "<taxonomy> <category id or label>";
	}

	@Override
	public void execute(String[] params, DataOutputStream ds)
			throws IOException {
		try {
			// Counts the raw tokens. unquoteParams can merge quoted tokens into fewer, and an
			// index past the merged array is caught below.
			if (params == null || params.length < 2) {
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + this.usage();
				LOGGER.error(msg);
				writeToOutStream(ds, msg);
				return;
			}
			
			params = unquoteParams(params);
			
			String taxonomyName = params[0];
			String categoryIdOrLabel = params[1];
			TaxonomyCategory category = getCategory(taxonomyName, categoryIdOrLabel, ds);
			
			// Null means getCategory has already reported the failure on ds.
			if (category == null) {
				return;
			}
			
			writeToOutStream(ds, new GetChildrenResponse(category.getChildren()));
			return;
		} catch (Exception e) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - "
					+ e.getMessage();
			LOGGER.error(msg, e);
			try {
				writeToOutStream(ds, msg);
			}catch (IOException ie) {}
		}
		
	}
}
