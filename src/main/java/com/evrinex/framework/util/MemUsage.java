package com.evrinex.framework.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * Helper function to report memory used, max memory and free memory.
 */
public class MemUsage {
	

	/**
	 * Function that returns string representation of memory used, memory free, and max memory.
	*/
	public static String getMemUsage() {
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage memory = memoryBean.getHeapMemoryUsage();
		long max = memory.getMax();
		long used = memory.getUsed();
		long free = max - used;
		return String.format("used:%sMB, free:%sMB, max:%sMB", bytesToMegs(used), bytesToMegs(free), bytesToMegs(max));
	}
		
	public static long bytesToMegs(long bytes) {
		return bytes / (1024 * 1024);
	}

}
