/*
 * Merges the W3C metrics log files backed up for one time folder into a single output folder.
 * merge groups every .log file found under the input folder by its base file name. It hands each
 * group to mergeLogs, which copies all entries of the group's files into one output file of the
 * same name, and then runs MD5Checksum over each .log in the output folder. main sets up a log4j
 * file appender for this run before merging.
 */
package com.evrinex.report.tools.merger;

import com.evrinex.report.tools.checksum.MD5Checksum;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.MetricsToolConfiguration;
import com.evrinex.report.tools.util.MetricsUtils;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;
import com.evrinex.report.tools.w3c.SimpleW3CLogger;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class MergeMetricsLogs {
	private static Logger LOGGER = Logger.getLogger(MergeMetricsLogs.class);
	private String outputFolder = "";
	private String inputFolder = "";
	
	/**
	 * Both folders are fixed roots plus the time argument; the setters can override them before
	 * merge is called.
	 */
	public MergeMetricsLogs(String time) {
		this.setInputFolder("/data/backup/metrics/" + time);
		this.setOutputFolder("/data/metrics/w3c-merged/" + time);
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}

	public String getInputFolder() {
		return inputFolder;
	}

	public void setInputFolder(String inputFolder) {
		this.inputFolder = inputFolder;
	}

	public void merge() throws IOException {
		new File(outputFolder).mkdirs();
		
		List<String> fileList = FileUtils.getFileListUnderFolder(this.inputFolder);
		
		Map<String, ArrayList<String>> categoriedFileList = new HashMap<String, ArrayList<String>>();
		
		// Files are keyed by name alone, so for example a/access.log and b/access.log both end up
		// in the output access.log, in the order FileUtils listed them.
		for (String log : fileList) {
			if (log.endsWith(".log")) {
				String name = new File(log).getName();
				if (!categoriedFileList.containsKey(name)) {
					categoriedFileList.put(name, new ArrayList<String>());
				}
				List<String> list = categoriedFileList.get(name);
				list.add(log);
			}
		}
		
		// Keys come in HashMap order, so the output files are produced in no fixed order.
		for (String logName : categoriedFileList.keySet()) {
			List<String> logList = categoriedFileList.get(logName);
			this.mergeLogs(logName, logList);
		}
		
		MD5Checksum checksum;
		// The listing is taken again after merging so the checksum covers the files just written.
		fileList = FileUtils.getFileListUnderFolder(outputFolder);
		for(String f : fileList) {
			if (f.endsWith(".log")) {
				checksum = new MD5Checksum();
				try {
					checksum.checksum(f);
				} catch (NoSuchAlgorithmException e) {
					LOGGER.error(e.toString(), e);
				}
			}
		}
	}

	private void mergeLogs(String log, List<String> fileList) throws IOException {
		String outputPath = outputFolder + "/" + log;
		SimpleW3CLogger mergedLog = new SimpleW3CLogger();
		mergedLog.create(outputPath);
		SimpleW3CLogLoader loader = null;
		
		LogHeader logHeader;
		LogHeader prevHeader = null;
				
		for (String path : fileList) {
			loader = new SimpleW3CLogLoader();
			loader.open(path);
			
			// Reset per input file, so each file's first entry writes its header into the merged
			// output even if it matches the last header of the previous file.
			prevHeader = null;
			
			for (LogEntry entry : loader.getLogEntries()) {
				
				logHeader = entry.getLogHeader();
				if (prevHeader == null) {
					mergedLog.writeHeader(logHeader);
				}
				
				// Write the header again whenever it changes between entries
				if (prevHeader != null && !prevHeader.equals(logHeader)) {
					mergedLog.writeHeader(logHeader);
				}
				
				prevHeader = logHeader;
				
				mergedLog.writeEntry(logHeader, entry);
			}
		}
		
		mergedLog.close();
	}
	
	public static void main(String[] args) {
		String time = args[0];
		PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n");
		String path = MetricsToolConfiguration.MetricsLogMergeLogsReportFolder + time + "/merge.log";
		FileAppender appender = null;
		try {
			// If the appender cannot be created, the error is printed and appender stays null when
			// passed to configureRootLogging.
			appender = new FileAppender(layout, path);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		MetricsUtils.configureRootLogging(appender);
		LOGGER.setLevel(Level.INFO);
		
		MergeMetricsLogs mergeMetricsLogs = new MergeMetricsLogs(time);
		try {
			mergeMetricsLogs.merge();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
