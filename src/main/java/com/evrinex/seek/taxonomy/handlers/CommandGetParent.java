package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.seek.api.core.response.GetParentResponse;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * INetServerCommandHandler for GetParent.  This returns a taxonomy category according to the following rules:
 * 
 * 1) If the given category is a leaf, return the parent
 * 2) If the given category is not a taxonomy leaf, return the given category (this enables navigation to the top)
 *
 */
public class CommandGetParent extends BaseTaxonomyCommand implements INetServerCommandHandler {
	
	public static final String COMMAND_GET_PARENT = "GetParent";
	
	private static final Logger LOGGER = Logger.getLogger(CommandGetParent.class);
	
	/** (non-Javadoc)
	 * @see com.evrinex.framework.net.INetServerCommandHandler#usage()
	 */
	@Override
	public String usage() {
		return COMMAND_GET_PARENT + "<taxonomy> <child category id or label>";
	}
	
	/**
	 * @see com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang.String[], java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {			
		try {
			// At least two parameters are needed. Any beyond the second are ignored.
			if (params == null || params.length < 2) {
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + usage();
				LOGGER.error(msg);
				writeToOutStream(ds, msg);
				return;
			}
			
			params = unquoteParams(params);
			String taxonomyName = params[0];
			String categoryIdOrLabel = params[1];
			
			// A null category ends the command with nothing more written here. The stream is
			// handed to the lookup as well.
			TaxonomyCategory category = getParentCategory(taxonomyName, categoryIdOrLabel, ds);
			if (category == null) {
				return;
			}
			
			writeToOutStream(ds, new GetParentResponse(category));
			
		} catch (Exception e) {
			
			// Any failure, including one in the lookup, reaches the client as the standard failure
			// message. getMessage() may be null, which gives "... - null".
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage();
			LOGGER.error(msg, e);
			try {
				// A second failure while writing is dropped, since the error is already logged.
				writeToOutStream(ds, msg);
			} catch (IOException ignore) {
			}
			
		}
	}
}
