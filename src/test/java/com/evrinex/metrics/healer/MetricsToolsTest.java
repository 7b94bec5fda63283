/*
 * Writes metrics log lines to a new temporary directory and runs MetricsDataHealer.main on them
 * for one kind. It then queries MariaDB for the rows stored under a UID made unique per run. The
 * reporter tests run MetricsReporter.main on the shipped templates with either a copied data
 * directory or the shipped one. They check table rows in the generated daily.html. Every database
 * query filters on the run's UID, so rows left by earlier runs do not affect the counts.
 */
package com.evrinex.metrics.healer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.evrinex.metrics.report.MetricsReporter;

/**
 * MetricsDataHealer re-reads a metrics log into the metrics tables (MariaDB) and
 * MetricsReporter turns the shipped CSV files and FreeMarker templates into HTML, both through
 * their mains as the README commands run them.
 */
public class MetricsToolsTest {

	/** Runs the healer's main for one kind on a metrics log of these lines, as the database user of the README. */
	private static void heal(String kind, String lines) throws Exception {
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
		// Each call gets its own directory holding one metrics.log, and the healer is given that
		// directory and the kind to restore.
		Path dir = Files.createTempDirectory("healer");
		Files.write(dir.resolve("metrics.log"), lines.getBytes("UTF-8"));
		MetricsDataHealer.main(new String[] { dir.toString(), kind });
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/evrinex", System.getProperty("db.user"), System.getProperty("db.pass"));
	}

	@Test
	public void healerStoresTheRequestedKindOnly() throws Exception {
		// The clock suffix keeps this run's rows apart from those of earlier runs.
		String uid = "c6-" + System.currentTimeMillis();
		// The log holds two download lines, one search-query line and one line without a metric.
		// Only the two download lines should be stored.
		heal("download",
				"2024-03-01 10:00:00,123 INFO metric=[download] elapsed=[12] status=[Success] download-type[zip] feed-id[manuf:acme] "
				+ "entry-id[urn:acme:bolt-1] url[http://localhost:9000/a.zip] manufacturer[Acme] filetype[zip] UID[" + uid + "] remote-ip[127.0.0.1]\n"
				+ "2024-03-01 10:05:00,456 INFO metric=[search-query] elapsed=[30] status=[Success] cached[false] remote-ip[127.0.0.1] "
				+ "UID[" + uid + "] prod-id[] Source[site] UUID[u] referer[r] keywords[hex bolt] hits[3] category[bolts] "
				+ "canonicalCategory[adsk.1.1] encoder[utf-8] query-language[en] maxResults[10] startAt[0] filters[{material:steel}]\n"
				+ "2024-03-01 10:10:00,789 INFO metric=[download] elapsed=[5] status=[Success] download-type[single] feed-id[manuf:acme] "
				+ "manufacturer[Acme] mfd_id[7] url[http://localhost:9000/b.dwg] filetype[dwg] UID[" + uid + "] remote-ip[127.0.0.1]\n"
				+ "2024-03-01 10:15:00,000 INFO no metric on this line\n");

		try (Connection db = db()) {
			// Ordering by startTime puts the zip line, logged ten minutes earlier, before the
			// single one.
			PreparedStatement q = db.prepareStatement("select filetype, type, mfd_id from Download where uid = ? order by startTime");
			q.setString(1, uid);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("zip", rs.getString(1));
			assertTrue(rs.next());
			assertEquals("single", rs.getString(2));
			// mfd_id comes from the mfd_id[7] field of the second download line.
			assertEquals("7", rs.getString(3));
			q = db.prepareStatement("select count(*) from SearchQuery where uid = ?");
			q.setString(1, uid);
			rs = q.executeQuery();
			rs.next();
			// The search-query line is skipped because the kind asked for is download.
			assertEquals("search queries are not asked for", 0, rs.getInt(1));
		}
	}

