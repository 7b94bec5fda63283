/*
 * Writes metrics and raw strings through a log4j logger named after this class, so where they end
 * up depends on the log4j configuration.
 */
package com.evrinex.search.metrics.recorder;

import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;

import org.apache.log4j.Logger;

public class FileMetricRecorder implements IMetricRecorder
{
	static Logger logger = Logger.getLogger(FileMetricRecorder.class);
	public void record(Metric metric)
	{
		// The context text from MetricLogger goes before the metric, separated by one space.
		String contexts = MetricLogger.getFormattedContext();
		logger.info(contexts+" "+metric.toString());
	}
	
	public void write(String metricMsg)
	{
		logger.info(metricMsg);
	}
	
	public void error(String metricMsg)
	{
		logger.error(metricMsg);
	}
	
	
}
