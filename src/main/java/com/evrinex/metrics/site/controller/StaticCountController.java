/*
 * Builds chart data for counts over a time range. It parses the type, start, end and unit count
 * from the request and splits the range into unitsNum equal intervals. It then asks the CountDao
 * chosen by type for one count per interval and labels each count with its interval's start time.
 * It also derives a power-of-ten axis value and a label for the interval length. The per-request
 * values are held in fields, so buildViewData is synchronized.
 */
package com.evrinex.metrics.site.controller;

import com.evrinex.metrics.dao.CountDao;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StaticCountController extends NamedModelController {
	static Logger LOGGER = Logger.getLogger(StaticCountController.class);
	
	protected StaticCountController(String ftlName) {
		super(ftlName);
	}
	
	static final String PAGE_KEY_START_TIME = "starttime";
	static final String PAGE_KEY_END_TIME = "endtime";
	static final String PAGE_KEY_CHART_COUNT = "chartData";
	static final String PAGE_KEY_METRICS_TYPE = "type";
	static final String PAGE_KEY_PER_TIME="perTime";
	static final String PAGE_KEY_Y_MINIMUM="miniumY";
	String _metrics_type;
	Timestamp _startTime;
	Timestamp _endTime;
	int unitsNum=KeywordConstants.Static.DEFAULT_UNITS_NUMBER;
	
	private Timestamp parseStartTime(String startDateStr, String startTimeStr) throws Exception {
		// At least one of the start date and start time is required, and a missing half is taken
		// from now. For example, starttime "08:00:00" alone means today at 08:00.
		// Timestamp.valueOf throws IllegalArgumentException on any other format.
		if( startDateStr == null && startTimeStr==null){
			throw new Exception("empty start time parameter.");
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if(startDateStr==null){
			startDateStr = TimestampHelper.toDate(now);
		}
		if(startTimeStr==null){
			startTimeStr = TimestampHelper.toTime(now);
		}
		return Timestamp.valueOf(startDateStr +" "+startTimeStr);		
	}
	
	private Timestamp parseEndTime(String endDateStr, String endTimeStr) throws Exception {
		// With neither end part given, the end is the current moment.
		if(endDateStr==null&&endTimeStr==null){
			return new Timestamp(System.currentTimeMillis());
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if(endDateStr==null){
			endDateStr=TimestampHelper.toDate(now);
		}
		if(endTimeStr==null){
			endTimeStr=TimestampHelper.toTime(now);
		}
		return Timestamp.valueOf(endDateStr +" "+endTimeStr);						
	}
	
	private void parseParams(HttpServletRequest request) throws Exception{
		_metrics_type = request.getParameter(KeywordConstants.Common.METRICS_TYPE);
		if( _metrics_type==null){
			throw new ServletException("empty parameter for 'type'.");
		}
		_startTime = parseStartTime(request.getParameter(KeywordConstants.Static.START_DATE),request.getParameter(KeywordConstants.Static.START_TIME));
		_endTime = parseEndTime(request.getParameter(KeywordConstants.Static.END_DATE),request.getParameter(KeywordConstants.Static.END_TIME));
		// The default is reset on every request. A non-positive or unparseable value is logged and
		// the default is kept, so unitsNum stays positive for the division below.
		unitsNum = KeywordConstants.Static.DEFAULT_UNITS_NUMBER;
		String unitsNumStr = request.getParameter(KeywordConstants.Static.UNITS_NUMBER);
		if( unitsNumStr != null){
			try{
				int parsedUnitsNum = new Integer(unitsNumStr);
				if(parsedUnitsNum > 0){
					unitsNum = parsedUnitsNum;
				}else{
					LOGGER.warn("units number '"+unitsNumStr+"' is not positive.");
				}
			}catch(Exception e){
				LOGGER.warn("fail to parse int for '"+unitsNumStr+"'.", e);
			}
		}
	}

	@Override
	protected synchronized Map buildViewData(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		parseParams(request);
		// The interval length is in milliseconds: a one-hour range over 10 units gives 360,000 ms.
		long interval = (_endTime.getTime()-_startTime.getTime())/unitsNum;
		CountDao ddao = (CountDao)getDao(request);
		int[] countsOverTime = ddao.selectCountsOverTime(_startTime,interval,unitsNum);
		Map[] chartCountsData = new Map[countsOverTime.length];
		int maxCount=0;
		for(int i = 0; i < countsOverTime.length;i++){
			HashMap<String,Object> oneCount = new HashMap<String,Object>();
			// Interval i is labelled with the time of day at start + i × interval, as hh:mm:ss.
			oneCount.put("timestamp", TimestampHelper.toTime(new Timestamp(i*interval+_startTime.getTime())));
			oneCount.put("number", countsOverTime[i]);
			chartCountsData[i] = oneCount;
			if(maxCount<countsOverTime[i]){
				maxCount=countsOverTime[i];
			}
		}
		// The largest count is rounded to ten to the power of its digit count. For 347, the loop
		// leaves j = 100 and the result is 1000; for 9 it gives 10, and for 100 it gives 1000. A
		// zero maximum becomes 10. The result is passed as miniumY.
		int j=1;
		if(maxCount == 0){
			// empty count
			maxCount = 10;
		}else{
			while((maxCount/10)!=0){
				j=j*10;
				maxCount=maxCount/10;
			}
			maxCount=j*10;
		}
		HashMap<String,Object> viewMap = new HashMap<String,Object>();
		viewMap.put(PAGE_KEY_END_TIME, _endTime);
		viewMap.put(PAGE_KEY_START_TIME, _startTime);
		viewMap.put(PAGE_KEY_CHART_COUNT, chartCountsData);
		viewMap.put(PAGE_KEY_METRICS_TYPE,_metrics_type);
		// Intervals longer than 60 s are shown in whole minutes, others in whole seconds: 360,000
		// ms gives "6m", 90,500 ms gives "1m" and 30,000 ms gives "30s".
		viewMap.put(PAGE_KEY_PER_TIME, interval/1000.0>60?interval/60000+"m":interval/1000+"s");
		viewMap.put(PAGE_KEY_Y_MINIMUM, maxCount);
		return viewMap;
	}
}
