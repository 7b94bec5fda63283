/*
 * Asks the search engine client for taxonomy nodes under a root for a given command and returns
 * the raw response as a string. On any failure it returns the fixed placeholder category instead.
 */
package com.evrinex.share.dwr;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.engine.SearchEngineClient;

import org.apache.log4j.Logger;

/**
 * Provides the category nodes for the search box taxonomy.
 */
public class ShareCategories {

	private static Logger logger = Logger.getLogger(ShareCategories.class);
	private static String DEFAULT_TAXONOMY = "std:oc1";
	public static final String EMPTY_CATEGORY = "None;adsk.9999;0";

	public String getNodes(String root, String command) {
		long time = System.currentTimeMillis();

		try {
			String[] params = new String[] { root, command, "false" };
			// The rt flag is read from properties on every call and defaults to true when the
			// property is unset.
			boolean brt = PropertiesManager.getProperties().getBooleanProperty(
					"com.evrinex.searh-engine.rt", true);
			return new String(SearchEngineClient.getTaxonomyNodes(brt,
					SearchEngineClient.createCommandParams(params)));
		} catch (Exception e) {
			logger.error("getSiblings() or getChildren() failed " + e);
			// Fallback node string returned whenever the lookup throws.
			return EMPTY_CATEGORY;
		} finally {
			// Runs on success and failure alike and logs the elapsed milliseconds.
			logger.info("Taxonomy tree done in: '"
					+ (System.currentTimeMillis() - time));
		}
	}
}
