/*
 * Builds and logs one-line status messages for named components: a start line, a finish line
 * tagged as failed or successful, and a total elapsed-time line. Each log method gets its text
 * from the matching public getter and logs at info level only when that text is non-empty. The
 * getters return null for an empty component name, so nothing is logged for one. The elapsed-time
 * getter with no unit picks milliseconds, seconds or minutes from the size of the value and passes
 * that choice to the overload that takes an explicit unit.
 */
package com.evrinex.seek.common.util;

import com.evrinex.framework.util.StringUtil;

import org.apache.log4j.Logger;

public class ComponentLogUtils {
	public static final String COMPONENT_STARTED_MESSAGE = " started ";
	public static final String COMPONENT_FINISHED_MESSAGE = " finished ";
	public static final String TOTAL_TIME_TAKEN_MESSAGE = "Total time taken for ";
	public static final String MILISECONDS_STR = " ms ";
	public static final String SECONDS_STR = " seconds ";
	public static final String MINUTES_STR = " min ";
	public static final String HOURS_STR = " hr ";
	public static final String DAYS_STR = " days ";
	public final static String PRECRAWER_NAME = "PreCrawler";
	public final static String CRAWER_NAME = "Crawler";
	public final static String PROCESSOR_NAME = "Processor";
	public final static String PICTURE_PROCESSOR_NAME = "Picture Processor";
	public final static String INDEXER_NAME = "Indexer";
	public static final String FAILED_STR = " failed ";
	public static final String SUCCESSFUL_STR = " successful ";

	/**
	 * Selects the divisor and unit suffix that the explicit-unit getTimeTakenMessage uses.
	 */
	public static enum TimeFormat {
		IN_MILISECONDS, IN_SECONDS, IN_MINUTES, IN_HOURS, IN_DAYS
	}
	
	public static void logComponentStartedMessage(Logger logger, String componentName) {
		String message = null;
		message = getComponentStartedMessage(componentName);
		if (!StringUtil.isEmpty(message)) {
			logger.info(message);
		}
	}
	
	/**
	 * The constants already hold padding spaces, so a failed Indexer logs as "[ failed ]Indexer
	 * finished ".
	 */
	public static void logComponentFinishedMessage(Logger logger, String componentName, boolean failed) {
		String message = null;
		message = getComponentFinishedMessage(componentName);
		if (!StringUtil.isEmpty(message)) {
			if (failed) {
				message = "[" + FAILED_STR + "]" + message;
			} else {
				message = "[" + SUCCESSFUL_STR + "]" + message;
			}
			logger.info(message);
		}
	}
	
	public static void logTimeTakenMessage(Logger logger, String componentName, long elapsedTime, boolean failed) {
		String message = null;
		message = getTimeTakenMessage(componentName, elapsedTime, failed);
		if (!StringUtil.isEmpty(message)) {
			logger.info(message);
		}
	}

	public static String getComponentStartedMessage(String componentName) {

		return getComponentStartedOrFinishedMessage(componentName, true);
	}

	public static String getComponentFinishedMessage(String componentName) {

		return getComponentStartedOrFinishedMessage(componentName, false);
	}

	/**
	 * Values under 1000 ms are shown in milliseconds and values under 60000 ms in seconds;
	 * anything larger stays in minutes, so hours and days are chosen only through the other
	 * overload. For example, 90000 ms gives 1.5 min.
	 */
	public static String getTimeTakenMessage(String componentName, long elapsedTime, boolean failed) {
		TimeFormat format = TimeFormat.IN_MINUTES;

		if (elapsedTime < 1000L) { // 1 second (1000 miliseconds)
			format = TimeFormat.IN_MILISECONDS;
		} else if (elapsedTime < 60000L) { // 1 minute (60000 miliseconds)
			format = TimeFormat.IN_SECONDS;
		}

		return getTimeTakenMessage(componentName, elapsedTime, format, failed);
	}

	/**
	 * Returns null for an empty name; otherwise a successful 1500 ms run in seconds reads "Total
	 * time taken for Crawler is 1.5 seconds [  successful  ]", since the status adds its own
	 * spaces around the padded constant.
	 */
	public static String getTimeTakenMessage(String componentName, long elapsedTime, TimeFormat timeFormat, boolean failed) {
		if (StringUtil.isEmpty(componentName)) {
			return null;
		}
		String message = TOTAL_TIME_TAKEN_MESSAGE + componentName + " is ";
		double formattedDifference = 0.0;
		String timeString = null;
		switch (timeFormat) {
		case IN_MILISECONDS:
			formattedDifference = (double) elapsedTime;
			timeString = MILISECONDS_STR;
			break;
		case IN_SECONDS:
			formattedDifference = elapsedTime / 1000.0;
			timeString = SECONDS_STR;
			break;
		case IN_MINUTES:
			formattedDifference = (double) elapsedTime / (60.0 * 1000.0);
			timeString = MINUTES_STR;
			break;

		case IN_HOURS:
			formattedDifference = elapsedTime / (60.0 * 60.0 * 1000.0);
			timeString = HOURS_STR;
			break;

		case IN_DAYS:
			formattedDifference = elapsedTime / (24.0 * 60.0 * 60.0 * 1000.0);
			timeString = DAYS_STR;
			break;
		default:
		}
		String status = "";
		if(failed) {
			status = "[ " + FAILED_STR + " ]";
		}else {
			status = "[ " + SUCCESSFUL_STR + " ]";
		}
		// String.valueOf prints the double unrounded, so 100000 ms in minutes shows as
		// 1.6666666666666667.
		return message + String.valueOf(formattedDifference) + timeString + status;
	}
		  
	/**
	 * Both the started and finished getters go through this, so they share the null result for an
	 * empty name.
	 */
	private static String getComponentStartedOrFinishedMessage(String componentName, boolean started){
		if (StringUtil.isEmpty(componentName)) {
			return null;
		}
		String message = started ? COMPONENT_STARTED_MESSAGE : COMPONENT_FINISHED_MESSAGE;
		return componentName + message;
	}
}
