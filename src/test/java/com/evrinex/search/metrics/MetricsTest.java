package com.evrinex.search.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrinex.search.PipelineServices;
import com.evrinex.search.metrics.model.DownloadMetric;
import com.evrinex.search.metrics.model.SearchQueryMetric;

/**
 * Metrics put on queue metrics (as the remote recorder does) reach the Metrics collector, which
 * stores them in MariaDB (conf/schema.sql, user evrinex) through the persister picked by metric name;
 * Flush writes the batched rows. Fields are set the way the site sets them (the model enums).
 */
public class MetricsTest {

	private PipelineServices services;
	private int port;

	@Before
	public void startService() throws Exception {
		services = new PipelineServices();
		port = PipelineServices.freePort();
		services.start(Metrics.class.getName(), port, "evrinex evrinex");
	}

	@After
	public void stopService() {
		services.stop();
	}

	@Test
	public void remoteMetricsLandInTheirTables() throws Exception {
		String tag = "test-" + System.nanoTime();
		Metric query = new Metric("search-query");
		query.addField(SearchQueryMetric.KEYWORDS, tag);
		query.addField(SearchQueryMetric.CANONICALCATEGORY, "adsk.1.1");
		query.addField(SearchQueryMetric.HITS, 3);
		query.addField(SearchQueryMetric.FILTERS, Arrays.asList("material:steel"));
		Metric download = new Metric("download");
		download.addField(DownloadMetric.URL, tag);
		download.addField(DownloadMetric.MFD_ID, "mfd-7");
		// the web values travel in the metric's contexts, as record() hands them on
		WebContext web = new WebContext((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> "getRemoteAddr".equals(m.getName()) ? "10.0.0.7" : null));
		web.setUid("uid-7");
		download.setContexts(new ArrayList<IMetricContext>(Arrays.asList(web)));
		PipelineServices.send("metrics", query.toXML());
		PipelineServices.send("metrics", download.toXML());
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/evrinex", "evrinex", "evrinex")) {
			// Flush stores what the collector has taken from the queue so far
			String searched = null, downloaded = null;
			for (int i = 0; i < 30 && (searched == null || downloaded == null); i++) {
				PipelineServices.command(port, "Flush", 1000);
				searched = row(db, "select p.canonicalCategory, m.hitsNum, concat(f.name, '=', f.term) "
					+ "from SearchQueryParam p join SearchQueryMisc m on m.qid = p.qid join SearchQueryFilter f on f.qid = p.qid "
					+ "where p.keywords = ?", tag);
				downloaded = row(db, "select ip, uid, mfd_id, status from Download where url = ?", tag);
			}
			assertEquals("adsk.1.1|3|material=steel", searched);
			assertEquals("10.0.0.7|uid-7|mfd-7|Success", downloaded);
		}
	}

	@Test
	public void recordedElapsedTimeIsStoredOnce() throws Exception {
		String tag = "elapsed-" + System.nanoTime();
		Metric download = new Metric("download");
		download.addField(DownloadMetric.URL, tag);
		Thread.sleep(500);
		download.record(); // stops the watch; the remote recorder then sends toXML()
		PipelineServices.send("metrics", download.toXML());
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/evrinex", "evrinex", "evrinex")) {
			String elapsed = null;
			for (int i = 0; i < 30 && elapsed == null; i++) {
				PipelineServices.command(port, "Flush", 1000);
				elapsed = row(db, "select elapsedTime from Download where url = ?", tag);
			}
			assertTrue(elapsed, Double.parseDouble(elapsed) >= 0.5 && Double.parseDouble(elapsed) < 0.9);
		}
	}

	private static String row(Connection db, String sql, String tag) throws Exception {
		try (PreparedStatement st = db.prepareStatement(sql)) {
			st.setString(1, tag);
			ResultSet rs = st.executeQuery();
			if (!rs.next()) {
				return null;
			}
			StringBuilder b = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				b.append(i > 1 ? "|" : "").append(rs.getString(i));
			}
			return b.toString();
		}
	}
}
