/*
 * Holds the metrics tools' settings, read once from PropertiesManager when the class is first
 * used. Each constant is the raw property value, and two semicolon-separated properties are split
 * into a machine list and a log name list.
 */
package com.evrinex.report.tools.util;

import com.evrinex.framework.util.PropertiesManager;

import java.util.ArrayList;
import java.util.List;

public class MetricsToolConfiguration {
	/**
	 * Bucket and folder prefix for backed-up metrics logs; SyncMetricsLogs appends a time and "/"
	 * to the folder.
	 */
	public static final String MetricsLogsBackupBucket = PropertiesManager.getProperties().getProperty("metrics-tool.logs.backup.bucket");
	public static final String MetricsLogsBackupFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.backup.folder");

	public static final String MetricsLogsLocalBackupFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.local.backup.folder");
	public static final String MetricsLogsLocalValidateReportFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.valiator-report.folder");

	public static final String MetricsLogMergeLogsReportFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.merge-report.folder");
	/**
	 * Base of the local original-log folders; SyncMetricsLogs appends the time directly, so any
	 * separator must already be part of this value.
	 */
	public static final String MetricsLogsLocalOriginalMetricsLogFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.local.original-logs.folder");
	public static final String MetricsLogsLocalEnrichedMetricsLogFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.local.enriched-logs.folder");
	public static final String MetricsLogsLocalAdditonalInformationLogsFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.local.additional-info.folder");
	
	public static final String MetricsLogsDailyProductEntriesFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.daily.product-entries.folder");
	/**
	 * Base folder for the product entry sync run log; main there appends the time and
	 * "/product-entry.log".
	 */
	public static final String MetricsLogsDailyProductEntriesReportFolder = PropertiesManager.getProperties().getProperty("metrics-tool.logs.daily-sync-product-entry-report.folder");

	/**
	 * Public mutable lists, filled only by the static block below.
	 */
	public static List<String> ProdMachineList = new ArrayList<String>();
	public static List<String> MetricsLogList = new ArrayList<String>();

	static {
		String machineList = PropertiesManager.getProperties().getProperty("metrics-validator.machines.list");
		// Both list properties must be set, because split is called on the value directly; "m1;m2"
		// gives ["m1", "m2"]. The second key's spelling must match the properties file exactly.
		String[] parts = machineList.split(";");
		for(String p : parts)
			ProdMachineList.add(p);
		
		String logList = PropertiesManager.getProperties().getProperty("metrics-valiator.logs.list");
		parts = logList.split(";");
		for(String p : parts)
			MetricsLogList.add(p);
	}
}
