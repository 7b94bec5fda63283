package com.evrinex.cv;

import com.evrinex.framework.util.PropertiesManager;

/**
 * The Class Constants.
 */
public class Constants {

	/** The cv job xml time out in milliseconds. */
	public static long DefaultJobTimeOut = PropertiesManager.getProperties()
			.getIntProperty("cv.job.default.timeout", 60000);

	/**
	 * The job key in exchange.
	 */
	public static String JobXMLKey = "jobxml";

	/** The error output id when add it into error out files. */
	public static String ErrorOutputId = "ERROR";

}