	@Test
	public void healerStoresTheCanonicalCategoryOfASearchQuery() throws Exception {
		String uid = "c6-query-" + System.currentTimeMillis();
		// The kind argument is "searchquery", while the log's metric name is search-query.
		heal("searchquery", "2024-03-03 10:05:00,456 INFO metric=[search-query] elapsed=[30] status=[Success] "
				+ "cached[false] remote-ip[127.0.0.1] UID[" + uid + "] prod-id[] Source[site] UUID[u] referer[r] keywords[hex bolt] hits[3] "
				+ "category[bolts] canonicalCategory[adsk.1.1] encoder[utf-8] query-language[en] maxResults[10] startAt[0] "
				+ "filters[{material:steel}]\n");

		try (Connection db = db()) {
			// Parameters are tied to their query through qid, so the run's UID reaches them
			// through the join.
			PreparedStatement q = db.prepareStatement("select p.category, p.canonicalCategory from SearchQueryParam p "
					+ "join SearchQuery s on s.id = p.qid where s.uid = ?");
			q.setString(1, uid);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("bolts", rs.getString(1));
			assertEquals("adsk.1.1", rs.getString(2));
		}
	}

	@Test
	public void healerReadsPastABlankLine() throws Exception {
		String uid = "c6-blank-" + System.currentTimeMillis();
		// %s fills the minute digit and %<s reuses the same argument for the entry id, so 1 gives
		// 10:01:00 and bolt-1.
		String line = "2024-03-02 10:0%s:00,123 INFO metric=[download] elapsed=[12] status=[Success] download-type[zip] feed-id[manuf:acme] "
				+ "entry-id[urn:acme:bolt-%<s] url[http://localhost:9000/a.zip] manufacturer[Acme] filetype[zip] UID[" + uid + "] remote-ip[127.0.0.1]\n";
		// The first formatted line already ends in a newline, so the added "\n" leaves an empty
		// line between the two records.
		heal("download", String.format(line, 1) + "\n" + String.format(line, 2));

		try (Connection db = db()) {
			PreparedStatement q = db.prepareStatement("select count(*) from Download where uid = ?");
			q.setString(1, uid);
			ResultSet rs = q.executeQuery();
			rs.next();
			assertEquals("the line after the blank one is restored too", 2, rs.getInt(1));
		}
	}

	@Test
	public void reporterTakesAnEmptyCsv() throws Exception {
		Path data = Files.createTempDirectory("reportdata");
		// Only top_downloads.csv is copied; an empty top_keywords.csv stands beside it.
		Files.copy(new File("conf/metrics/report/data/top_downloads.csv").toPath(), data.resolve("top_downloads.csv"));
		Files.createFile(data.resolve("top_keywords.csv"));
		Path out = Files.createTempDirectory("report");
		// The arguments are the template directory, the data directory and the output directory,
		// in that order.
		MetricsReporter.main(new String[] { "conf/metrics/report/templates", data.toString(), out.toString() });
		String html = new String(Files.readAllBytes(new File(out.toFile(), "daily.html").toPath()), "UTF-8");
		// The downloads table must still be rendered when the keywords file is empty.
		assertTrue(html, html.contains("<td>Acme</td><td>http://localhost:9000/product/acme/bolt1.zip</td><td>12</td>"));
	}

	@Test
	public void reporterFillsTemplatesFromCsv() throws Exception {
		Path out = Files.createTempDirectory("report");
		MetricsReporter.main(new String[] { "conf/metrics/report/templates", "conf/metrics/report/data", out.toString() });
		String html = new String(Files.readAllBytes(new File(out.toFile(), "daily.html").toPath()), "UTF-8");
		// ", Inc" inside a value is kept in one column as ". Inc"
		assertTrue(html, html.contains("<td>Acme Fasteners. Inc</td><td>http://localhost:9000/product/acme/valve.dwg</td><td>5</td>"));
		// A row from the shipped keywords CSV is expected as well.
		assertTrue(html, html.contains("<td>hex bolt</td><td>30</td>"));
	}
}
