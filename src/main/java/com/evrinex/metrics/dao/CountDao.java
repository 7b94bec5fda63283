/*
 * Declares time-window and grouping count queries over one table, extending TableDao so each
 * implementation is bound to a table name.
 */
package com.evrinex.metrics.dao;

import java.sql.Timestamp;
import java.util.Map;

public interface CountDao extends TableDao {

	int selectTotalCount();

	int selectCountBefore(Timestamp before);

	int selectCountAfter(Timestamp after);

	int selectCountByTimeRange(Timestamp from, Timestamp to);
	
	int[] selectCountsOverTime(Timestamp start, long timeIntervalUnit, int number);
	
	Map<String, Integer> selectCountGroupsBy(String table, String columnName);
	
}
