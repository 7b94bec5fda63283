/*
 * Pipeline timing and automation settings, each read once from PropertiesManager when the class is
 * initialized, with the private default passed in as the fallback value.
 */
package com.evrinex.framework.pipeline;

import com.evrinex.framework.util.PropertiesManager;

/**
 * Default values for pipeline automation
 */
public class PipelineAutomationConstants {
	
	/**
	 * 600000 ms is ten minutes.
	 */
	private static final long DEFAULT_EXTRACTION_WAIT_TIME_OUT = 600000;

	public static final long EXTRACTION_WAIT_TIME_OUT = PropertiesManager
			.getProperties().getLongProperty(
					"com.evrinex.search.crawler.util.ExtractionWaitTimeOut",
					DEFAULT_EXTRACTION_WAIT_TIME_OUT);
	
	/**
	 * 5000 ms is five seconds.
	 */
	private static final long DEAFULT_EXTRACTION_THREAD_SLEEP_TIME = 5000;

	public static final long EXTRACTION_THREAD_SLEEP_TIME = PropertiesManager
			.getProperties().getLongProperty(
					"com.evrinex.search.crawler.monitor.ExtractionThreadSleepTime",
					DEAFULT_EXTRACTION_THREAD_SLEEP_TIME);
	
	/**
	 * Automation is on unless the property gives false.
	 */
	private static final boolean DEFAULT_USE_AUTOMATION = true;

	public static final boolean USE_AUTOMATION = PropertiesManager
			.getProperties().getBooleanProperty(
					"com.evrinex.pipeline.useautomation",
					DEFAULT_USE_AUTOMATION);

}
