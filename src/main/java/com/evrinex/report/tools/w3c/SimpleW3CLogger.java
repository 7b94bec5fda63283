/*
 * Writes LogEntry objects as a tab-separated W3C-style log. create opens the file, and writeHeader
 * emits the version and "#Fields: " lines and remembers the header. writeEntry writes one line
 * with values in header order, and close flushes and closes the file. IOExceptions are printed,
 * not rethrown.
 */
package com.evrinex.report.tools.w3c;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class SimpleW3CLogger {
	private BufferedWriter writer = null;
	private LogHeader prevHeader = null;
	
	public void create(String path){
		try {
			writer = new BufferedWriter(new FileWriter(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void close(){
		try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public LogHeader getPrevHeader(){
		return prevHeader;
	}
	
	/**
	 * All names but the last are written with a trailing tab, then the last one with a newline.
	 */
	public void writeHeader(LogHeader logHeader){
		try {
			prevHeader = logHeader;
			writer.write("#Version 1.0");
			writer.newLine();
			writer.write("#Fields: ");
			List<String> headers = logHeader.getHeaders();
			int i = 0;
			for(i = 0; i < headers.size()-1; i++){
				writer.write(headers.get(i));
				writer.write("\t");
			}
			if(headers.size()>0){
				writer.write(headers.get(i));
				writer.newLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeEntry(LogHeader logHeader,LogEntry logEntry){
		try {
			// An entry whose field count differs from the header's is skipped with a message and
			// not written.
			if(logEntry.size()!=logHeader.size()){
				System.out.println("Log header vs entry 's size is different ");
				return;
			}
			List<String> headers = logHeader.getHeaders();
			int i = 0;
			// After this loop, i indexes the last header name, which gets a newline instead of a
			// tab. For header a,b,c the line is a's value, tab, b's value, tab, c's value.
			for(i = 0; i < logHeader.size()-1; i++){
				writer.write(fieldOrDash(logEntry, logHeader.get(i)));
				writer.write("\t");
			}
			writer.write(fieldOrDash(logEntry, headers.get(i)));
			writer.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The entry's value for the header key, or "-", the empty W3C value, when it has none. */
	private static String fieldOrDash(LogEntry logEntry, String key){
		String value = logEntry.getField(key);
		if(value == null){
			System.out.println("Log header " + key + " is not exit");
			value = "-";
		}
		return value;
	}
}
