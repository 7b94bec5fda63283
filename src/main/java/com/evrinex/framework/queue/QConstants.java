/*
 * Queue settings: priority levels, sizes, time intervals in milliseconds, and the property keys
 * with their defaults for the regular and slow thread counts. The fields are static but not final,
 * so any code can change them at runtime.
 */
package com.evrinex.framework.queue;

/**
 * a series of constants used to configure a queue
 *
 */
public class QConstants {
	
	static public int PRIORITY_HIGH = 1;
	static public int PRIORITY_MEDIUM = 2;
	static public int PRIORITY_LOW = 3;
	
	static public int INITIAL_QUEUE_SIZE = 1000;
	/**
	 * 1000*60*60*24 is 86,400,000 ms, one day, and still fits in an int.
	 */
	static public long DEFAULT_MESSAGE_EXPIRATION_INTERVAL = 1000*60*60*24;
	static public String QUEUE_DEAMON_URL = "localhost";
	
	
	public static String COM_AUTODESK_QUEUE_THREAD_COUNT = "com.evrinex.queue.thread.count";
	public static int COM_AUTODESK_QUEUE_THREAD_COUNT_DEFAULT = 8;
	
	public static String COM_AUTODESK_QUEUE_SLOW_THREAD_COUNT = "com.evrinex.queue.slow.thread.count";
	public static int COM_AUTODESK_QUEUE_SLOW_THREAD_COUNT_DEFAULT = 8;
	
	/**
	 * Five minutes, 300,000 ms.
	 */
	public static long defaultThreadWaitTimeOnShutdown = 1000 * 60 * 5;
	
	public static final int MAX_BATCH_SIZE = 1000;
}
