/*
 * Serves recent activity counts as JSON: a "countsList" array of objects, each pairing a formatted
 * slice start time with a count. doGet first calls parseRequest to load the request parameters
 * into instance fields. It then gets a CountDao for the request and calls buildCounts, which
 * splits the scope into equal slices and asks the DAO for one count per slice. The fields are
 * shared by every request to this servlet instance, so doGet is synchronized to keep one request's
 * values in place from parsing to output.
 */
package com.evrinex.metrics.site.servlet;

import com.evrinex.metrics.dao.CountDao;
import com.evrinex.metrics.site.controller.KeywordConstants;
import com.evrinex.metrics.site.controller.NamedModelController;
import com.evrinex.metrics.site.controller.TimestampHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeDataServlet  extends HttpServlet{
	
	static Logger LOGGER = Logger.getLogger(RealtimeDataServlet.class);
	
	static final String TYPE_TIMESTAMPE = "timestamp";
	static final String TYPE_COUNTS = "counts";
	static final String TYPE_COUNTS_LIST = "countsList";
	
	
	
	/**
	 * Slice count and window length in seconds; both are reset and re-read from each request by
	 * parseRequest.
	 */
	private int _unitsNum = KeywordConstants.Realtime.DEFAULT_UNITS_NUM;
	private int _scopeInSecond = KeywordConstants.Realtime.DEFAULT_SCOPE;//10 mins default
	private String _metricsType;
	
	/**
	 * True formats slice times to the second, false to the minute; set from the scope on every
	 * parse.
	 */
	boolean _showSecond = true;
	
	/**
	 * Reads "type", "unitsnum" and "scope". A value that is non-numeric or not positive is logged
	 * and the default value is used.
	 */
	void parseRequest(HttpServletRequest request) throws ServletException{
		_metricsType = request.getParameter("type");
		// Reset before reading because these fields outlive a request; without this a previous
		// request's values would carry over when a parameter is absent.
		_unitsNum = KeywordConstants.Realtime.DEFAULT_UNITS_NUM;
		_scopeInSecond = KeywordConstants.Realtime.DEFAULT_SCOPE;
		
		String unitsNumStr = request.getParameter("unitsnum");
		String sScopeInSecond = request.getParameter("scope");
		if(unitsNumStr!=null){
			try{
				// A non-numeric value throws NumberFormatException, which the catch below logs,
				// leaving the default.
				int unitsNum = new Integer(unitsNumStr);
				if(unitsNum > 0){
					_unitsNum = unitsNum;
				}else{
					LOGGER.warn("ignoring non-positive unitsnum: " + unitsNum);
				}
			}catch (Exception e) {
				LOGGER.warn(e);
			}
		}
		if(sScopeInSecond!=null){
			try{
				int scopeInSecond = new Integer(sScopeInSecond);
				if(scopeInSecond > 0){
					_scopeInSecond = scopeInSecond;
				}else{
					LOGGER.warn("ignoring non-positive scope: " + scopeInSecond);
				}
			}catch (Exception e) {
				LOGGER.warn(e);
			}
		}
		//each unit covers at least one second of the scope
		if(_unitsNum > _scopeInSecond){
			// Example: unitsnum=100 with scope=30 leaves 30 slices of 1 second each, where 30/100
			// would otherwise floor to a zero-length slice.
			_unitsNum = _scopeInSecond;
		}
		// A scope of 60 seconds or less shows seconds; the default scope and anything longer show
		// minutes.
		_showSecond = (_scopeInSecond <=60);
	}
	
	@Override
	protected synchronized void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		parseRequest(request);
		
		// Only the presence of the type parameter is checked; a missing one fails the request.
		if(_metricsType==null){
			throw new ServletException("empty data type parameter.");
		}
		
		// The DAO is picked per request by NamedModelController and cast here, so a non-CountDao
		// result fails with ClassCastException.
		CountDao cd = (CountDao)NamedModelController.getDao(request);
		
		
		JSONObject jsonObj=new JSONObject();
		Writer writer = null;
		try {
			jsonObj.put(TYPE_COUNTS_LIST, buildCounts(cd, _unitsNum, _scopeInSecond));
		} catch (JSONException e1) {
			throw new ServletException("initial error for json exception", e1);
		}
		
		try {
			// Closing this PrintWriter in the finally block also closes the response output
			// stream.
			writer = new PrintWriter(response.getOutputStream());
			String jsonStr = jsonObj.toString();
			System.out.println(jsonStr);
             writer.write(jsonStr);
             writer.flush();
         }catch(IOException ioe){
        	 throw new ServletException(ioe);
         }finally{
        	 if(writer!=null){
        		 try {
        			 writer.close();
        		 } catch (Exception e) {
        			// A close failure is only logged, so it cannot replace the outcome of the
        			// write above.
        			LOGGER.warn(e);
        		 }
        		 writer=null;
        	 }
         }
  	}

	
	/**
	 * Returns one entry per slice; each slice starts previousTimeInSecond seconds before now plus
	 * its index times the slice length.
	 */
	private JSONArray buildCounts(CountDao cd, int unitsNumber, long previousTimeInSecond){
        // Integer division: 600 s over 60 units gives 10 s slices; 605 s over 60 units also gives
        // 10 s, so the last 5 s before now fall in no slice.
        long  unitInSecond = previousTimeInSecond/unitsNumber;
		Timestamp startTime = new Timestamp(System.currentTimeMillis() - previousTimeInSecond*1000);
		// The DAO receives the window start, the slice length in milliseconds and the slice count,
		// and returns one count per slice.
		int[] szs = cd.selectCountsOverTime(startTime, unitInSecond*1000, unitsNumber);
		// The cast selects the Collection constructor; given null, org.json builds an empty array.
		JSONArray valList = new JSONArray((Collection)null);
		
		// Walks from the last index to the first, so the entry for the latest slice start comes
		// first in the array.
		for(int i=szs.length-1; i>=0; --i){
			HashMap<String, Object> keyVal = new HashMap<String, Object>();
			// Slice i starts i*unit seconds after startTime; with 10 s slices, index 2 is
			// startTime plus 20 s.
			if(_showSecond)
				keyVal.put(TYPE_TIMESTAMPE, TimestampHelper.toSecondTime( new Timestamp(startTime.getTime() + i*unitInSecond*1000) ));
			else
				keyVal.put(TYPE_TIMESTAMPE, TimestampHelper.toMinuteTime( new Timestamp(startTime.getTime() + i*unitInSecond*1000) ));
			keyVal.put(TYPE_COUNTS, szs[i]);
			valList.put(keyVal);
		}
		return valList;
    }
	
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET.
		doGet(request, response);
	}
	
	
}
