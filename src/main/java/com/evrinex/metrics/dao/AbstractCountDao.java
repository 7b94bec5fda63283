/*
 * Counts rows of the table set on the superclass through JdbcTemplate, filtered on the startTime
 * column, and builds time-bucketed and grouped counts on top of those queries. Each SQL string is
 * rebuilt from getTable() on every call, so a table name changed through setTable takes effect on
 * the next query. selectCountsOverTime issues one range query per bucket, reusing
 * selectCountByTimeRange.
 */
package com.evrinex.metrics.dao;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public abstract class AbstractCountDao extends AbstractTableDao implements CountDao {

	protected AbstractCountDao(String tableName, JdbcTemplate jdbcTemplate) {
		super(tableName, jdbcTemplate);
	}

	/**
	 * Both this bound and the one in getSelectCountAfterX are inclusive, so a row whose startTime
	 * equals the given instant is counted by selectCountBefore and by selectCountAfter.
	 */
	private String getSelectCountBeforeXSQL() {
		return "select count(*) from " + getTable() + " where startTime <= ?";
	}

	private String getSelectCountAfterX() {
		return "select count(*) from " + getTable() + " where startTime >= ?";
	}

	/**
	 * The range is half-open: from is inclusive and to is exclusive, so adjacent ranges sharing a
	 * boundary never count the same row twice.
	 */
	private String getSelectCountInXY() {
		return "select count(*) from " + getTable()
				+ " where (startTime >= ? and startTime < ?)";
	}

	public int selectTotalCount() {
		return getJdbcTemplate().queryForInt("select count(*) from " + getTable());
	}

	public int selectCountByTimeRange(Timestamp from, Timestamp to) {
		return getJdbcTemplate().queryForInt(getSelectCountInXY(), new Object[] { from, to });
	}

	public int selectCountAfter(Timestamp after) {
		return getJdbcTemplate().queryForInt(getSelectCountAfterX(), new Object[] { after });
	}

	public int selectCountBefore(Timestamp before) {
		return getJdbcTemplate().queryForInt(getSelectCountBeforeXSQL(), new Object[] { before });
	}
	
	/**
	 * Bucket i covers [start + i*unit, start + (i+1)*unit) in milliseconds; for example unit
	 * 3600000 and number 3 give three hourly counts from three queries. A number of zero or less
	 * returns an empty array.
	 */
	public int[] selectCountsOverTime(Timestamp start, long timeIntervalUnit, int number){
		List<Integer> counts = new ArrayList<Integer>();
		long startTime = start.getTime();
		for(int i = 0; i < number; ++i){
			counts.add(selectCountByTimeRange(new Timestamp(startTime + i * timeIntervalUnit),
					new Timestamp(startTime + (i+1) * timeIntervalUnit)));
		}
		
		int[] intCounts = new int[counts.size()];
		for(int i = 0; i < counts.size(); ++i){
			intCounts[i] = counts.get(i).intValue();
		}
		return intCounts;
	}
	
	/**
	 * The query runs against the tableName argument, not getTable(). Each key is the group's
	 * columnName value cast to String, and each count is read from the "count(*)" column as a
	 * Long.
	 */
	public Map<String, Integer> selectCountGroupsBy(String	tableName, String columnName){
		StringBuffer sb = new StringBuffer("select ");
		sb.append(columnName).append(",count(*) from ").append(
				tableName).append(" group by ").append(columnName);
		
		List ret = getJdbcTemplate().queryForList(sb.toString());
		
		Map<String, Integer> countItems = new HashMap<String, Integer>();
		for(Object item:ret){
			Map<String, Object> i = (Map<String, Object>)item;
			countItems.put((String)i.get(columnName), ((Long)i.get("count(*)")).intValue());
		}
		
		return countItems;
	}
}
