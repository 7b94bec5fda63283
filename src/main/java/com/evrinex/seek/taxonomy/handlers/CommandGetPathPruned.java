/*
 * Answers a pruned-path request for one category. execute checks that at least one parameter
 * arrived, unquotes them, and takes the first as a category id; a value with a "catName:" prefix
 * is first swapped for the id of the category Query resolves from the name. The id goes to the
 * shared PrunedTaxonomyCache instance, and its path categories are wrapped in a
 * GetPathPrunedResponse and written as XML. Any exception in these steps is logged and reported on
 * the same stream as the standard failure message followed by the exception text.
 */
package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.response.GetPathPrunedResponse;
import com.evrinex.seek.common.taxonomy.PrunedTaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * INetServerCommandHandler for GetPathPruned.  This function returns the pruned path categories for a given category.
 * 
 * 
 */
public class CommandGetPathPruned extends BaseTaxonomyCommand implements INetServerCommandHandler {
	
	public static final String COMMAND_GET_PATH_PRUNED = "GetPathPruned";
	
	private static final Logger LOGGER = Logger.getLogger(CommandGetPathPruned.class);
	
	/** (non-Javadoc)
	 * @see com.evrinex.framework.net.INetServerCommandHandler#usage()
	 */
	@Override
	public String usage() {
		return COMMAND_GET_PATH_PRUNED + "[<taxonomy>|<category id>]";
	}
	
	/**
	 * @see com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang.String[], java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		try {
			// Only the first parameter is read and any extras are ignored; an empty array gets the
			// usage text instead.
			if (params == null ||params.length == 0) {
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + usage() ;
				LOGGER.error(msg);
				writeToOutStream(ds, msg);
				return;
			}
			params = unquoteParams(params);
			String categoryId = params[0];
			
			// "catName:<name>" is resolved to the matching category id
			if (categoryId.startsWith("catName:"))
	         {
	            // "catName".length() + 1 is 8, so the colon goes too: "catName:Books" leaves
	            // "Books". If no category matches, that bare name is what reaches the cache.
	            categoryId = categoryId.substring("catName".length() + 1);
	            TaxonomyCategory cat = Query.parseCategoryNameParameter(categoryId);
	            if (cat != null)
	            {
	               categoryId = cat.getId();
	            }
	         }
			
			// Unlike GetRoot and GetSiblings, this handler turns the response into XML itself
			// before writing it.
			writeToOutStream(ds, new GetPathPrunedResponse(PrunedTaxonomyCache.getInstance().getPathCategories(categoryId)).toXML());
		
			
		} catch (Exception e) {
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage();
			LOGGER.error(msg, e);
			try {
				// A write failure while reporting an error is swallowed, so execute does not throw
				// from its own failure path.
				writeToOutStream(ds, msg);
			} catch (IOException ignore) {
			}
		}
	}
}
