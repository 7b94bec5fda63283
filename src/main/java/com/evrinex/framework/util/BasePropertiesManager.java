package com.evrinex.framework.util;

import com.evrinex.framework.Constants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Properties manager
 * 
 */
public abstract class BasePropertiesManager {

    /**
     * Filename with properties.
     */
    protected static final HashMap propertyFiles = new HashMap();

    /**
     * Last accessed Time
     */
    private static volatile long lastAccessedTime = 0;

    /**
     * Logger for logging.
     */
    private static final Logger LOGGER = Logger.getLogger(BasePropertiesManager.class);

    /**
     * Sets the property file
     * 
     * @param key propertiy name
     * @param properties properties list
     */
    public void setBaseProperties(String key, Properties properties) {
	// Replaces any cached entry. The map is static, so the entry is visible to every subclass.
	synchronized (BasePropertiesManager.class) {
	    propertyFiles.put(key, properties);
	}
    }

    /**
     * Removes the property file before querying the instance variables if the refresh period has elapsed.
     * 
     * @param propertyFile
     * @param refreshTime
     * @return properties
     */
    public Properties getBaseProperties(String propertyFile, long refreshTime) {

	// lastAccessedTime is a single static clock for all files and subclasses, so refreshing one
	// file restarts the wait for all. Example: with refreshTime 1,800,000, the cache is dropped
	// once more than 30 minutes have passed since the last reset.
	if (System.currentTimeMillis() - lastAccessedTime > refreshTime) {
	    // The check runs outside the lock, so several threads may remove the entry. The reload
	    // itself is serialized below.
	    synchronized (BasePropertiesManager.class) {
		lastAccessedTime = System.currentTimeMillis();
		propertyFiles.remove(propertyFile);
	    }
	}
	return getBaseProperties(propertyFile);
    }

    /**
     * Returns the property file requested.
     * 
     * @param propertyFile
     * @return properties
     */
    public Properties getBaseProperties(String propertyFile) {
	synchronized (BasePropertiesManager.class) {
	    Properties properties = (Properties) propertyFiles.get(propertyFile);
	    // A key present with a null value marks a failed load. null is returned without retrying
	    // until the refresh removes the key.
	    if (properties == null && !propertyFiles.containsKey(propertyFile)) {
		loadPropertyFile(propertyFile);
		properties = (Properties) propertyFiles.get(propertyFile);
	    }
	    return properties;
	}
    }

    /**
     * Loads the property file requested.
     * 
     * @param propertyFile
     */
    protected void loadPropertyFile(String propertyFile) {
	try {
	    Properties props = new Properties();
	    // Paths resolve under Constants.ROOT_DIR. Values are trimmed before caching.
	    FileInputStream in = new FileInputStream(Constants.ROOT_DIR + File.separator + propertyFile);
	    try {
		props.load(in);
	    } finally {
		in.close();
	    }
	    for (Map.Entry<Object, Object> prop : props.entrySet()) {
		String value = (String) prop.getValue();
		value = value.trim();
		prop.setValue(value);
	    }
	    propertyFiles.put(propertyFile, props);
	}
	catch (Exception e) {
	    LOGGER.warn("Unable to load the property file: " + e.getMessage());
	    // Caching null records the failure, so callers stop retrying until the next refresh.
	    propertyFiles.put(propertyFile, null);
	}
    }

    /**
     * Removes the property file before querying the instance variables if the refresh period has elapsed.
     * 
     * @param propertyFile
     * @param refreshTime
     * @return properties
     */
    public OrderedProperties getBaseOrderedProperties(String propertyFile, long refreshTime) {

	if (System.currentTimeMillis() - lastAccessedTime > refreshTime) {
	    synchronized (BasePropertiesManager.class) {
		lastAccessedTime = System.currentTimeMillis();
		// This stores null rather than removing the key. getOrderedProperties reloads on any null,
		// and a failed ordered load stores nothing, so the load is retried on every call.
		propertyFiles.put(propertyFile, null);
	    }
	}
	return getOrderedProperties(propertyFile);

    }

    /**
     * Gets the OrderedProperties for the properties files to be read in the order in which it is loaded. The order will
     * be maintained for getKeys method
     * 
     * @param propertyFile
     * @return properties
     */
    public OrderedProperties getOrderedProperties(String propertyFile) {
	// The plain and ordered loaders share one map, so a file name must be used by only one of them
	// or this cast fails.
	synchronized (BasePropertiesManager.class) {
	    OrderedProperties properties = (OrderedProperties) propertyFiles.get(propertyFile);
	    if (properties == null) {
		loadOrderedPropertyFile(propertyFile);
		properties = (OrderedProperties) propertyFiles.get(propertyFile);
	    }
	    return properties;
	}
    }

    /**
     * Load the files.
     * 
     * @param propertyFile
     */
    protected void loadOrderedPropertyFile(String propertyFile) {
	try {
	    OrderedProperties props = new OrderedProperties();
	    DataInputStream dis = new DataInputStream(new FileInputStream(Constants.ROOT_DIR + File.separator
		    + propertyFile));
	    try {
	    String line;
	    // A line counts as a comment if it starts with "#" after trimming. A line without "=" is
	    // logged and skipped. A repeated key keeps its last value but appears twice in props.keys.
	    while ((line = dis.readLine()) != null) {
		if (line.trim().startsWith("#"))
		    continue;
		int start = line.indexOf("=");
		if (start != -1) {
		    String key = line.substring(0, start).trim();
		    String value = line.substring(start + 1, line.length()).trim();
		    props.put(key, value);
		    props.keys.add(key);
		} else {
		    LOGGER.error("Ignoring line " + line + " for " + propertyFile);
		}
	    }
	    } finally {
		dis.close();
	    }

	    propertyFiles.put(propertyFile, props);
	}
	catch (Exception e) {
	    System.out.println("Unable to load the property file: " + e.getMessage());
	    LOGGER.error("Unable to load the property file: " + e.getMessage(), e);
	}
    }
}
