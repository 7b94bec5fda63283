/*
 * Answers a request for a taxonomy's root category. execute requires exactly one parameter and
 * resolves it to a Taxonomy through the base class's getTaxonomy. It then asks that taxonomy for
 * its root and writes a GetRootResponse. A missing root gets a standard failure message logged at
 * warning level. Exceptions are caught, logged and written back as the failure message with the
 * exception text.
 */
package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.seek.api.core.response.GetRootResponse;
import com.evrinex.seek.common.taxonomy.Taxonomy;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * INetServerCommandHandler for GetRoot.  This returns the root category of a taxonomy.
 * 
 * 
 */
public class CommandGetRoot extends BaseTaxonomyCommand implements INetServerCommandHandler {
	
	public static final String COMMAND_GET_ROOT = "GetRoot";
	
	private static final Logger LOGGER = Logger.getLogger(CommandGetRoot.class);
	
	/** (non-Javadoc)
	 * @see com.evrinex.framework.net.INetServerCommandHandler#usage()
	 */
	@Override
	public String usage() {
		return COMMAND_GET_ROOT + "<taxonomy>";
	}
	
	/**
	 * @see com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang.String[], java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		try {
			// Exactly one argument is accepted, so a second parameter is rejected here rather than
			// ignored.
			if (params == null || params.length != 1) {
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + usage();
				LOGGER.error(msg);
				writeToOutStream(ds, msg);
				return;
			}
			
			// The name is used as received, with no unquoteParams step, unlike GetSiblings and the
			// pruned handlers.
			String taxonomyName = params[0];
			
			Taxonomy taxonomy = getTaxonomy(taxonomyName, ds);
			// getTaxonomy is handed the stream, and on null this method writes nothing more.
			if (taxonomy == null) {
				return;
			}
			
			TaxonomyCategory rootCategory = taxonomy.getRootCategory();
			if (rootCategory == null) {
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + "Could not find root category for " + taxonomyName;
				LOGGER.warn(msg);
				writeToOutStream(ds, msg);
				return;
			}
			
			writeToOutStream(ds, new GetRootResponse(rootCategory));
		
			
		} catch (Exception e) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage();
			LOGGER.error(msg, e);
			// Errors raised while writing the failure reply are dropped so the catch block itself
			// cannot throw.
			try {
				writeToOutStream(ds, msg);
			} catch (IOException ignore) {
			}
		}
	}
}
