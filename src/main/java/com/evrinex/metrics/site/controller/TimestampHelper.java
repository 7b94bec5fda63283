/*
 * Formats Timestamp fields as zero-padded strings: a full time, minute:second, hour:minute and a
 * date. It uses the deprecated Date getters, which read the fields in the default time zone.
 */
package com.evrinex.metrics.site.controller;

import java.sql.Timestamp;

public final class TimestampHelper {
	private static String toDoubleChar(int iVal){
		// Single digits get a leading zero: 7 becomes "07", while 12 stays "12".
		if( iVal/10 == 0){
			return "0"+iVal;
		}else{
			return ""+iVal;
		}
	}
	public static String toTime(Timestamp timestamp){
		return new StringBuffer().append(toDoubleChar(timestamp.getHours())).append(":").append(toDoubleChar(timestamp.getMinutes())).append(":").append(toDoubleChar(timestamp.getSeconds())).toString();
	}
	
	/**
	 * Gives minutes and seconds only, e.g. "05:09".
	 */
	public static String toSecondTime(Timestamp timestamp){
		return new StringBuffer().append(toDoubleChar(timestamp.getMinutes())).append(":").append(toDoubleChar(timestamp.getSeconds())).toString();
	}
	
	public static String toMinuteTime(Timestamp timestamp){
		return new StringBuffer().append(toDoubleChar(timestamp.getHours())).append(":").append(toDoubleChar(timestamp.getMinutes())).toString();
	}
	
	// getYear() counts from 1900 and getMonth() from 0
	public static String toDate(Timestamp timestamp){
		return new StringBuffer().append(timestamp.getYear() + 1900).append("-").append(toDoubleChar(timestamp.getMonth() + 1)).append("-").append(toDoubleChar(timestamp.getDate())).toString();
	}
}
