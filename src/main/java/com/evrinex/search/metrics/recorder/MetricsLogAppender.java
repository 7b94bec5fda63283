/*
 * Daily rolling file appender that keeps only events whose logger name starts with the metrics
 * package. It drops events from the pipeline and dispatchers subpackages.
 */
package com.evrinex.search.metrics.recorder;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class MetricsLogAppender extends DailyRollingFileAppender {

    /* (non-Javadoc)
     * @see org.apache.log4j.WriterAppender#append(org.apache.log4j.spi.LoggingEvent)
     */
    @Override
    public synchronized void append(LoggingEvent event) {
        // A logger named for FileMetricRecorder passes this test; one named for MetricsWriter is
        // dropped.
        if (event.getLoggerName().startsWith("com.evrinex.search.metrics") && !event.getLoggerName().startsWith("com.evrinex.search.metrics.pipeline") && !event.getLoggerName().startsWith("com.evrinex.search.metrics.dispatchers")) {
            super.append(event);
        }
    }

}
