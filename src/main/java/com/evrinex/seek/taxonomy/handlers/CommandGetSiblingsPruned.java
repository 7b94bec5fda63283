/*
 * Answers a pruned-siblings request for one category. After checking for at least one parameter
 * and unquoting, it takes the first as a category id, and a "catName:"-prefixed value is first
 * replaced by the id of the category Query resolves from the name. The shared PrunedTaxonomyCache
 * instance supplies the sibling categories, which are wrapped in a GetSiblingsPrunedResponse and
 * written as XML. Exceptions are logged and reported on the stream as the standard failure message
 * with the exception text.
 */
package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.framework.net.NetServer;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.response.GetSiblingsPrunedResponse;
import com.evrinex.seek.common.taxonomy.PrunedTaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * INetServerCommandHandler for GetSiblingsPruned.  This function returns the pruned sibling categories
 * of the given category.
 * 
 * 
 */
public class CommandGetSiblingsPruned extends BaseTaxonomyCommand implements INetServerCommandHandler {
	
	public static final String COMMAND_GET_SIBLINGS_PRUNED = "GetSiblingsPruned";
	
	private static final Logger LOGGER = Logger.getLogger(CommandGetSiblingsPruned.class);
	
	/**
	 * Return the command usage string
	 */
	@Override
	public String usage() {
		return COMMAND_GET_SIBLINGS_PRUNED + "[<category id>]";
	}
	
	/**
	 * @see com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang.String[], java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		try {
			if (params == null || params.length == 0) {
				String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + usage();
				LOGGER.error(msg);
				writeToOutStream(ds, msg);
				return;
			}
			
			params = unquoteParams(params);
			// Only this first parameter is used; any others are ignored.
			String categoryId = params[0];
			
			// "catName:<name>" is resolved to the matching category id
			if (categoryId.startsWith("catName:"))
	         {
	            // "catName".length() + 1 is 8, which also removes the colon: "catName:Music"
	            // becomes "Music". When parseCategoryNameParameter finds nothing, the bare name
	            // stays and is passed to the cache as if it were an id.
	            categoryId = categoryId.substring("catName".length() + 1);
	            TaxonomyCategory cat = Query.parseCategoryNameParameter(categoryId);
	            if (cat != null)
	            {
	               categoryId = cat.getId();
	            }
	         }
			
			writeToOutStream(ds, new GetSiblingsPrunedResponse(PrunedTaxonomyCache.getInstance().getSiblingCategories(categoryId)).toXML());	
			
			
		} catch (Exception e) {
			
			String msg = NetServer.STANDARD_FAILURE_MESSAGE + " - " + e.getMessage();
			LOGGER.error(msg, e);
			try {
				// An IOException from this last write is ignored, so the error path never
				// propagates out of execute.
				writeToOutStream(ds, msg);
			} catch (IOException ignore) {
			}
			
		}
	}
}
