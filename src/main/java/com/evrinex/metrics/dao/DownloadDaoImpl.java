/*
 * Runs download statistics against a table named Download, written directly into each query, while
 * the inherited CountDao methods use the table name passed to the constructor. Grouped results
 * come back from queryForList as row maps and are unpacked by column label.
 */
package com.evrinex.metrics.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.jdbc.core.JdbcTemplate;

public class DownloadDaoImpl extends AbstractCountDao implements DownloadDao {

	/**
	 * The parameters arrive in the opposite order to the superclass constructor and are swapped
	 * when passed on.
	 */
	protected DownloadDaoImpl(JdbcTemplate jdbcTemplate, String tableName) {
		super(tableName, jdbcTemplate);
	}

	/**
	 * Groups rows by url and keeps the topX most frequent. Each map key is a count, and its value
	 * holds the id of a row of each url with that count.
	 */
	public SortedMap<Integer, List<Integer>> selectTopXOrderByDownloadCount(int topX) {
		// A TreeMap keeps keys ascending, so the largest count ends up as the last key even though
		// the SQL sorts descending.
		TreeMap<Integer, List<Integer>> count2Id = new TreeMap<Integer, List<Integer>>();
		String sql = "select count(*),id from Download group by url order by count(url) desc limit 0,"
				+ topX;

		@SuppressWarnings("unchecked")
		List<?> selRet = getJdbcTemplate().queryForList(sql);

		for (Object i : selRet) {
			Map<String, Object> item = (Map<String, Object>) i;
			// The count column is read as a Long, while the id is read through Number and accepts
			// any numeric type.
			Integer count = ((Long) item.get("count(*)")).intValue();
			if (!count2Id.containsKey(count)) {
				count2Id.put(count, new ArrayList<Integer>());
			}
			count2Id.get(count).add(((Number) item.get("id")).intValue());
		}

		return count2Id;
	}

	public int selectCountByFileType(String type) {
		String sql = "select count(*) from Download where url like ?";
		// A type of "pdf" becomes the pattern "%.pdf%", which matches ".pdf" anywhere in the url,
		// not only at its end.
		return getJdbcTemplate().queryForInt(sql, new Object[] { "%." + type + "%" });
	}

	public int selectCountByManu(String manu) {
		String sql = "select count(*) from Download where manufacturer=?";
		return getJdbcTemplate().queryForInt(sql, new Object[] { manu });
	}

	public int selectCountByPartner(String partner) {
		String sql = "select count(*) from Download where feedId like ?";

		// A partner of "abc" becomes "%:abc%", matching feedIds that contain ":abc" anywhere.
		return getJdbcTemplate().queryForInt(sql, new Object[] { "%:" + partner + "%" });
	}

	public Map<String, Integer> selectCountGroupsByPartner() {
		// SUBSTRING_INDEX(feedid,':',2) keeps the text before the second colon, so "a:b:c" is
		// grouped as "a:b".
		String sql = "select SUBSTRING_INDEX(feedid,':',2) as main_part,count(*) from Download group by main_part";

		Map<String, Integer> countGroups = new HashMap<String, Integer>();
		@SuppressWarnings("unchecked")
		List<?> selRet = getJdbcTemplate()
				.queryForList(
						"select SUBSTRING_INDEX(feedid,':',2) as main_part,count(*) from Download group by main_part");

		for (Object i : selRet) {
			Map<String, Object> item = (Map<String, Object>) i;
			countGroups.put((String) item.get("main_part"),
					((Long) item.get("count(*)")).intValue());
		}

		return countGroups;

	}
	
	public int selectTimesHavingDownloadCountEquals(int times){
		// Each returned row is one uid whose number of Download rows equals times, so the list
		// size is the number of such users; times 3 gives the count of uids with exactly three
		// rows.
		String sql = "select count(uid) as c from Download group by uid having c=" + times;
		return getJdbcTemplate().queryForList(sql).size();
	}

}
