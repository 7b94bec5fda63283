/*
 * Re-buckets logs by Pacific calendar day. correct reads every .log file under inputFolder, parses
 * each entry's time, and picks a logger keyed by log type and PST day. It then rewrites the time
 * field in PST and writes the entry. The loggers stay open in five maps across input files, so
 * entries of the same type and day from different files are added to one output file; close() must
 * run after correct, which main does in a finally block. Files whose names match no known type are
 * read but none of their entries are written.
 */
package com.evrinex.report.tools.legacyconverter;

import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;
import com.evrinex.report.tools.w3c.SimpleW3CLogger;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TimeAdjuster {
	private String inputFolder = "";
	private String outputFolder = "";
	
	public String getInputFolder() {
		return inputFolder;
	}

	public void setInputFolder(String inputFolder) {
		this.inputFolder = inputFolder;
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}
	
	private Map<String, SimpleW3CLogger> downloadLoggers = new HashMap<String, SimpleW3CLogger>();
	private Map<String, SimpleW3CLogger> searchQueryLoggers = new HashMap<String, SimpleW3CLogger>();
	private Map<String, SimpleW3CLogger> seekHomeLoggers = new HashMap<String, SimpleW3CLogger>();
	private Map<String, SimpleW3CLogger> productPageLoggers = new HashMap<String, SimpleW3CLogger>();
	private Map<String, SimpleW3CLogger> impressionsLoggers = new HashMap<String, SimpleW3CLogger>();
	/**
	 * timeFormater and timeFormater2 parse input times, taking the zone from the string;
	 * pstFormatter writes the output time, and formatter produces the day key.
	 */
	private SimpleDateFormat timeFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	private SimpleDateFormat timeFormater2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");
	private SimpleDateFormat pstFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
	
	/**
	 * Only the two output formatters are set to PST; the parsers rely on the zone text in each
	 * value.
	 */
	public TimeAdjuster(){
		pstFormatter.setTimeZone(TimeZone.getTimeZone("PST"));
		formatter.setTimeZone(TimeZone.getTimeZone("PST"));
	}
	
	private void close(Map<String, SimpleW3CLogger> loggers){
		for(String key: loggers.keySet()){
			SimpleW3CLogger logger = loggers.get(key);
			logger.close();
		}
	}
	
	public void close(){
		close(downloadLoggers);
		close(searchQueryLoggers);
		close(seekHomeLoggers);
		close(productPageLoggers);
		close(impressionsLoggers);
	}
	
	public void correct() throws IOException, ParseException{
		List<String> fileList = FileUtils.getFileListUnderFolder(inputFolder);
		for(String f: fileList){
			if(!f.endsWith(".log")){
				continue;
			}
			
			f = f.replace("\\", "/");
			
			String logName = new File(f).getName();
			SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
			loader.open(f);

			while(true){
				LogEntry logEntry = loader.nextLogEntry();
				if(logEntry == null){
					// The loader is closed as soon as its file is exhausted; the output loggers
					// stay open for later files.
					loader.close();
					loader = null;
					System.gc();
					break;
				}
				
				LogHeader logHeader = logEntry.getLogHeader();
				String t = logEntry.getField("time");
				Date time = normalTime(t);
				writeLogEntry(logName, time, logHeader, logEntry);
			}
		}
	}


	private void writeLogEntry(String logName, Date time, LogHeader logHeader, LogEntry logEntry){
		SimpleW3CLogger logger = getLoggers(logName, time, logHeader);
		if(logger == null)
			return;
		// A new logger has already received its header in getLoggers, so the header is written
		// again only when an entry's layout differs from the logger's previous one.
		if(!logger.getPrevHeader().equals(logHeader))
			logger.writeHeader(logHeader);
		logEntry.setField("time", pstFormatter.format(time));
		logger.writeEntry(logHeader, logEntry);
	}
	
	// one logger per log type and PST day, created on first use; null for a name of no known type
	private SimpleW3CLogger getLoggers(String logName, Date time, LogHeader logHeader){
		Map<String, SimpleW3CLogger> loggers = null;
		
		// The checks run in this order, so a name containing both "download" and "impressions" is
		// routed to the download loggers.
		if(logName.contains("download")){
			loggers = downloadLoggers;
		}
		else if(logName.contains("impressions")){
			loggers = impressionsLoggers;
		}
		else if(logName.contains("seek-home")){
			loggers = seekHomeLoggers;
		}
		else if(logName.contains("search-query")){
			loggers = searchQueryLoggers;
		}
		else if(logName.contains("product-page")){
			loggers = productPageLoggers;
		}
		
		if(loggers == null){
			return null;
		}
		
		// The day key is yyyy/MM/dd in PST, so an entry at 03:00 GMT falls on the previous PST
		// day.
		String timeString = formatter.format(time);
		if(loggers.containsKey(timeString)){
			return loggers.get(timeString);
		}
		
		SimpleW3CLogger logger = new SimpleW3CLogger();
		// The output path is outputFolder/day/logName, so each day folder repeats the input file
		// name.
		String path = outputFolder + "/"+timeString+"/"+logName;
		new File(path).getParentFile().mkdirs();
		logger.create(path);
		logger.writeHeader(logHeader);
		loggers.put(timeString, logger);
		
		return logger;
	}
	
	/**
	 * Tries the zoned pattern without milliseconds first. On any failure it appends " PDT" and
	 * parses with the milliseconds pattern, so a value such as "... 12:00:00,250" is read as PDT,
	 * and a failure there throws ParseException.
	 */
	private Date normalTime(String time) throws ParseException{
		
		try{
			return timeFormater.parse(time);
		}catch(Exception e){
			// times without a zone carry milliseconds and are taken as PDT
			time = time + " PDT";
			return timeFormater2.parse(time);
		}
	}
	
	public static void main(String[] args) throws IOException, ParseException{
		
		// args[0] is the input folder and args[1] is the output folder; both are required.
		String inputFolder = args[0];
		String outputFolder = args[1];
	
		TimeAdjuster correcter = new TimeAdjuster();
		correcter.setInputFolder(inputFolder);
		correcter.setOutputFolder(outputFolder);
		try{
			correcter.correct();
		}finally{
			correcter.close();
		}
	}
	
}
