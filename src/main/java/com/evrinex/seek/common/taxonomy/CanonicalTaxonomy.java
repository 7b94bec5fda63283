package com.evrinex.seek.common.taxonomy;

/**
 * Taxonomy holding the canonical categories and attributes.
 */
public class CanonicalTaxonomy extends Taxonomy {
	
	/**
	 * Adds no state. Both constructors defer to Taxonomy.
	 */
	public CanonicalTaxonomy() {
		super();
	}
	
	public CanonicalTaxonomy(String id, String description) {
		super(id, description);
	}
}
