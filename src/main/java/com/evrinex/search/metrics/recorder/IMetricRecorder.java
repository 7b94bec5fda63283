/*
 * Contract for recorders that take one Metric per record call.
 */
package com.evrinex.search.metrics.recorder;

import com.evrinex.search.metrics.Metric;

public interface IMetricRecorder
{
	public void record(Metric metric);
}
