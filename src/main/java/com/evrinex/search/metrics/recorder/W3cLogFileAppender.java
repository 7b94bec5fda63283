/*
 * Instance wrapper that hands each metric to the static daily rolling appender.
 */
package com.evrinex.search.metrics.recorder;

import com.evrinex.search.metrics.Metric;

public class W3cLogFileAppender {

	public void append(Metric m){
		W3cDailyRollingMultiFileMetricsLogAppender.append(m);
	}
}
