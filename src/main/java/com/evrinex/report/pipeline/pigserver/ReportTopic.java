/*
 * Holds the names of the daily and weekly report topics as static strings.
 */
package com.evrinex.report.pipeline.pigserver;

public class ReportTopic {
	
	public static String DailyReport = "daily";
	public static String WeeklyReport = "weekly";
}
