/*
 * Immutable holder of a unit's short key, name and description, set once in the constructor.
 */
package com.evrinex.seek.common.taxonomy.owl.exporter;

public class TaxonomyUnitInfo {
	public final String shortKey;
	public final String name;
	public final String description;

	public TaxonomyUnitInfo(String key, String name, String desc) {
		this.shortKey = key;
		this.name = name;
		this.description = desc;
	}
}
