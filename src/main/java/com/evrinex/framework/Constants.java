package com.evrinex.framework;

/**
 * This class contains constants used by the AFW.
 * These constants can be overwritten at runtime by the loading
 * project.
 * 
 */
public class Constants
{
    //
    // Common constants
    //
    /** Delimiter for internal storage of concatenated substrings. */
    public static final String INTERNAL_DELIMITER = "~";

    /** Property to get name of location of rootDir. */
    public static String ROOT_DIR = System.getProperty("rootDir", ".");

    /** Default name of properties file. */
    public static String PROPERTY_FILE_NAME = System.getProperty("propertyFile", "autodesk.properties");

    /** Default name of Component to be used by AFW. */
    public static String COMPONENT_NAME = System.getProperty("component", "NetServer");

    /** Name of the version file to be used by AFW. */
    public static String VERSION_PROPERTY_FILE_NAME = "version.properties";

    //
    // various constant property names
    //
    /** Name of the property for read buffer size. */
    public static String PROP_READ_BUFFER_SIZE = "com.evrinex.read.buffer.size";

    /** Default read buffer size. */
    public static int PROP_READ_BUFFER_SIZE_DEFAULT = 64000;

    /** Default encoding. */
    public static String DEFAULT_ENCODING = "utf-8";

    /** Name of the Ant branch property as set in the properties file. */
    public static String BUILD_BRANCH = "build.branch";

    /** Name of the Ant build version prefix property as set in the properties file. */
    public static String BUILD_VERSION_PREFIX = "build.version.prefix";

    /** Name of the Ant build version property as set in the properties file. */
    public static String BUILD_VERSION = "build.ver";

    /** Default HTTP read timeout (10 seconds). */
    public static int HTTP_READ_TIMEOUT = 10000;

    /** Name of the env. */
    public static String ENV = System.getProperty("env", "local");

    /** Name of the DEFAULT Env. */
    public static String DEFAULT_ENV = "DEFAULT";
}
