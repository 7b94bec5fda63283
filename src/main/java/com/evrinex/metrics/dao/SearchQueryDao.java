/*
 * Declares search-query statistics: tallies by category and filter, empty-result counts, ranked
 * keywords and the share of single-hit queries.
 */
package com.evrinex.metrics.dao;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public interface SearchQueryDao extends CountDao {

	Map<String, Integer> selectCountGroupsByCategory();

	Map<String, Integer> selectCountGroupsByFilter();

	int selectEmptyResultCount();

	SortedMap<Integer, List<String>> selectKeywordsOrderByQueryCount(int startAt, int range);

	double calcRotioDetailInTotalQueries();
}
