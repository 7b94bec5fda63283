/*
 * Wraps a taxonomy list as a response whose result count is the list size, or 0 when the list is
 * null.
 */
package com.evrinex.seek.api.core.response;

import com.evrinex.seek.indexer.template.model.Taxonomy;

import java.util.List;

public class GetTaxonomiesResponse extends SeekResponse {
	private final List<Taxonomy> taxonomies;
	
	public GetTaxonomiesResponse(List<Taxonomy> taxonomies) {
		super(taxonomies == null ? 0 : taxonomies.size());
		this.taxonomies = taxonomies;
	}
	
	public List<Taxonomy> getTaxonomies() {
		return taxonomies;
	}
}
