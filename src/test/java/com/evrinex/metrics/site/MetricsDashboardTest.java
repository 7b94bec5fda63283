/*
 * Seeds four Download rows under uid w12-test, then starts the metrics web app in Jetty. The tests
 * check the per-unit counts on the static page and the shape of the realtime JSON. They also call
 * the download and search-query DAOs directly to check that items with equal counts all appear
 * among the top entries. The last test checks that the realtime defaults are not carried over from
 * one request to the next.
 */
package com.evrinex.metrics.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.evrinex.metrics.dao.DownloadDaoImpl;
import com.evrinex.metrics.dao.SearchQueryDaoImpl;
import com.evrinex.site.WebApps;

/**
 * The metrics dashboard (webapps/metrics) in Jetty counts seeded Download rows per time
 * unit (StaticCountController + its FreeMarker view) and answers the realtime JSON. Needs MariaDB.
 */
public class MetricsDashboardTest {

	private static Server jetty;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/evrinex", System.getProperty("db.user"),
				System.getProperty("db.pass"))) {
			// Deleting this run's uid first keeps the counts the same on every rerun.
			db.createStatement().executeUpdate("delete from Download where uid = 'w12-test'");
			PreparedStatement q = db.prepareStatement("insert into Download (startTime, status, uid, url) values (?, 'Success', 'w12-test', ?)");
			String[] times = { "2001-02-03 04:05:10", "2001-02-03 04:10:00", "2001-02-03 04:20:30", "2001-02-03 04:35:00" };
			for (String t : times) {
				q.setTimestamp(1, Timestamp.valueOf(t));
				// Characters 14 and 15 are the minutes, so the urls end in 05, 10, 20 and 35, each
				// one distinct.
				q.setString(2, "http://localhost:9000/product/w12/" + t.substring(14, 16));
				q.executeUpdate();
			}
		}
		jetty = WebApps.start("metrics");
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
	}

	@Test
	public void countsSeededDownloadsPerHalfHour() throws Exception {
		String base = "http://localhost:" + WebApps.port(jetty);
		// One hour split into two units gives half-hours: minutes 05, 10 and 20 count 3 in the
		// first, and 35 counts 1 in the second.
		String page = WebApps.get(base + "/static.htm?type=Download&startdate=2001-02-03&starttime=04:00:00"
				+ "&enddate=2001-02-03&endtime=05:00:00&unitsnum=2");
		assertTrue(page, page.startsWith("200") && page.contains("Download counts"));
		assertTrue(page, page.matches("(?s).*<td class=\"count\">3</td>.*<td class=\"count\">1</td>.*"));

		// Only the start of the JSON is checked, since realtime counts depend on the current time.
		String json = WebApps.get(base + "/realtimeData?type=Download&unitsnum=2&scope=60");
		assertTrue(json, json.startsWith("200") && json.contains("{\"countsList\":[{"));
	}

	@Test
	public void topDownloadsAndKeywordsKeepThoseOfEqualCount() throws Exception {
		// the four seeded urls are downloaded once each: all of them are among the top urls
		List<Integer> ids = new ArrayList<Integer>();
		// The empty braces create an anonymous subclass. The result maps a count to the ids
		// sharing it, and the lists are flattened into ids.
		for (List<Integer> sameCount : new DownloadDaoImpl(new JdbcTemplate(new DriverManagerDataSource("jdbc:mysql://localhost:3306/evrinex",
				System.getProperty("db.user"), System.getProperty("db.pass"))), "Download") {}.selectTopXOrderByDownloadCount(100000).values())
			ids.addAll(sameCount);
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/evrinex", System.getProperty("db.user"),
				System.getProperty("db.pass"))) {
			ResultSet seeded = db.createStatement().executeQuery("select id from Download where uid = 'w12-test'");
			while (seeded.next())
				assertTrue(ids.toString(), ids.contains(seeded.getInt(1)));

			// so are two keywords searched once each among the top keywords
			db.createStatement().executeUpdate("delete from SearchQueryParam where keywords like 'w5-tie-%'");
			// Two keywords on dummy query rows, each searched once, give a tie for the keyword
			// ranking.
			db.createStatement().executeUpdate("insert into SearchQueryParam (qid, keywords) values (0, 'w5-tie-a'), (0, 'w5-tie-b')");
			List<String> keywords = new ArrayList<String>();
			for (List<String> sameCount : new SearchQueryDaoImpl(new JdbcTemplate(new DriverManagerDataSource("jdbc:mysql://localhost:3306/evrinex",
					System.getProperty("db.user"), System.getProperty("db.pass"))), "SearchQuery") {}.selectKeywordsOrderByQueryCount(0, 100000).values())
				keywords.addAll(sameCount);
			assertTrue(keywords.toString(), keywords.contains("w5-tie-a") && keywords.contains("w5-tie-b"));
		}
	}

	@Test
	public void realtimeDefaultsDoNotCarryOver() throws Exception {
		String base = "http://localhost:" + WebApps.port(jetty);
		// This reply is ignored; the request only sets a scope of 5 that the next request must not
		// inherit.
		WebApps.get(base + "/realtimeData?type=Download&scope=5");
		// Splitting on the "timestamp" key yields one piece more than the number of matches, hence
		// the minus one below.
		String json = WebApps.get(base + "/realtimeData?type=Download");
		// no unitsnum and no scope: the default 10 units, not the 5 the previous request was clamped to
		assertEquals(json, 10, json.split("\"timestamp\"").length - 1);
	}
}
