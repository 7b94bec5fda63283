/*
 * Copies one day's W3C logs into a parallel folder tree and drops entries whose user-agent
 * contains a given string. The constructor derives both folders from a day subpath. filter walks
 * every file in the input folder without checking its extension and passes each one to filterFile,
 * which streams the entries and writes a header whenever the header changes. Entries with no
 * user-agent field are always kept.
 */
package com.evrinex.report.tools.legacyconverter;

import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.LogHeader;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;
import com.evrinex.report.tools.w3c.SimpleW3CLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FilterAbnormalUserAgent {

	protected String inputFolder = "";
	protected String outputFolder = "";

	
	public FilterAbnormalUserAgent(String time){
		inputFolder = "/data/metrics/w3c-time-v1/" + time;
		outputFolder = "/data/metrics/w3c-time-v1-filters/" + time;
	}

	public void filter(String userAgent) throws IOException{
		List<String> fileList = FileUtils.getFileListUnderFolder(inputFolder);
		for(String f: fileList){
			f = f.replace("\\", "/");
			filterFile(f, userAgent);
		}
	}
	
	protected void filterFile(String path, String userAgent) throws IOException{
		String outputFilePath = path.replace(inputFolder, outputFolder);
		new File(outputFilePath).getParentFile().mkdirs();
		
		SimpleW3CLogger logger = new SimpleW3CLogger();
		logger.create(outputFilePath);
		
		SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
		loader.open(path);
		
		LogHeader prevHeader = null;
		while(true){
			LogEntry logEntry = loader.nextLogEntry();
			if(logEntry == null){
				break;
			}
			
			LogHeader logHeader = logEntry.getLogHeader();
			// A header is written for the first entry and again whenever the layout changes, so
			// entries that follow a header switch inside a file stay paired with their own field
			// list.
			if(prevHeader == null || !logHeader.equals(prevHeader)) {
				logger.writeHeader(logHeader);
			}
			prevHeader = logHeader;
			// The user agent is lowercased but the search string is not, so callers must pass it
			// in lowercase, as main does.
			String ua = logEntry.getField("user-agent");
			if(ua == null){
				logger.writeEntry(logHeader, logEntry);
			}
			else{
				// drop entries whose user agent contains the given one
				if(!ua.toLowerCase().contains(userAgent)){
					logger.writeEntry(logHeader, logEntry);
				}
			}
			
		}
		
		loader.close();
		logger.close();
	}
	
	
	
	public static void main(String[] args)throws IOException {
		
		String userAgent ="Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.7.8) Gecko/20050511 Firefox/1.0.4".toLowerCase();
		FilterAbnormalUserAgent filter = new FilterAbnormalUserAgent("2009/07/31");
		
		filter.filter(userAgent);
	}

	
	
}
