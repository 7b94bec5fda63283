/*
 * Runs each daily metrics tool in its own JVM on a sample day staged by a shell script, then
 * checks the files written under /data. Class setup removes earlier output, stages a good day and
 * a bad day, and edits two bad-day lines so the validator has a range break and an enum break to
 * report; the same cleanup runs after all tests. The main test runs the chain in order, each step
 * reading what the step before wrote: sync, validate, merge, checksum, product-entry sync,
 * additional info, enrich, site summary, upload, status report and time adjustment. The other
 * tests each aim at one edge case of a single tool.
 */
package com.evrinex.report.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daily tools, each started through its main on the sample day staged by
 * conf/report/stage.sh (two machines' W3C logs and the part atoms they name). Needs a writable /data.
 */
public class DailyMetricsToolsTest {
	/**
	 * Both days fall under the year folder that cleanUp deletes from each output root, so a run
	 * leaves nothing from them behind.
	 */
	static final String DAY = "2001/02/03", BAD_DAY = "2001/02/04";

	static String run(String main, String... args) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// Eight fixed arguments, namely the java binary, the add-opens pair, the -cp pair, the two
		// system properties and the tool's class, followed by the tool's own arguments.
		String[] cmd = new String[8 + args.length];
		String[] head = { java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-DrootDir=conf", "-DpropertyFile=app.properties", "com.evrinex.report.tools." + main };
		System.arraycopy(head, 0, cmd, 0, 8);
		System.arraycopy(args, 0, cmd, 8, args.length);
		File log = File.createTempFile("tool", ".log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		// Any nonzero exit fails the test under the tool's name. Output and errors share one log,
		// which is returned for assertions.
		assertEquals(main, 0, p.waitFor());
		return read(log.getPath());
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty folder. listFiles
	 * returns null for a plain file or a missing path, which ends the recursion.
	 */
	static void delete(File f) {
		File[] subs = f.listFiles();
		if (subs != null) for (File s : subs) delete(s);
		f.delete();
	}

	@BeforeClass
	public static void stage() throws Exception {
		// Running cleanUp first keeps leftovers of an aborted earlier run from mixing into this
		// one.
		cleanUp();
		assertEquals(0, new ProcessBuilder("conf/report/stage.sh", DAY).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("conf/report/stage.sh", BAD_DAY).inheritIO().start().waitFor());
		// one bad impressions row (order out of [range]0-100) and a download with a status outside [enum]200;304
		String f = "/data/backup/metrics/" + BAD_DAY + "/23/web1/impressions.2001-02-04.log";
		// replaceFirst changes only the first matching line, so each edited file breaks its rule
		// exactly once.
		Files.write(Paths.get(f), read(f).replaceFirst("\t0\n", "\t500\n").getBytes("UTF-8"));
		f = "/data/backup/metrics/" + BAD_DAY + "/23/web2/download.2001-02-04.log";
		Files.write(Paths.get(f), read(f).replaceFirst("\t200\n", "\t404\n").getBytes("UTF-8"));
	}

	@AfterClass
	public static void cleanUp() {
		for (String root : new String[] { "/data/backup/metrics/2001", "/data/metrics/w3c-original/2001", "/data/metrics/w3c-merged/2001",
				"/data/metrics/product-entries/2001", "/data/metrics/w3c-additional/2001", "/data/metrics/w3c-enriched/2001",
				"/data/metrics/w3c-sitesummary/2001", "/data/report-logs/sync-metrics-logs/2001" })
			delete(new File(root));
		// listFiles returns null when the folder is missing, and the empty array stands in so the
		// loop does not throw.
		for (File r : new File("/data/metrics/report-logs").listFiles() == null ? new File[0] : new File("/data/metrics/report-logs").listFiles())
			delete(new File(r, "2001"));
	}

	@Test
	public void runsTheDailyChainForOneDay() throws Exception {
		// The order matters, since each tool reads the output folders of the one before.
		run("sync.SyncMetricsLogs", DAY);
		// each machine's log is kept apart, not overwritten by the next machine's
		assertTrue(new File("/data/metrics/w3c-original/" + DAY + "/web1/download.log").isFile());
		assertTrue(new File("/data/metrics/w3c-original/" + DAY + "/web2/download.log").isFile());
		run("validator.MetricsLogValidator", DAY);
		assertFalse(read("/data/metrics/report-logs/valiator/" + DAY + "/validate.log").contains("ERROR"));
		run("merger.MergeMetricsLogs", DAY);
		String merged = "/data/metrics/w3c-merged/" + DAY + "/search-query.2001-02-03.log";
		// The number of pieces minus one counts the occurrences, so six search rows give seven
		// pieces.
		assertEquals(6, read(merged).split("\tsearch\t").length - 1);
		run("checksum.MD5Checksum", "/data/metrics/w3c-merged/" + DAY);
		StringBuilder md5 = new StringBuilder();
		// Recomputes the merged file's MD5 as lowercase hex, two digits per byte, to compare with
		// the trimmed text of the .checksum file.
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(merged))))
			md5.append(String.format("%02x", b));
		assertEquals(md5.toString(), read(merged + ".checksum").trim());
		run("sync.SyncProductEntriesByMetricsLogs", DAY);
		run("entrymerger.GenerateAdditionalInfosMetricsLog", DAY);
		assertTrue(read("/data/metrics/w3c-additional/" + DAY + "/additional.log").contains("Standing desk"));
		run("entrymerger.EnrichMetricsLogs", DAY);
		String enriched = read("/data/metrics/w3c-enriched/" + DAY + "/product-page.2001-02-03.log");
		assertTrue(enriched, enriched.contains("Office chair") && enriched.contains("Desk lamp"));
		run("sitesummary.SiteSummaryAnalyzer", DAY);
		// Some line of the summary must start with 6 followed by a tab.
		assertTrue(read("/data/metrics/w3c-sitesummary/" + DAY + "/site.log").contains("\n6\t"));
		// run returns the tool's console log, and the uploader must print that it is uploading.
		assertTrue(run("uploader.SimpleUploader", DAY, "/data/metrics/w3c-enriched/" + DAY).contains("uploading"));
		run("notification.StatusChecker", DAY);
		assertTrue(new File("/data/metrics/report-logs/daily-report/" + DAY + "/report.html").isFile());
		// TimeAdjuster takes an input folder and an output root, and the adjusted log keeps its
		// file name inside a date folder below that root.
		run("legacyconverter.TimeAdjuster", "/data/backup/metrics/" + DAY + "/23/web1", "/data/metrics/w3c-original/2001/adjusted");
		assertTrue(new File("/data/metrics/w3c-original/2001/adjusted/2009/07/21/download.2001-02-03.log").isFile());
	}

	@Test
	public void productEntrySyncCountsAnUnwritableFileAsFailed() throws Exception {
		String day = "2001/02/05", merged = "/data/metrics/w3c-merged/" + day;
		new File(merged).mkdirs();
		Files.copy(Paths.get("conf/report/machines/web1/product-page.log"), Paths.get(merged, "product-page.log"));
		new File("/data/metrics/product-entries/" + day).getParentFile().mkdirs();
		// An empty file sits where the tool would create the day's output folder, so its write
		// cannot succeed.
		new File("/data/metrics/product-entries/" + day).createNewFile(); // a file where the output folder goes
		String out = run("sync.SyncProductEntriesByMetricsLogs", day);
		// The failed write must be counted as a failure, with no success line.
		assertTrue(out, out.contains("download fail") && !out.contains("download success"));
	}

	@Test
	public void timeAdjusterSkipsALogOfNoKnownType() throws Exception {
		File in = new File("/data/backup/metrics/2001/other");
		in.mkdirs();
		Files.copy(Paths.get("conf/report/machines/web1/download.log"), new File(in, "download.2001-02-03.log").toPath());
		// The access log has a name of no known type. run still requires exit status 0, and the
		// download log must still be adjusted.
		Files.copy(Paths.get("conf/report/machines/web1/download.log"), new File(in, "access.2001-02-03.log").toPath());
		run("legacyconverter.TimeAdjuster", in.getPath(), "/data/metrics/w3c-original/2001/adjusted-other");
		assertTrue(new File("/data/metrics/w3c-original/2001/adjusted-other/2009/07/21/download.2001-02-03.log").isFile());
	}

	@Test
	public void validatorReportsRangeAndEnumBreaks() throws Exception {
		run("validator.MetricsLogValidator", BAD_DAY);
		String report = read("/data/metrics/report-logs/valiator/" + BAD_DAY + "/validate.log");
		assertTrue(report, report.contains("impressions field: order can't match the condition , which its value 500"));
		assertTrue(report, report.contains("download field: status can't match the condition , which its value 404"));
	}

	@Test
	public void statusReportNamesEachJobsErrors() throws Exception {
		String logs = "/data/metrics/report-logs/";
		for (String job : new String[] { "uploader/" + BAD_DAY + "/uploader.log", "additional/" + BAD_DAY + "/additional.log" }) {
			new File(logs + job).getParentFile().mkdirs();
			// One ERROR line per job log, naming the job's path, so the report can be checked for
			// each job's section.
			Files.write(Paths.get(logs + job), ("2001-02-04 10:00:00,000 ERROR [main] (X.java:1)- failed in " + job + "\n").getBytes("UTF-8"));
		}
		run("notification.StatusChecker", BAD_DAY);
		String report = read(logs + "daily-report/" + BAD_DAY + "/report.html");
		// The uploader's section heading is followed directly by its message.
		assertTrue(report, report.contains("Wran in uploader logs: </h3><h4>failed in uploader/"));
		assertTrue(report, report.contains("<h4>failed in additional/"));
	}
}
