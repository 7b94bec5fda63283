/*
 * Index directory, read from configuration at class load, plus the index version file name.
 */
package com.evrinex.seek.common;

import com.evrinex.framework.util.PropertiesManager;

public class IndexerConstants {

	public static String indexDirName = PropertiesManager.getProperties().getProperty("com.evrinex.index.dir");
	
	public static String indexVersionFileName = "index.version";
}
