/*
 * Template model holding the sorter names; the list is null until set.
 */
package com.evrinex.seek.indexer.template.model;

import java.util.List;

public class Sorting
{
	public List<String> sorters = null;	
}
