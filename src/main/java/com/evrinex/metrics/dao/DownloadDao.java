/*
 * Adds download-specific queries to CountDao: most-downloaded URLs, counts by partner, file type
 * and manufacturer, and users with an exact download count.
 */
package com.evrinex.metrics.dao;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public interface DownloadDao extends CountDao {

	SortedMap<Integer, List<Integer>> selectTopXOrderByDownloadCount(int topX);
	
	Map<String, Integer> selectCountGroupsByPartner();
	
	int selectCountByPartner(String partner);
	
	int selectCountByFileType(String type);
	
	int selectCountByManu(String manu);

	int selectTimesHavingDownloadCountEquals(int times);
	
}
