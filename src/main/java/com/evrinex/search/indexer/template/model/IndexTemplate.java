package com.evrinex.search.indexer.template.model;

import java.util.List;

/**
 * An IndexTemplate defines a set of fields to be indexed.
 *
 */
public class IndexTemplate
{	
	/**
	 * Both lists stay null, not empty, when the template names no fields or groups.
	 */
	public List<IndexField> indexFields = null;
	
	public List<IndexGroup> indexGroups = null;
}
