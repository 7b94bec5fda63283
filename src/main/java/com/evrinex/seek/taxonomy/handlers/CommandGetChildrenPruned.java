/*
 * Serves the GetChildrenPruned command. It takes a taxonomy or category id and a whole-hierarchy
 * flag, and asks PrunedTaxonomyCache for the pruned categories. It writes the XML form of a
 * GetChildrenPrunedResponse to the stream. The id goes straight to the cache without the
 * base-class taxonomy or category lookup. Any exception is logged and sent back as a failure
 * message.
 */
package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.seek.api.core.response.GetChildrenPrunedResponse;
import com.evrinex.seek.common.taxonomy.PrunedTaxonomyCache;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandGetChildrenPruned extends BaseTaxonomyCommand implements
		INetServerCommandHandler {
	public static final String COMMAND_GET_CHILDREN_PRUNED = "GetChildrenPruned";
	private static final Logger LOGGER = Logger.getLogger(CommandGetChildrenPruned.class);
	
	@Override
	public String usage() {
		return COMMAND_GET_CHILDREN_PRUNED + "[<taxonomy>|<category id>] <whole hierarchy: true or false>";
	}

	@Override
	public void execute(String[] params, DataOutputStream ds)
			throws IOException {
		try {
			// Counts the raw tokens. Quoted tokens merged by unquoteParams can leave fewer than
			// two, and that case is caught below.
			if (params == null || params.length < 2) {
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + this.usage();
				LOGGER.error(msg);
				writeToOutStream(ds, msg);
				return;
			}
			
			params = unquoteParams(params);
			
			//taxonomy or category
			String taxonomyOrcategoryId = params[0];
			
			//whole hierarchy 
			boolean wholeHierarchy = Boolean.parseBoolean(params[1]); 
			
			// Boolean.parseBoolean gives true only for "true" in any letter case. Any other flag
			// value means false.
			writeToOutStream(ds, new GetChildrenPrunedResponse(PrunedTaxonomyCache.getInstance().getPrunedCategories(taxonomyOrcategoryId, wholeHierarchy)).toXML());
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
