/*
 * Holds the pre-crawler's fixed file and folder names and its configurable locations and shard
 * capacity. The configurable values are read from properties once, when the class loads, and keep
 * their defaults when a property is absent.
 */
package com.evrinex.search.precrawler;

import com.evrinex.framework.util.PropertiesManager;

public final class PreCrawlerConstants {

    public static final String SHARD_REMOVAL_STRING = "_REMOVE";

    private static final String PRECRAWLER_FOLDER_PROPERTY_NAME = "com.evrinex.precrawler.dir";
    private static final String DEFAULT_PRECRAWLER_FOLDER_LOCATION = "/data/partatom/precrawler";
    public static final String PRECRAWLER_FOLDER_LOCATION = PropertiesManager.getProperties().getProperty(
            PRECRAWLER_FOLDER_PROPERTY_NAME, DEFAULT_PRECRAWLER_FOLDER_LOCATION);
    public static final String VERSIONS_FOLDER_NAME = "versions";
    public static final String LAST_VERSION_FILE_NAME = "last-version.version";

    public static final String ENTRY_TO_SHARD_MAP_FILE_NAME = "Entry-To-Shard-Map.xml";
    public static final String SHARD_NAME_PREFIX = "Shard-";
    private static final String SHARD_MAX_CAPACITY_PROPERTY_NAME = "com.evrinex.precrawler.shard.maxcapacity";
    private static final int SHARD_MAX_CAPACITY_DEFAULT = 1000;
    /**
     * Read once at class load, so a changed property takes effect only when the class is next
     * loaded.
     */
    public static final int SHARD_MAX_CAPACITY = PropertiesManager.getProperties().getIntProperty(SHARD_MAX_CAPACITY_PROPERTY_NAME, SHARD_MAX_CAPACITY_DEFAULT);

    private static final String DEFAULT_PRECRAWLER_CACHED_FOLDER = "/data/cached/precrawled";
    private static final String PRECRAWLER_CACHED_FOLDER_PROPETRTY_NAME = "com.evrinex.precrawler.cached.dir";
    /**
     * Like the precrawler folder, this default is an absolute path, used as is unless the property
     * overrides it.
     */
    public static final String PRECRAWER_CACHED_FOLDER = PropertiesManager.getProperties().getProperty(PRECRAWLER_CACHED_FOLDER_PROPETRTY_NAME, DEFAULT_PRECRAWLER_CACHED_FOLDER);
}
