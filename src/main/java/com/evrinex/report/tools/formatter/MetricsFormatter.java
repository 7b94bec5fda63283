/*
 * Rewrites metrics log entries into one column layout, held in latestFormat as an ordered list of
 * field names. format(String, LogEntry) reshapes a single entry in memory. format() walks the .log
 * files under inputFolder, and formatLog writes each one to the same file name under outputFolder
 * with a header built from latestFormat. In both paths a column absent from the source becomes
 * "-", and metrics-type comes from the file name rather than from the entry. The no-arg
 * constructor reads the layout from properties, while the time constructor derives both folders
 * and keeps the built-in layout.
 */
package com.evrinex.report.tools.formatter;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.MetricsUtils;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;
import com.evrinex.report.tools.w3c.SimpleW3CLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class MetricsFormatter implements IFormatter {
	private static Logger LOGGER = Logger.getLogger(MetricsFormatter.class);
	/**
	 * The enum constant names, such as "SEEK_HOME", are what end up in the metrics-type column.
	 */
	private enum MetricsType {UNKNOWN, SEEK_HOME, SEARCH_QUERY, IMPRESSIONS, PRODUCT_PAGE, DOWNLOAD};
	private String time = "";
	private String inputFolder = "";
	private String outputFolder = "";
	/**
	 * Built-in layout, kept when the property lookup below fails or when the time constructor is
	 * used and setLatestFormat is not called.
	 */
	private String[] latestFormat = {"metrics-type","uid","uuid","remote-ip","prod-id","referer","source","searchid","time","threadid","productURL","category","canonicalcategory","qvalue","filetype","download-type","url","elapsed","status","keywords","filters","cached","hits","encoder","query-language","maxResults","startAt","query-string","order","market","product-page-source","mfd-id","user-agent","id","loc","priority","entryTitle","manufacturer","manufProductNumber","manufProductLine","feedProvider","feedCatalog","feedTitle","feedId","entryId","categoryLable","categoryScheme","updateTime","publishTime","isApproved","type"};
	
	public MetricsFormatter() {
		try {
			// Any exception from the lookup or the split is logged and leaves the built-in layout
			// in place. Names are not trimmed here; generateLatestLogHeader trims them later.
			latestFormat = PropertiesManager.getProperties().getProperty("latest_metrics_format").split(",");  
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}
	
	public MetricsFormatter(String time) {
		this.time = time;
		// With time "t1" this gives "/data/test/t1/" and "/data/test/w3c-formatted/t1/". The
		// trailing slash matters because formatLog appends file names directly.
		inputFolder = "/data/test/" + this.time + "/";
		outputFolder = "/data/test/w3c-formatted/" + this.time + "/";
	}
	
	public void setInputFolder(String inputFolder) {
		this.inputFolder = inputFolder;
	}

	public String getInputFolder() {
		return this.inputFolder;
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}

	public String getOutputFolder() {
		return this.outputFolder;
	}
	
	public void setLatestFormat(String[] latestFormat) {
		this.latestFormat = latestFormat;
	}
	
	public String[] getLatestFormat() {
		return this.latestFormat;
	}
	
	/**
	 * Get the entry Type from the file name
	 * 
	 * @param filename
	 * 
	 * @return Metrics Type.
	 */
	private String getMetricsType(String filename) {
		// The first matching substring wins, so a name containing both "download" and
		// "impressions" maps to DOWNLOAD. A name matching none maps to UNKNOWN.
		if (filename.contains("download")) {
			return MetricsType.DOWNLOAD.toString();
		}else if (filename.contains("impressions")) {
			return MetricsType.IMPRESSIONS.toString();
		}else if (filename.contains("product-page")) {
			return MetricsType.PRODUCT_PAGE.toString();
		}else if (filename.contains("search-query")) {
			return MetricsType.SEARCH_QUERY.toString();
		}else if (filename.contains("seek-home")) {
			return MetricsType.SEEK_HOME.toString();
		}else {
			return MetricsType.UNKNOWN.toString();
		}
	}

	/**
	 * Format the logEntry in other log to the latest format of metrics log.
	 * 
	 * @param logFileName
	 * @param logEntry
	 * 
	 * @return LogEntry The formatted log entry.
	 */
	public LogEntry format(String logFileName, LogEntry logEntry) {
		// The header is rebuilt from latestFormat on each call, so a later setLatestFormat affects
		// later calls.
		LogHeader formattedHeader =
			generateLatestLogHeader();
		LogEntry formattedEntry = new LogEntry(formattedHeader);

		for (int i = 0; i < formattedHeader.size(); i++) {
			String key = formattedHeader.get(i);
			String value = logEntry.getField(key);

			if (key.equalsIgnoreCase("metrics-type") ) {
				value = getMetricsType(logFileName);
			}

			// A null value from the source entry is treated as absent and written as "-".
			if (value == null) {
				formattedEntry.setField(key, "-");
			}else {
				formattedEntry.setField(key, value);
			}
		}
		
		return formattedEntry;
	}

	/**
	 * Format the logs under the input folder to the latest format of metrics log.
	 */
	public void format() {
		List<String> fileList = FileUtils.getFileListUnderFolder(inputFolder);
		
		for (String f : fileList) {
			// Backslashes are normalized so lastIndexOf("/") finds the file name in Windows-style
			// paths.
			f = f.replace("\\", "/");
			if(f.endsWith(".log")){
				try {
					// The type is taken from the base name, so "/in/seek-home.log" gives
					// "seek-home", which maps to SEEK_HOME. An IOException for one file is logged
					// and the loop moves on to the next file.
					String logType = f.substring(f.lastIndexOf("/")+1, f.indexOf(".log"));
					formatLog(f, getMetricsType(logType));
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}
	}
	
	private void formatLog(String logPath, String logType) throws IOException {
		String logName = new File(logPath).getName();
		String enrichedOutputPath = outputFolder + logName;
		// Creates the output directories before the logger opens the file.
		new File(enrichedOutputPath).getParentFile().mkdirs();
		
		SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
		loader.open(logPath);
		
		SimpleW3CLogger logger = new SimpleW3CLogger();
		logger.create(enrichedOutputPath);
		// The header is written once per output file, and every row below uses the same column
		// list.
		LogHeader latestFormattedHeader = generateLatestLogHeader();
		logger.writeHeader(latestFormattedHeader);
		
		for (LogEntry logEntry : loader.getLogEntries()) {
			LogHeader formattedHeader =
				generateLatestLogHeader();
			LogEntry formattedEntry = new LogEntry(formattedHeader);

			// Same column mapping as format(String, LogEntry), but metrics-type takes the type
			// derived once from the file name.
			for (int i = 0; i < formattedHeader.size(); i++) {
				String key = formattedHeader.get(i);
				String value = logEntry.getField(key);

				if (key.equalsIgnoreCase("metrics-type") ) {
					value = logType;
				}

				if (value == null) {
					formattedEntry.setField(key, "-");
				}else {
					formattedEntry.setField(key, value);
				}
			}

			logger.writeEntry(formattedHeader, formattedEntry);
		}
		logger.close();
	}

	/**
	 * Generate the latest format.
	 * 
	 * @return LogHeader
	 */
	private LogHeader generateLatestLogHeader() {
		// Names are trimmed and blanks are skipped, so a layout of "uid", " ", "time" yields the
		// columns uid and time.
		LogHeader logHeader = new LogHeader();
		
		for (int i = 0; i < latestFormat.length; i++) {
			String headerItem = latestFormat[i].trim();
			
			if ((headerItem != null) && (headerItem.length() > 0)) {
				logHeader.add(headerItem);
			}
		}
		
		return logHeader;
	}
	
	/**
	 * Sends log4j output to a file under /data/test/logs/ for the given time, initializes the
	 * framework, then formats that time's input folder using the layout from properties.
	 */
	public static void main(String[] args) {
        String timeInfo_metrics_format = "2009/07/21";

        {
            PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n");
            FileAppender appender = null;
            try {
                appender = new FileAppender(layout,
                        "/data/test/logs/" + timeInfo_metrics_format + "/formate.log");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            MetricsUtils.configureRootLogging(appender);
            Logger.getRootLogger().setLevel(Level.INFO);
        }

        Initializer.init();

		String[] latestFormat = PropertiesManager.getProperties().getProperty("latest_metrics_format").split(",");

		// The time constructor skips the property lookup, so the layout is applied explicitly
		// afterwards.
		MetricsFormatter metricsFormatter = new MetricsFormatter(timeInfo_metrics_format);
		metricsFormatter.setLatestFormat(latestFormat);
		metricsFormatter.format();

	}
}
