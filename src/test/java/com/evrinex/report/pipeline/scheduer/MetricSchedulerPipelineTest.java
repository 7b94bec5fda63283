package com.evrinex.report.pipeline.scheduer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * As the README starts them: the sample day staged as yesterday's log backup
 * (conf/report/stage.sh), MetricsIOMain consuming MetricsMsgEnrich, MetricSchedulerMain sending the
 * five enrich messages and taking the five completions from the same (ActiveMQ) queue.
 * Needs the ActiveMQ broker at localhost:61616 and a writable /data.
 */
public class MetricSchedulerPipelineTest {

	static Process start(File log, String main) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		return new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens",
				"java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "-DrootDir=conf",
				"-DpropertyFile=app.properties", "-Denv=local", "-Dport=" + port, main)
				.redirectErrorStream(true).redirectOutput(log).start();
	}

	/** Stages the sample logs and gives yesterday's folder name (yyyy/MM/dd) in the scheduler's time zone. */
	private static String stageYesterday() throws Exception {
		assertTrue(new ProcessBuilder("conf/report/stage.sh").inheritIO().start().waitFor() == 0);
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
		day.add(Calendar.HOUR_OF_DAY, -24);
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		f.setTimeZone(day.getTimeZone());
		return f.format(day.getTime());
	}

	@Test
	public void enrichesYesterdayAndSeesAllFiveCompletions() throws Exception {
		String name = stageYesterday();
		File enriched = new File("/data/metrics/w3c-enriched/" + name + "/download.log");
		enriched.delete();
		File schedLog = File.createTempFile("scheduler", ".log");
		Process io = start(File.createTempFile("metricsio", ".log"), "com.evrinex.report.pipeline.metrics_io.MetricsIOMain");
		Process scheduler = start(schedLog, MetricSchedulerMain.class.getName());
		try {
			int completions = 0;
			for (int i = 0; i < 90 && completions < 5; i++) {
				Thread.sleep(1000);
				completions = new String(Files.readAllBytes(schedLog.toPath())).split("MetricsMsgEnrichComplete got processed", -1).length - 1;
			}
			assertTrue("completions seen: " + completions, completions >= 5);
			String out = new String(Files.readAllBytes(enriched.toPath()));
			assertTrue(out, out.contains("Office chair") && out.contains("Desk lamp") && out.contains("feed-b"));
		} finally {
			scheduler.destroy();
			io.destroy();
		}
	}

	@Test
	public void stopsWhenTheDayIsIncomplete() throws Exception {
		String name = stageYesterday();
		// one machine's seek-home log is missing, so no enrich message goes out
		assertTrue(new File("/data/backup/metrics/" + name + "/23/web2/seek-home." + name.replace('/', '-') + ".log").delete());
		Process scheduler = start(File.createTempFile("scheduler", ".log"), MetricSchedulerMain.class.getName());
		try {
			assertTrue("scheduler still running", scheduler.waitFor(60, TimeUnit.SECONDS));
		} finally {
			scheduler.destroy();
		}
	}
}
