/*
 * Declares the one job entry point that MetricSchedulerMain runs on its executor.
 */
package com.evrinex.report.pipeline.scheduer;

public interface IScheduler {
	public void schedule();
}
