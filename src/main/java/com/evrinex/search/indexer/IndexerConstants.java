/*
 * Holds the index directory, read from properties once at class load, and the version file name.
 */
package com.evrinex.search.indexer;

import com.evrinex.framework.util.PropertiesManager;

public class IndexerConstants {
	public static String indexDirName = PropertiesManager.getProperties().getProperty("com.evrinex.index.dir");
	public static String indexVersionFileName = "index.version";

}
