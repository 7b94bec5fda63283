/*
 * Builds a daily HTML status page for one time folder from seven log4j log files of the metrics
 * jobs and writes it to the daily-report folder. check loads each file with its own Log4JLogLoader
 * and lists the validator's error entries under an error heading. It then lists error entries of
 * the other six logs under a warning heading through appendErrors, and hands the page to
 * dumpReportIntoFile.
 */
package com.evrinex.report.tools.notification;

import com.evrinex.report.tools.log4j.Log4JLogEntry;
import com.evrinex.report.tools.log4j.Log4JLogLoader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class StatusChecker {
	private String time;
	
	public StatusChecker(String time) {
		this.time = time;
	}
	
	public void check() {
		Log4JLogLoader additionalLog = new Log4JLogLoader();
		// Log4JLogLoader prints and swallows a missing-file error, so an absent log contributes no
		// entries and reads the same as a log without errors.
		additionalLog.load("/data/metrics/report-logs/additional/" + time + "/additional.log");
		
		Log4JLogLoader dailySyncProductEntryLog = new Log4JLogLoader();
		dailySyncProductEntryLog.load("/data/metrics/report-logs/daily-sync-prodct-entry/" 
				+ time + "/product-entry.log");
		
		Log4JLogLoader enrichedLogsLog = new Log4JLogLoader();
		enrichedLogsLog.load("/data/metrics/report-logs/enrich-logs/" 
				+ time + "/enriched.log");
		
		Log4JLogLoader mergeLog = new Log4JLogLoader();
		mergeLog.load("/data/metrics/report-logs/merge/" 
				+ time + "/merge.log");
		
		Log4JLogLoader sitesummaryLog = new Log4JLogLoader();
		sitesummaryLog.load("/data/metrics/report-logs/sitesummary/" 
				+ time + "/sitesummary.log");
		
		Log4JLogLoader uploaderLog = new Log4JLogLoader();
		uploaderLog.load("/data/metrics/report-logs/uploader/" 
				+ time + "/uploader.log");
		
		Log4JLogLoader validatorLog = new Log4JLogLoader();
		validatorLog.load("/data/metrics/report-logs/valiator/" 
				+ time + "/validate.log");
		
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<body>");
		sb.append("<h1>" + time + " Metrics Data Status</h1>");
		
		sb.append("<h1 style='color:red'>");
		sb.append("ERROR!!!");
		sb.append("</h1>");
		
		// Check the validator log
		List<Log4JLogEntry> entries = validatorLog.getEntry("error");
		// getEntry compares the parsed level ignoring case, so lines logged at ERROR match; stack
		// trace lines are already folded into the message of the entry before them.
		if (entries.size() != 0) {
			sb.append("<h3>");
			sb.append("Error report in validator: ");
			sb.append("</h3>");
			for (Log4JLogEntry entry : entries) {
				sb.append("<h4>");
				sb.append(entry.getMessage());
				sb.append("</h4>");
			}
		} else {
			// Unlike the warning section, the error section says N/A when the validator logged no
			// errors.
			sb.append("N/A");
		}
		
		sb.append("<h1 style='color:red'>");
		sb.append("WRAN!!!");
		sb.append("</h1>");
		
		// Check the merge metrics logs log
		appendErrors(sb, "Wran in merge metrics logs: ", mergeLog);
		
		// Check the daily sync product entry log
		appendErrors(sb, "Wran in Syncing product entries  : ", dailySyncProductEntryLog);
		
		// Check the enriched logs log
		appendErrors(sb, "Wran in generate enriched logs: ", enrichedLogsLog);
		
		// Check the sitesummary log
		appendErrors(sb, "Wran in generate sitesummary logs: ", sitesummaryLog);
		
		// Check the uploader log
		appendErrors(sb, "Wran in uploader logs: ", uploaderLog);
		
		// Check the additional log
		appendErrors(sb, "Wran in additional logs: ", additionalLog);
		
		sb.append("</body>");
		sb.append("</html>");
		
		this.dumpReportIntoFile(sb.toString());		
	}
	
	/** Appends the log's error entries under the heading; a log with no errors adds nothing. */
	private static void appendErrors(StringBuilder sb, String heading, Log4JLogLoader log) {
		List<Log4JLogEntry> entries = log.getEntry("error");
		if (entries.size() != 0) {
			sb.append("<h3>");
			sb.append(heading);
			sb.append("</h3>");
			for (Log4JLogEntry entry : entries) {
				sb.append("<h4>");
				sb.append(entry.getMessage());
				sb.append("</h4>");
			}
		}
	}
	
	private void dumpReportIntoFile(String content) {
		String reportPath = "/data/metrics/report-logs/daily-report/" + time + "/report.html";
		// Parent folders are created first because the time folder under daily-report may not
		// exist yet; FileWriter replaces any earlier report for the same time.
		new File(reportPath).getParentFile().mkdirs();
		
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(reportPath));
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			// A write failure is only printed, so check returns normally without a report.
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		// The time argument is inserted as a path segment into every log path and the report path.
		String time = args[0];
		StatusChecker checker = new StatusChecker(time);
		checker.check();
	}
}
