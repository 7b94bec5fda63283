/*
 * Pipeline message that carries one Metric, set at construction and returned by getMetrics.
 */
package com.evrinex.search.metrics.pipeline;

import com.evrinex.framework.pipeline.message.MessageImpl;
import com.evrinex.search.metrics.Metric;

public class MetricMessage extends MessageImpl {

	Metric metric;

	public MetricMessage(Metric m) {
		metric = m;

	}

	public Metric getMetrics() {
		return metric;
	}

}
