/*
 * Contract for producing a reshaped log entry from one entry and its log's name.
 */
package com.evrinex.report.tools.formatter;

import com.evrinex.report.tools.w3c.LogEntry;

public interface IFormatter {
	public LogEntry format(String logName, LogEntry logEntry);
}
