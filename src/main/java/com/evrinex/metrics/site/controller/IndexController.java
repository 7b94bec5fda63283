/*
 * Supplies a view with the current moment and three earlier ones: ten minutes, one hour and one
 * day back. Each moment's Timestamp.toString() text is split into its date and its time, and both
 * parts are URL-encoded so the page can put them into query strings. Only the current moment also
 * gets a plain time without fractional seconds.
 */
package com.evrinex.metrics.site.controller;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IndexController extends NamedModelController {

	protected IndexController(String ftlViewName) {
		super(ftlViewName);
	}
	
	static final String PAGE_KEY_NOW_DATE = "nowDate";
	static final String PAGE_KEY_NOW_TIME_ENCODED  = "encodedNowTime";
	static final String PAGE_KEY_NOW_TIME  = "nowTime";
	
	static final String PAGE_KEY_LAST_10MINUTE_DATE = "last10MinuteDate";
	static final String PAGE_KEY_LAST_10MINUTE_TIME_ENCODED = "encodedLast10MinuteTime";
	
	static final String PAGE_KEY_LAST_HOUR_DATE = "lastHourDate";
	static final String PAGE_KEY_LAST_HOUR_TIME_ENCODED = "encodedLastHourTime";
	
	static final String PAGE_KEY_LAST_DAY_DATE = "lastDayDate";
	static final String PAGE_KEY_LAST_DAY_TIME_ENCODED = "encodedLastDayTime";

	@Override
	protected Map buildViewData(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Each Timestamp reads the clock separately, so the offsets are taken from slightly
		// different instants. One day is 86,400,000 ms, which fits in an int.
		Timestamp last10Minute = new Timestamp(System.currentTimeMillis()-1000*60*10);
		Timestamp lastHour = new Timestamp(System.currentTimeMillis()-1000*60*60);
		Timestamp lastDay = new Timestamp(System.currentTimeMillis()-1000*60*60*24);
		HashMap<String,Object> viewData = new HashMap<String,Object>();
		// Timestamp.toString() is "yyyy-mm-dd hh:mm:ss.fffffffff". Splitting on whitespace gives
		// the date at index 0 and the time with its fraction at index 1. Encoding turns ':' into
		// "%3A", so "13:05:09.123" becomes "13%3A05%3A09.123".
		viewData.put(PAGE_KEY_NOW_DATE, URLEncoder.encode(now.toString().split("\\s")[0],"UTF-8"));
		viewData.put(PAGE_KEY_NOW_TIME_ENCODED,URLEncoder.encode(now.toString().split("\\s")[1],"UTF-8"));
		// Splitting on whitespace or '.' gives the date, the time and the fraction, so index 1 is
		// "13:05:09", left unencoded.
		viewData.put(PAGE_KEY_NOW_TIME,now.toString().split("\\s|\\.")[1]);
		viewData.put(PAGE_KEY_LAST_10MINUTE_DATE, URLEncoder.encode(last10Minute.toString().split("\\s")[0],"UTF-8"));
		viewData.put(PAGE_KEY_LAST_10MINUTE_TIME_ENCODED, URLEncoder.encode(last10Minute.toString().split("\\s")[1],"UTF-8"));
		viewData.put(PAGE_KEY_LAST_HOUR_DATE, URLEncoder.encode(lastHour.toString().split("\\s")[0],"UTF-8"));
		viewData.put(PAGE_KEY_LAST_HOUR_TIME_ENCODED, URLEncoder.encode(lastHour.toString().split("\\s")[1],"UTF-8"));
		viewData.put(PAGE_KEY_LAST_DAY_DATE, URLEncoder.encode(lastDay.toString().split("\\s")[0],"UTF-8"));
		viewData.put(PAGE_KEY_LAST_DAY_TIME_ENCODED, URLEncoder.encode(lastDay.toString().split("\\s")[1],"UTF-8"));
		return viewData;
	}
}
