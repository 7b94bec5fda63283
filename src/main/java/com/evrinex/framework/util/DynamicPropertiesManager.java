/*
 * Serves one properties file whose name and refresh period come from the static configuration,
 * loading it through the persistence downloader instead of the local filesystem. The inherited
 * cache drops the entry once the refresh period passes the shared last-reset time, so the next
 * read downloads it again.
 */
package com.evrinex.framework.util;

import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;

import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;

public class DynamicPropertiesManager extends BasePropertiesManager {

    private static final Logger LOGGER = Logger.getLogger(DynamicPropertiesManager.class);

    private static final DynamicPropertiesManager DYNAMIC_PROPERTIES_MANAGER = new DynamicPropertiesManager();

    private static final String DYNAMIC_PROPERTY_FILE_NAME = PropertiesManager.getProperties().getProperty(
	    "com.evrinex.dynamic.property.file");

    /**
     * The default period is 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private static final long DYNAMIC_PROPERTY_REFRESH_TIME = PropertiesManager.getProperties().getLongProperty(
	    "com.evrinex.dynamic.property.refresh.time", 30 * 60 * 1000);

    public static Properties getProperties() {
	Properties props = getInstance().getBaseProperties(DYNAMIC_PROPERTY_FILE_NAME, DYNAMIC_PROPERTY_REFRESH_TIME);
	// A failed download caches null under the file name, so it is not retried until the refresh
	// removes it, and callers get an empty Properties instead of null.
	if (props == null) {
	    props = new Properties();
	}
	return props;
    }

    public static DynamicPropertiesManager getInstance() {
	return DYNAMIC_PROPERTIES_MANAGER;
    }

    @Override
    protected void loadPropertyFile(String propertyFile) {
	// When the name is empty nothing is stored, so every read retries the load.
	if (!StringUtil.isEmpty(propertyFile)) {
	    try {
		Properties props = new Properties();
		IFileDownloader dowloader = FileFactory.getDownloaderInstance();
		InputStream in = dowloader.downloadAsStream(propertyFile);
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
	    } catch (Exception e) {
		LOGGER.warn("Unable to load the property file: " + e.getMessage());
		propertyFiles.put(propertyFile, null);
	    }
	}
    }

    public static void main(String[] args) throws Exception {
	System.out.println(getProperties().getBooleanProperty("com.evrinex.contactme.pella", false));
	Thread.sleep(60000);
	System.out.println(getProperties().getBooleanProperty("com.evrinex.contactme.pella", false));

    }

}
