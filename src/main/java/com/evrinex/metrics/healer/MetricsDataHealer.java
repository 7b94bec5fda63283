/*
 * Rereads metrics log files, parses download and search-query lines into Metric objects and
 * persists those of the requested type through Spring-configured persisters. main walks a file or
 * directory tree, and for each file whose path contains "metrics.log" extractMetricsFromFile fills
 * the shared set; healMetricsFile then persists every entry, clears the set and flushes both
 * persisters before the next file. Successful writes are tallied per file name in results and
 * printed at the end.
 */
package com.evrinex.metrics.healer;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.InitializerException;
import com.evrinex.framework.spring.Spring;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricField;
import com.evrinex.search.metrics.persistence.DownloadPersister;
import com.evrinex.search.metrics.persistence.SearchQueryPersister;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class MetricsDataHealer {
	/**
	 * Handed to isInDb for each parsed metric.
	 */
	JdbcTemplate temp;
	DownloadPersister downloadPersister;
	SearchQueryPersister searchqueryPersister;
	/**
	 * Holds the metrics parsed from the file being processed; it is shared state between
	 * extractMetricsFromFile and healMetricsFile and is emptied after each file.
	 */
	Set<Metric> set = new HashSet<Metric>();
	/**
	 * Keyed by bare file name, so files with the same name in different directories share one
	 * tally; the TreeMap prints them in name order.
	 */
	Map<String, Integer> results = new TreeMap<String, Integer>();

	MetricsDataHealer(JdbcTemplate temp, DownloadPersister downloadPersister,
			SearchQueryPersister searchQueryPersister) {
		this.temp = temp;
		this.downloadPersister = downloadPersister;
		this.searchqueryPersister = searchQueryPersister;
	}

	/**
	 * Adds one to the file's tally, starting it at 1 on the first call.
	 */
	void increment(String file, int count) {
		if (results.containsKey(file)) {
			results.put(file, results.get(file) + 1);
		} else {
			results.put(file, 1);
		}
	}

	/**
	 * args[0] is a log file or directory; the optional args[1] is "download", "searchquery" or
	 * "all" and defaults to "searchquery", which decides in isInDb which metric kind is kept.
	 */
	public static void main(String[] args) {
		String file = null;
		if (args.length == 0) {
			System.out.println("please input the log file directory.");
			return;
		} else {
			file = args[0];
		}

		Initializer.init();

		DataSource ds = null;
		DownloadPersister dp = null;
		SearchQueryPersister sp = null;
		try {
			ds = (DataSource) Spring.getBean("dataSource");
			dp = (DownloadPersister) Spring.getBean("downloadPersister");
			sp = (SearchQueryPersister) Spring.getBean("searchQueryPersister");
		} catch (InitializerException e1) {
			e1.printStackTrace();
		}

		// All database access in this tool goes through this template over the "dataSource" bean.
		JdbcTemplate temp = new JdbcTemplate(ds);

		MetricsDataHealer healer = new MetricsDataHealer(temp, dp, sp);

		if (args.length >= 2) {
			healer.healMetricsFile(new File(file), args[1]);
		} else {
			healer.healMetricsFile(new File(file), "searchquery");
		}

		int totalNum = 0;
		// Prints each file's persisted count and sums them into the final total.
		for (Map.Entry<String, Integer> e : healer.results.entrySet()) {
			System.out.println("Lost '" + e.getValue() + "' metrics in file '"
					+ e.getKey() + "'.");
			totalNum += e.getValue();
		}
		System.out.println("Restore over, total count '" + totalNum + "'.");
	}

	/**
	 * Directories are walked recursively in listFiles order, which File does not guarantee. A path
	 * matches if it contains "metrics.log" anywhere, so "metrics.log.1" is processed too; other
	 * files are only reported.
	 */
	private void healMetricsFile(File file, String type) {
		System.out.println("Processing file '" + file.getAbsolutePath()
				+ "'....");

		if (file.isDirectory()) {
			File[] fs = file.listFiles();
			for (File f : fs) {
				healMetricsFile(f, type);
			}
		} else if (file.getAbsolutePath().contains("metrics.log")) {
			extractMetricsFromFile(file, type);
			System.out.println("Total metric items number '" + set.size()
					+ "'.");

			// Because isInDb keeps only download and search-query metrics, each set entry reaches
			// one of the two persisters.
			for (Metric m : set) {
				try {
					if (m.getName().equalsIgnoreCase("download")) {
						downloadPersister.persist(m);
					} else if (m.getName().equalsIgnoreCase("search-query")) {
						searchqueryPersister.persist(m);
					}
					System.out.println("	Succeed persist the metics '"
							+ m.toString() + "'.");
					this.increment(file.getName(), 1);
				} catch (Throwable t) {
					System.out.println("fail to persist the metric '"
							+ m.toString() + "'.");
					t.printStackTrace();
				}
			}
			// flush all records after persisting metrics for a file.
			set.clear();
			// Clearing the shared set above matters: without it, the next file would persist this
			// file's metrics again and count them under its own name.
			downloadPersister.flush();
			searchqueryPersister.flush();

			System.out.println("**********Processed the file "
					+ file.getAbsolutePath() + "' over*************");
		} else {
			System.out.println("Ingore file '" + file.getAbsolutePath() + "'.");
		}
	}

	/**
	 * Each non-blank line must contain a timestamp. It is then matched against the old download
	 * layout, the search-query layout and the new download layout, in that order, and the first
	 * match builds the Metric.
	 */
	private void extractMetricsFromFile(File file, String type) {
		// download metric lines, in the old and the new field layout
		String timestampPatternStr = "(\\d+-\\d+-\\d+\\s*\\d+:\\d+:\\d+\\,\\d+)";
		// In the old layout download-type is optional (groups 4 and 5), so group 5 may be null;
		// later groups are feed-id 6, entry-id 7, url 8, manufacturer 9, filetype 10, UID 11,
		// remote-ip 12.
		String downloadPatternStr = "metric=\\[(.*?)\\]\\s*elapsed=\\[(.*?)]\\s*status=\\[(.*?)]\\s*(download-type\\[(.*?)])?\\s*feed-id\\[(.*?)]\\s*entry-id\\[(.*?)]\\s*url\\[(.*?)]\\s*manufacturer\\[(.*?)]\\s*filetype\\[(.*?)]\\s*UID\\[(.*?)]\\s*remote-ip\\[(.*?)]";
		// The new layout has no entry-id and places manufacturer and mfd_id between feed-id and
		// url, so the old pattern does not match its lines.
		String downloadNewPatternStr = "metric=\\[(.*?)\\]\\s*elapsed=\\[(.*?)]\\s*status=\\[(.*?)]\\s*download-type\\[(.*?)]\\s*feed-id\\[(.*?)]\\s*manufacturer\\[(.*?)]\\s*mfd_id\\[(.*?)]\\s*url\\[(.*?)]\\s*filetype\\[(.*?)]\\s*UID\\[(.*?)]\\s*remote-ip\\[(.*?)]";

		// search-query metric lines
		String queryPatternStr = "metric=\\[(.*?)\\]\\s*elapsed=\\[(.*?)]\\s*status=\\[(.*?)]\\s*(cached\\[(.*?)])?\\s*remote-ip\\[(.*?)]\\s*UID\\[(.*?)]\\s*prod-id\\[(.*?)]\\s*(Source\\[(.*?)])?\\s*UUID\\[(.*?)]\\s*referer\\[(.*?)]\\s*keywords\\[(.*?)]\\s*hits\\[(.*?)]\\s*category\\[(.*?)]\\s*canonicalCategory\\[(.*?)]\\s*encoder\\[(.*?)]\\s*query-language\\[(.*?)]\\s*maxResults\\[(.*?)]\\s*startAt\\[(.*?)]\\s*filters\\[\\{(.*?)\\}]";

		Pattern downloadPattern = Pattern.compile(downloadPatternStr);
		Pattern downloadNewPattern = Pattern.compile(downloadNewPatternStr);
		Pattern timestampPattern = Pattern.compile(timestampPatternStr);
		Pattern queryPattern = Pattern.compile(queryPatternStr);

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));

			if (reader == null) {
				System.out.println("no buffer reader.");
				return;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}

		String line = null;
		Metric metric = null;
		try {
			while ((line = reader.readLine()) != null) {
				if (StringUtil.isEmpty(line)) {
					continue;
				}
				Matcher timestampMatcher = timestampPattern.matcher(line);

				if (timestampMatcher.find()) {
					// Timestamp.valueOf expects a dot before the fractional seconds, hence the
					// comma replacement.
					String time = timestampMatcher.group().replace(",", ".");
					Timestamp t = Timestamp.valueOf(time);

					Matcher doenloadMatcher = downloadPattern.matcher(line);
					// Reset on each line so a line that matches no pattern cannot re-add the
					// previous line's metric.
					metric = null;

					if (doenloadMatcher.find()) {

						metric = new Metric(doenloadMatcher.group(1));
						metric.setStartTime(t);

						metric.setStatus(Metric.Status.valueOf(doenloadMatcher
								.group(3)));

						metric.addField("download-type",
								doenloadMatcher.group(5));

						metric.addField("feed-id", doenloadMatcher.group(6));

						metric.addField("entry-id", doenloadMatcher.group(7));
						String url = doenloadMatcher.group(8);
						// Urls longer than 1024 characters are cut to their first 1024.
						if (url.length() > 1024) {
							url = url.substring(0, 1024);
						}
						metric.addField("url", url);
						metric.addField("manufacturer",
								doenloadMatcher.group(9));

						String filetype = doenloadMatcher.group(10);
						if (filetype.startsWith("http") || filetype.length() > 32) {
							if (filetype.charAt(filetype.length() - 4) == '.') {
								filetype = filetype.substring(
										filetype.length() - 3, filetype.length());
							} else {
								filetype = "";
							}
						}
						metric.addField("filetype", filetype);

						metric.addField("UID", doenloadMatcher.group(11));

						metric.addField("remote-ip", doenloadMatcher.group(12));

					} else {
						Matcher queryMatcher = queryPattern.matcher(line);
						if (queryMatcher.find()) {
							metric = new Metric(queryMatcher.group(1));
							metric.setStartTime(t);

							metric.setStatus(Metric.Status.valueOf(queryMatcher
									.group(3)));

							metric.addField("cached", queryMatcher.group(5));

							metric.addField("remote-ip", queryMatcher.group(6));

							metric.addField("UID", queryMatcher.group(7));

							metric.addField("prod-id", queryMatcher.group(8));

							metric.addField("Source", queryMatcher.group(10));

							metric.addField("UUID", queryMatcher.group(11));
							metric.addField("referer", queryMatcher.group(12));
							metric.addField("keywords", queryMatcher.group(13));
							// hits, maxResults and startAt are stored as ints, so their captured
							// text must parse as a number.
							metric.addField("hits", Integer.parseInt(queryMatcher.group(14)));
							metric.addField("category",
									queryMatcher.group(15));

							metric.addField("canonicalCategory", queryMatcher.group(16));
							
							metric.addField("encoder", queryMatcher.group(17));
							
							metric.addField("query-language", queryMatcher.group(18));
							metric.addField("maxResults", Integer.parseInt(queryMatcher.group(19)));
							
							metric.addField("startAt", Integer.parseInt(queryMatcher.group(20)));
							
							if(queryMatcher.group(21)!=null){
								// Stored as an array split on commas, so "a,b" becomes two filter
								// entries.
								metric.addField("filters", queryMatcher.group(21).split(","));
							}

						} else {
							Matcher downloadNewMatcher = downloadNewPattern
									.matcher(line);

							if (downloadNewMatcher.find()) {
								metric = new Metric(
										downloadNewMatcher.group(1));
								metric.setStartTime(t);

								metric.setStatus(Metric.Status
										.valueOf(downloadNewMatcher.group(3)));

								metric.addField("download-type",
										downloadNewMatcher.group(4));

								metric.addField("feed-id",
										downloadNewMatcher.group(5));
								metric.addField("manufacturer",
										downloadNewMatcher.group(6));
								// Stored under the key "mfd-id", although the log tag is mfd_id.
								metric.addField("mfd-id",
										downloadNewMatcher.group(7));

								String url = downloadNewMatcher
										.group(8);
								if (url.length() > 1024) {
									url = url.substring(0, 1024);
								}
								metric.addField("url", url);

								String filetype = downloadNewMatcher.group(9);

								if (filetype.startsWith("http")
										|| filetype.length() > 32) {
									if (filetype.charAt(filetype.length() - 4) == '.') {
										filetype = filetype
												.substring(
														filetype.length() - 3,
														filetype.length());
									} else {
										filetype = "";
									}
								}
								metric.addField("filetype", filetype);

								metric.addField("UID",
										downloadNewMatcher.group(10));

								metric.addField("remote-ip",
										downloadNewMatcher.group(11));

							} else {
								// Unmatched lines leave metric null, so nothing is added for them.
								System.out
										.println("Can not analyze this line '"
												+ line + "',will ingore.");
							}
						}
					}

					if (metric != null) {
						// Metrics for which isInDb returns true are reported and left out of the
						// set.
						if (!this.isInDb(temp, metric, type)) {
							this.set.add(metric);
						} else {
							System.out
									.println("ignore the metric '"
											+ metric.toString()
											+ "' for this metric has been persisted in db.");
						}
					}
				} else {
					System.out.println("not find timestamp in line '" + line
							+ "',will ingore.");
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.close(reader);
		}
	}

	/**
	 * The result is decided by the metric name and the type argument, both compared ignoring case.
	 * It returns false (keep) for a download metric when type is "download" or "all", and for a
	 * search-query metric when type is "searchquery" or "all"; anything else returns true. With
	 * the default "searchquery", download metrics are therefore skipped.
	 */
	private boolean isInDb(JdbcTemplate temp, Metric metric, String type) {
		String uid = this.getUid(metric);
		long time = metric.getStartTime();
		String name = metric.getName();

		StringBuffer sb = new StringBuffer(
				"select count(*) from %s where uid='");
		sb.append(uid).append("' and starttime='");
		String timestamp = new Timestamp(time).toString();
		int i = timestamp.indexOf(".");
		if (i > 0) {
			timestamp = timestamp.substring(0, i);
		}
		sb.append(timestamp).append("'");

		String sql = null;

		if (name.equalsIgnoreCase("download")
				&& (type.equalsIgnoreCase("download") || type
						.equalsIgnoreCase("all"))) {
			return false;
		} else if (name.equalsIgnoreCase("search-query")
				&& (type.equalsIgnoreCase("searchquery") || type
						.equalsIgnoreCase("all"))) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the value of the first field named exactly "UID" (case-sensitive), cast to String,
	 * or null when there is none.
	 */
	private String getUid(Metric m) {
		Collection<MetricField> fs = m.getFields();
		for (MetricField f : fs) {
			if ("UID".equals(f.getName())) {
				return (String) f.getValue();
			}
		}

		return null;
	}
}
