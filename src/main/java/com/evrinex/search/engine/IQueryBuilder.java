package com.evrinex.search.engine;

import java.util.List;

/**
 * Builds an engine-specific query object from search terms, a taxonomy category and filters.
 */
public interface IQueryBuilder {

	/**
	 * @param disjunctionTerms The search terms
	 * @param taxonomyCategory The taxonomy category
	 * @param filters The filters, each "name:value"
	 * @return The query, of the engine's own type
	 */
	public Object createQuery(List<String> disjunctionTerms, String taxonomyCategory, List<String> filters);
}
