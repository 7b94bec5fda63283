/*
 * Reports the input taxonomies of the index template. A static initializer loads the template
 * once, when the class is initialized, and keeps its taxonomies in a static field shared by every
 * instance. execute then writes that field's inputTaxonomies as a GetTaxonomiesResponse, or null
 * if loading failed.
 */
package com.evrinex.seek.taxonomy.handlers;

import com.evrinex.framework.net.INetServerCommandHandler;
import com.evrinex.search.indexer.exception.InvalidTemplateException;
import com.evrinex.seek.api.core.response.GetTaxonomiesResponse;
import com.evrinex.seek.indexer.template.model.IndexTemplate;
import com.evrinex.seek.indexer.template.model.Taxonomies;
import com.evrinex.seek.indexer.template.util.TemplateUtils;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * INetServerCommandHandler for GetTaxonomies.  This function returns the input taxonomies of the index template.
 * 
 * 
 */
public class CommandGetTaxonomies extends BaseTaxonomyCommand implements INetServerCommandHandler {
	
	public static final String COMMAND_GET_TAXONOMIES = "GetTaxonomies";
	
	/**
	 * Stays null when the template is missing or invalid; being public and static, other code can
	 * also replace it.
	 */
	public static Taxonomies taxonomies = null;
	
	private static final Logger LOGGER = Logger.getLogger(CommandGetTaxonomies.class);
	
	static {
		
		try {
			// Called with a null argument; a null template is logged and leaves taxonomies unset.
			IndexTemplate template = TemplateUtils.getTemplate(null);
			if (template != null) {
				taxonomies = template.taxonomies;
			} else {
				LOGGER.error("Could not load index template file");
			}
		} catch (InvalidTemplateException e) {
			LOGGER.error("Could not load index template file", e);
			taxonomies = null;
		}
		
	}
	
	/**
	 * @see com.evrinex.framework.net.INetServerCommandHandler#execute(java.lang.String[], java.io.DataOutputStream)
	 */
	@Override
	public void execute(String[] params, DataOutputStream ds) throws IOException {
		// Parameters are not read, so any arguments are accepted, and nothing here catches
		// exceptions from the write.
		writeToOutStream(ds, new GetTaxonomiesResponse(taxonomies == null ? null : taxonomies.inputTaxonomies));
	}
	
	/**
	 * Return the command usage string 
	 */
	@Override
	public String usage() {
		return COMMAND_GET_TAXONOMIES;
	}
}
