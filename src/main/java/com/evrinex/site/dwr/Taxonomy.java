/*
 * Fetches taxonomy nodes from the search engine for a root and a command, and returns the engine's
 * bytes as a String. A boolean property, false by default, selects the real-time index. Any
 * exception yields a fixed fallback string, and the elapsed time is logged either way.
 */
package com.evrinex.site.dwr;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.engine.SearchEngineClient;

import org.apache.log4j.Logger;

public class Taxonomy {

	public static final Logger LOGGER = Logger.getLogger(Taxonomy.class);
	private static Logger logger = Logger.getLogger(Taxonomy.class);

	public String execute(String root, String command) {

		long time = System.currentTimeMillis();

		try {
			String[] params = new String[] { root, command, "true" };
			boolean brt = (PropertiesManager.getProperties().getBooleanProperty(
					"com.evrinex.searh-engine.rt", false));

			return new String(SearchEngineClient.getTaxonomyNodes(brt,
					SearchEngineClient.createCommandParams(params)));
		} catch (Exception e) {
			logger.error("getSiblings() or getChildren() failed " + e);
			return "None;adsk.9999;0";
		} finally {
			LOGGER.info("Taxonomy tree done in: '" + (System.currentTimeMillis() - time));
		}

	}
}
