/*
 * Reads a tab-separated W3C-style log file line by line into LogEntry objects. A "#Fields: " line
 * replaces the current LogHeader. Each later data line is split on tabs, and its values are keyed
 * by that header's names in order. Other "#" lines and empty lines are skipped. open must run
 * before any read. Entries come all at once through getLogEntries or getEntriesMap, or one at a
 * time through nextLogEntry.
 */
package com.evrinex.report.tools.w3c;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleW3CLogLoader {
	private LogHeader logHeader = new LogHeader();
	private List<LogEntry> entries = new ArrayList<LogEntry>();
	private String path = "";
	
	BufferedReader reader = null;
	
	public void open(String path) throws IOException{
		this.path = path;
		reader = new BufferedReader(new FileReader(path));
	}
	
	public void close()throws IOException{
		reader.close();
	}
	
	/**
	 * Reads the rest of the file, then keys every collected entry by its productURL field. When
	 * entries share a productURL, only the last one is kept. An IOException is rethrown as a
	 * RuntimeException.
	 */
	public Map<String,LogEntry> getEntriesMap(){
		Map<String,LogEntry>entriesMap = new HashMap<String,LogEntry>();
		try {
			getLogEntries();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Iterator itor = entries.iterator();
		while(itor.hasNext()){
			LogEntry entry = (LogEntry)itor.next();
			entriesMap.put(entry.getField("productURL"), entry);
		}
		
		return entriesMap;
	}
	
	/**
	 * Reads to end of file and closes the reader itself. Entries pile up in the same list across
	 * calls.
	 */
	public List<LogEntry> getLogEntries()throws IOException{
		while(true){
			String line = reader.readLine();
			if(line == null){
				break;
			}
			LogEntry logEntry = parseLine(line);
			if(logEntry != null)
				entries.add(logEntry);
		}
		reader.close();
		return entries;
	}
	
	public LogEntry nextLogEntry() throws IOException{
		while(true){
			String line = reader.readLine();
			if(line == null){
				break;
			}
			LogEntry logEntry = parseLine(line);
			if(logEntry != null)
				return logEntry;
		}
		return null;
	}
	
	public LogHeader getLogHeader(){
		return logHeader;
	}
	
	private LogEntry parseLine(String line) {
		if(line.equals("")){
			return null;
		}
		if(line.startsWith("#")){
			if(line.startsWith("#Fields: ")){
				parseLogHeader(line);
			}
			return null;			
		}else{
			return parseLogField(line);
		}
	}


	private void parseLogHeader(String line){
		String header = line.substring("#Fields: ".length());
		String[] parts = header.split("\t");
		// A new LogHeader is built rather than clearing the old one, because entries already
		// parsed still point to the header they were read under.
		logHeader = new LogHeader();
		for(String p:parts){
			logHeader.add(p);
		}

	}
	
	
	private LogEntry parseLogField(String line){
		LogEntry entry = null;
		// Trimming also removes leading or trailing tabs, which drops empty edge columns and
		// changes the column count.
		line = line.trim();
		String[] parts = line.split("\t");
		// A line whose column count differs from the header's is reported and dropped. For
		// example, with 3 header names, a 4-column line yields null.
		if(parts.length != logHeader.size()){
			System.out.println("Metrics Log Header inconsistent with field:   " + this.path + " " + line);
		}else{
			entry = new LogEntry(this.getLogHeader());
			for(int i = 0; i < parts.length; i++){
				String key = logHeader.get(i);
				String value = parts[i];
				entry.add(key, value);
			}
		}
		return entry;
	}
	
	public static void main(String args[])throws IOException{
		SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
		loader.open("/data/metrics/w3c/2009/05/04/seek-home.log");
		
	}
	
}
