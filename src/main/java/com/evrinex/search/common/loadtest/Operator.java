/*
 * Collects timed download results for each href from concurrent downloader threads and stops a
 * load test when a response slows down too sharply. successfullDownload and inclompleDownload both
 * feed record, which appends a message to that href's list and compares the newest time with the
 * one before it. When the factor is exceeded, the controller gets setProceedTesting(false).
 * getMessages returns a snapshot of everything recorded.
 */
package com.evrinex.search.common.loadtest;

import com.evrinex.framework.app.reporting.AbstractMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Operator {
	/**
	 * Keyed by href; the map is locked for lookups, and each list is locked on its own for appends
	 * and reads.
	 */
	private final Map<String, List<LoadTestMessage>> records = new HashMap<String, List<LoadTestMessage>>();	
	private final OperationsController operationsController;
	private final int maxRequestTimeFactor;
	
	public Operator(OperationsController operationsController, int maxRequestTimeFactor) {
		this.operationsController = operationsController;
		this.maxRequestTimeFactor = maxRequestTimeFactor;
	}
	
	/**
	 * Copies every list into a new one under both locks, so callers can read it while downloads
	 * keep recording; the order across hrefs follows HashMap iteration.
	 */
	public List getMessages() {
		List<LoadTestMessage> tmpList = new ArrayList<LoadTestMessage>();
		
		synchronized (records) {
			Iterator<List<LoadTestMessage>> iterator = records.values().iterator();
			while (iterator.hasNext()) {
				List<LoadTestMessage> list = iterator.next();
				synchronized (list) {
					tmpList.addAll(list);
				}
			}
		}
		
		return tmpList;
	}
	
	private void record(String href, int contentLength, long time, int rpm, AbstractMessage.Status status, Throwable t) {
		List<LoadTestMessage> list = null;
		
		// Doing the get-or-create under the map lock makes two threads for the same href share one
		// list.
		synchronized (records) {
			list = records.get(href);
			if (list == null) {
				list = new ArrayList<LoadTestMessage>();
				records.put(href, list);
			}
		}
		
		LoadTestMessage message = new LoadTestMessage("operation", "operation executed on '" + href + "'.", null, status, t);
		message.setHref(href);
		message.setTimeForDownload(time);
		message.setContentLength(contentLength);
		message.setRpm(rpm);
		
		synchronized (list) {
			list.add(message);
			// The check starts with the third message for an href. With factor 3, a previous time
			// of 100 ms and a new one of 400 ms, 300 < 400, so the new message becomes ERROR and
			// testing is stopped.
			if (list.size() > 2) {
				if ((list.get(list.size() - 2).getTimeForDownload() * maxRequestTimeFactor) < list.get(list.size() - 1).getTimeForDownload()) {
					message.setDescription("Error !!! maxRequestTimeFactor Exceeded!!!");
					message.setStatus(AbstractMessage.Status.ERROR);
					stopOperations();
				}
			}
		}
	}
	
	synchronized private void stopOperations() {
		operationsController.setProceedTesting(false);
	}
	
	public void inclompleDownload(String href, int contentLength, long time, int rpm, Throwable t) {
		record(href, contentLength, time, rpm, AbstractMessage.Status.ERROR, t);
	}
	
	public void successfullDownload(String href, int contentLength, long time, int rpm) {
		record(href, contentLength, time, rpm, AbstractMessage.Status.SUCCESS, null);
	}
}
