/*
 * Sends each metric as XML on the "metrics" queue. When building or sending the message throws any
 * exception, it falls back to the local file recorder.
 */
package com.evrinex.search.metrics.recorder;

import com.evrinex.framework.queue.Message;
import com.evrinex.search.metrics.Metric;

import org.apache.log4j.Logger;

public class QueueMetricRecorder implements IMetricRecorder
{
	private static Logger logger = Logger.getLogger(QueueMetricRecorder.class);

	/* (non-Javadoc)
	 * @see com.evrinex.search.metrics.recorder.IMetricRecorder#record(com.evrinex.search.metrics.Metric)
	 */
	public void record(Metric metric)
	{
		
		try
		{
			Message msg = new Message("metrics",metric.toXML());
			msg.send();
			logger.info("Metrics are sent to MQ " + metric.toString() );
		}
		catch(Exception e)
		{
			// The catch covers every exception from the try block, so the metric goes to the file
			// recorder whenever any step there throws.
			logger.error( "Unable to send metric to queue,will save metric into local metric file",e);
			MetricRecorderFactory.getFileRecorder().record(metric);
		}
		

	}
}
