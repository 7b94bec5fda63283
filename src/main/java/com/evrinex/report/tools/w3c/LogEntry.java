/*
 * One parsed log line, mapping each header field name to its text and keeping the header it was
 * parsed under.
 */
package com.evrinex.report.tools.w3c;

import java.util.HashMap;
import java.util.Map;

public class LogEntry {
	
	private Map<String,String> content = new HashMap<String,String>();
	private LogHeader header = null;
	
	public LogEntry(LogHeader header){
		this.header = header;
	}
	
	/**
	 * add and setField both put into the same map, so a repeated key overwrites the earlier value.
	 */
	public void add(String key,String value){
		content.put(key, value);
	}
	
	/**
	 * Gives null for a field the entry lacks, so callers can tell a missing field from an empty
	 * one.
	 */
	public String getField(String header){
		if(content.containsKey(header)){
			return content.get(header);
		}
		return null;
	}
	
	public void setField(String key,String value){
		content.put(key, value);
	}
	
	public int size(){
		return content.size();
	}
	
	public LogHeader getLogHeader(){
		return header;
	}
}
