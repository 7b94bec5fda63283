package com.evrinex.search.metrics.recorder;

import java.io.BufferedWriter;
import java.io.Writer;
import java.util.Date;

/**
 * 
 * *** For internal Metrics use only ***
 * The BufferedWriter class does not retain write access to 
 * the date object that was used to create the file at the 
 * system level. We need this date object to compare to 
 * the system date on each write to know when to do a daily rolling write.
 * 
 *
 */
public class W3cBufferedWriter extends BufferedWriter {

	/**
	 * The file's creation time. timeIsUp compares its calendar day with today's to decide when to
	 * roll. The constructor below is private so every instance carries a date.
	 */
	private Date createdDate;
	private W3cBufferedWriter(Writer out) {
		super( out );
	}

	public W3cBufferedWriter(Writer out, Date createdWhen) {
		this( out );
		this.createdDate = createdWhen;
	}

	public Date getCreatedDate() {
		return this.createdDate;
	}
}
