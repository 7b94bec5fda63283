package com.evrinex.framework.util;

import com.evrinex.framework.Constants;

import org.apache.log4j.Logger;

/**
 * Manages a system property file (usually framework.properties).
 * 
 */
public final class PropertiesManager extends BasePropertiesManager {
	private static final Logger LOGGER = Logger.getLogger(PropertiesManager.class);
	private static final PropertiesManager PROPERTIES_MANAGER = new PropertiesManager();

	public static void loadAllPropertyFiles() {
		String configDir = Constants.ROOT_DIR;
		getInstance().loadPropertyFile(Constants.PROPERTY_FILE_NAME);
	}

	public static PropertiesManager getInstance() {
		return PROPERTIES_MANAGER;
	}
	/**
	 * Static convenience method.
	 * @return main property file
	 */
	public static Properties getProperties() {
		return getProperties(Constants.PROPERTY_FILE_NAME);
	}

	/**
	 * Returns a properties object given the key (e.g. the filename). It doesn't matter what string is passed in, unless it's blank, it's just the
	 * token.
	 * @param propertyFile
	 *            - name of the file/properties to obtain.
	 * @return Properties object associated with key
	 */
	public static Properties getProperties(final String propertyFile) {
		Properties props = getInstance().getBaseProperties(propertyFile);
		if (props == null) {
			props = new Properties();
		}
		return props;
	}

	/**
	 * Setter for properties
	 * @param properties
	 * @param key
	 */
	public static void setProperties(final String key, final Properties properties) {
		getInstance().setBaseProperties(key, properties);
	}

	/**
	 * Return Properties that are in the same order as read from the file. Note, OrderedProperties does not handle raw Properties files, so the
	 * Property file should be in the format of key=value and should not include generic raw properties
	 * @param propertyFile
	 * @param refreshTime
	 * @return
	 */
	public static Properties getOrderedProperties(String propertyFile, long refreshTime) {
		return getInstance().getBaseOrderedProperties(propertyFile, refreshTime);
	}

	public static String getBuildVersion() {
		Properties bp = getInstance().getBaseProperties(Constants.VERSION_PROPERTY_FILE_NAME);
		if (bp == null) {
			LOGGER.error("Missing " + Constants.VERSION_PROPERTY_FILE_NAME + " file");
			return "missingVersion";
		} else {
			return bp.getProperty(Constants.BUILD_BRANCH) + bp.getProperty(Constants.BUILD_VERSION_PREFIX) + bp.getProperty(Constants.BUILD_VERSION);
		}
	}

	public static String replaceSystemProperties(String paramValue) {
		int start = 0, end = 0;
		while (start != -1) {
			start = paramValue.indexOf("${", start);
			if (start != -1) {
				end = paramValue.indexOf("}", start);
				String systemParam = paramValue.substring(start + 2, end);
				String sysValue = System.getProperty(systemParam);
				if (sysValue != null) {
					paramValue = paramValue.substring(0, start) + sysValue + paramValue.substring((end + 1), paramValue.length());
					LOGGER.info("Replaced " + systemParam + " to " + paramValue);
					end = start + sysValue.length();
				} else {
					LOGGER.error("Failed to replace " + systemParam + ". The resource" + "may not initialize properly");
				}
				start = end;
			}
		}
		return paramValue;
	}
}
