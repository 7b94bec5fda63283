package com.evrinex.search.indexer.template.model;

import java.util.List;

/**
 * IndexGroup associates similar IndexFields 
 * both through their group membership and their logical name.
 *
 */
public class IndexGroup extends IndexField
{
	/**
	 * A group is itself a field; its member fields are listed here and stay null until set.
	 */
	public List<IndexField> groupElements = null;
}
