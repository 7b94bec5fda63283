/*
 * Holds one shared instance of each recorder, created when the class loads, and picks one by
 * configuration. Callers either ask for a specific recorder or call getRecorder, which reads the
 * property on every call.
 */
package com.evrinex.search.metrics.recorder;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.metrics.Metric;

public class MetricRecorderFactory
{
	private static QueueMetricRecorder queueRecorder = new QueueMetricRecorder();
	private static FileMetricRecorder fileRecorder = new FileMetricRecorder();
	private static W3cFileMetricRecorder w3cMultiFileRecorder = new W3cFileMetricRecorder();
	
	private MetricRecorderFactory() {}
	
	public static FileMetricRecorder getFileRecorder()
	{
		return fileRecorder;
	}
	
	public static QueueMetricRecorder getQueueRecorder()
	{
		return queueRecorder;
	}
	
	public static W3cFileMetricRecorder getW3cMultiFileRecorder()
	{
		return w3cMultiFileRecorder;
	}
	
	public static IMetricRecorder getRecorder()
	{
		// A missing property defaults to "local". Matching ignores case, so "W3C" selects the w3c
		// recorder, "Remote" the queue recorder, and any other value, such as "local", the file
		// recorder.
		String recordType = PropertiesManager.getProperties().getProperty("location.metrics","local");
		if(recordType.equalsIgnoreCase("w3c")) {
			 return getW3cMultiFileRecorder();
		} else if(recordType.equalsIgnoreCase("remote")) {
			return getQueueRecorder();
		} else {
			return getFileRecorder();
		}
		
		
	}
	
	public static void main(String[] args)
	{
		IMetricRecorder recorder = MetricRecorderFactory.getRecorder();
		Metric metric = new Metric("basic.metric");
		metric.addField("field", "value");
		recorder.record(metric);
	}
	
}
