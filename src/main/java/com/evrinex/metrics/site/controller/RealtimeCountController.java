/*
 * Builds the model for a live count page. It reads the type, the scope in seconds and the unit
 * count from the request, then computes a start time that lies unitsNum scopes before now. It
 * passes these to the view together with fixed polling settings. The parsed values live in
 * instance fields, so buildViewData is synchronized to keep one request's parsing and use
 * together.
 */
package com.evrinex.metrics.site.controller;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RealtimeCountController extends NamedModelController {

	protected RealtimeCountController(String ftlName) {
		super(ftlName);
	}

	static final String PAGE_KEY_INTERVAL = "intervalTimeInSecond";
	static final String PAGE_KEY_START_TIME = "startTime";
	static final String PAGE_KEY_UNITS_NUM = "unitsNum";
	static final String PAGE_KEY_POLL_TIME = "pooltime";
	static final String PAGE_KEY_SCOPE = "scope";

	String metricsType;

	// in second
	int scopeInSecond = KeywordConstants.Realtime.DEFAULT_SCOPE;
	int unitsNum = KeywordConstants.Realtime.DEFAULT_UNITS_NUM;

	private void parseParams(HttpServletRequest request) throws Exception {	
		String type = request.getParameter(KeywordConstants.Common.METRICS_TYPE);
		if (type == null) {
			throw new Exception("empty data type parameter.");
		} 
		metricsType = type;
		// The defaults are reset on every request because the fields outlive a request; otherwise
		// an earlier request's scope would carry over.
		scopeInSecond = KeywordConstants.Realtime.DEFAULT_SCOPE;
		unitsNum = KeywordConstants.Realtime.DEFAULT_UNITS_NUM;
		String scopeStr = request.getParameter(KeywordConstants.Realtime.SCOPE_IN_SECOND);
		if (scopeStr != null) {
			// A non-numeric value throws NumberFormatException out of buildViewData. There is no
			// range check, so zero and negative values are accepted.
			scopeInSecond = new Integer(scopeStr);
		}
		String unitsNumStr = request.getParameter(KeywordConstants.Realtime.UNITS_NUMBER);
		if (unitsNumStr != null) {
			unitsNum = new Integer(unitsNumStr);
		}
	}

	@Override
	protected synchronized Map buildViewData(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		parseParams(request);
		Timestamp endTime = new Timestamp(System.currentTimeMillis());
		// to millisecond
		Timestamp startTime = new Timestamp(endTime.getTime()- unitsNum * scopeInSecond * 1000L);
		HashMap<String, Object> viewData = new HashMap<String, Object>();
		viewData.put(KeywordConstants.Common.METRICS_TYPE, metricsType);
		viewData.put(PAGE_KEY_START_TIME, startTime.toString());
		// The refresh interval in seconds and the poll time of 2000 ms describe the same
		// two-second period.
		viewData.put(PAGE_KEY_INTERVAL, 2); // 2 seconds
		viewData.put(PAGE_KEY_UNITS_NUM, unitsNum);
		viewData.put(PAGE_KEY_POLL_TIME, 2000);
		viewData.put(PAGE_KEY_SCOPE, scopeInSecond);
		return viewData;
	}
}
