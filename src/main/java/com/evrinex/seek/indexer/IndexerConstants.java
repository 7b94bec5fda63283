/*
 * Names the document id field and a value separator that comes from properties and defaults to a
 * pipe.
 */
package com.evrinex.seek.indexer;

import com.evrinex.framework.util.PropertiesManager;

public class IndexerConstants {

	public static final String FIELD_DOCID = "docId";
	public static final String FIELD_SEPARATOR = PropertiesManager.getProperties().getProperty("com.evrinex.seek.value.separator", "|");

}
