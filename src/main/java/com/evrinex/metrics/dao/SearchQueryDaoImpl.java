/*
 * Reports search-query statistics from the SearchQueryParam, SearchQueryFilter and SearchQueryMisc
 * tables, named directly in the SQL instead of through getTable(). Category and filter tallies
 * reuse the inherited selectCountGroupsBy, and the keyword ranking folds row maps into a
 * count-keyed map.
 */
package com.evrinex.metrics.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.jdbc.core.JdbcTemplate;

public class SearchQueryDaoImpl extends AbstractCountDao implements SearchQueryDao {

	protected SearchQueryDaoImpl(JdbcTemplate jdbcTemplate, String tableName) {
		super(tableName, jdbcTemplate);
	}

	public Map<String, Integer> selectCountGroupsByCategory() {
		// Groups SearchQueryParam rows by their category column.
		return selectCountGroupsBy("SearchQueryParam", "category");
	}

	public Map<String, Integer> selectCountGroupsByFilter() {
		// Groups SearchQueryFilter rows by their term column.
		return selectCountGroupsBy("SearchQueryFilter", "term");
	}

	/**
	 * Counts queries that recorded zero hits.
	 */
	public int selectEmptyResultCount() {
		return getJdbcTemplate()
				.queryForInt("select count(*) from SearchQueryMisc where hitsNum=0");
	}

	/**
	 * startAt and range become LIMIT offset,count. For example, 10 and 5 return the 11th to 15th
	 * most frequent keywords, keyed by their count; keywords of the same count share a key.
	 */
	public SortedMap<Integer, List<String>> selectKeywordsOrderByQueryCount(
			int startAt, int range) {
		StringBuffer sb = new StringBuffer(
				"select count(*),keywords from SearchQueryParam group by keywords order by count(keywords) desc limit ");
		sb.append(startAt).append(",").append(range);
		// Keys ascend in a TreeMap, so the highest count is the last key even though the SQL
		// orders descending.
		SortedMap<Integer, List<String>> countItems = new TreeMap<Integer, List<String>>();
		@SuppressWarnings("unchecked")
		List<?> selRet = getJdbcTemplate().queryForList(sb.toString());

		for (Object i : selRet) {
			Map<String, Object> item = (Map<String, Object>) i;
			Integer count = ((Long) item.get("count(*)")).intValue();
			if (!countItems.containsKey(count)) {
				countItems.put(count, new ArrayList<String>());
			}
			countItems.get(count).add((String) item.get("keywords"));
		}

		return countItems;
	}

	/**
	 * Returns the fraction of SearchQueryMisc rows with hitsNum exactly 1; 25 of 100 rows gives
	 * 0.25. With no rows both counts are 0, and 0.0/0.0 yields NaN.
	 */
	public double calcRotioDetailInTotalQueries() {
		String sql4Detail = "select count(*) from SearchQueryMisc where hitsNum=1";
		String sql4Total = "select count(*) from SearchQueryMisc";

		// Storing the int counts in doubles makes the division below floating point, not integer
		// division.
		double details = getJdbcTemplate().queryForInt(
				"select count(*) from SearchQueryMisc where hitsNum=1");
		double totals = getJdbcTemplate().queryForInt(
				"select count(*) from SearchQueryMisc");

		return details / totals;
	}
	
}
