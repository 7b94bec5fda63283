/*
 * Holds the request parameter names and defaults shared by the controllers: the metrics type, the
 * static chart's date, time and unit-count parameters, and the realtime view's scope and unit
 * count. Both UNITS_NUMBER constants name the same "unitsnum" parameter.
 */
package com.evrinex.metrics.site.controller;

public final class KeywordConstants {
	public static class Common{
		public static final String METRICS_TYPE = "type";
	}
	public static class Static {
		public static final String START_DATE = "startdate";
		public static final String START_TIME = "starttime";
		public static final String END_DATE = "enddate";
		public static final String END_TIME = "endtime";
		public static final String UNITS_NUMBER = "unitsnum";
		public static final int DEFAULT_UNITS_NUMBER = 10;
	}
	
	public static class Realtime{
		public static final String SCOPE_IN_SECOND="scope";
		/**
		 * 600 seconds, that is ten minutes per unit.
		 */
		public static final int DEFAULT_SCOPE = 60*10;
		public static final String UNITS_NUMBER="unitsnum";
		public static final int DEFAULT_UNITS_NUM = 10;
	}
}
