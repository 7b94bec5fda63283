/*
 * Receives queued metric messages, rebuilds a Metric from the message's XML text with one shared
 * XStream instance, and hands it, wrapped in a MetricMessage, to the processor bean named
 * "metrics". The returned boolean reports whether that whole path succeeded.
 */
package com.evrinex.search.metrics.dispatchers;

import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.spring.Spring;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.pipeline.MetricMessage;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import org.apache.log4j.Logger;

public class MetricsDispatcher implements IMessageDispatcher
{
	private static Logger LOGGER = Logger.getLogger(MetricsDispatcher.class);

	public static final String TOPIC_METRICS = "metrics";
	protected static XStream xstream = new XStream(new DomDriver());

	/**
	 * Runs once at class load, so the "metric" element alias and the allowed package pattern apply
	 * to every later fromXML call.
	 */
	static
	{
		xstream.alias("metric", Metric.class);
		xstream.allowTypesByWildcard(new String[] { "com.evrinex.**" });
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean process(Message message)
	{
		Metric metric;
		try
		{
			metric = (Metric) xstream.fromXML(message.getMessage());
			LOGGER.info("receive metrics :" + metric.toString());
			Processor p = (Processor)Spring.getBean("metrics");
			p.process(new MetricMessage(metric));
			return true;
		} catch (Exception e)
		{
			LOGGER.error("error when fetch/process metric,", e);
			return false;
		}
	}
}
