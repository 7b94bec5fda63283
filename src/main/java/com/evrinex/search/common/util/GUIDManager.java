/*
 * Gives each thread one lazily created id string, kept in a ThreadLocal for reuse on later calls.
 */
package com.evrinex.search.common.util;

import java.util.Random;

public class GUIDManager {
	
	private static final ThreadLocal local = new ThreadLocal();
	private static final Random random = new Random();

	public static String get() {
		String guid = (String)local.get();
		if ( guid == null ) {
			synchronized (GUIDManager.class) {
				if ( guid == null ) {
					local.set(generateGUID());
					guid = (String)local.get();
				}
			}
		} 
		return guid;
	}
	
	private static String generateGUID() {
		// Builds the id from the thread id followed by four random digits, each from
		// random.nextInt(9).
		return Long.toString(Thread.currentThread().getId() )
		               	+ Integer.toString(random.nextInt(9))
		               	+ Integer.toString(random.nextInt(9))
		               	+ Integer.toString(random.nextInt(9))
		               	+ Integer.toString(random.nextInt(9))
        		       ;
	}
}
