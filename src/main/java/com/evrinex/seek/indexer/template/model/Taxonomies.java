/*
 * Template model holding the input and output taxonomy lists, both null until set.
 */
package com.evrinex.seek.indexer.template.model;

import java.util.List;

public class Taxonomies
{
	public List<Taxonomy> inputTaxonomies = null;

	public List<Taxonomy> outputTaxonomies = null;
}
