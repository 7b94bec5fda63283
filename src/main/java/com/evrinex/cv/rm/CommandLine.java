/*
 * Contract for a long-lived native process that answers one command string at a time, with a
 * liveness check and shutdown.
 */
package com.evrinex.cv.rm;

import com.evrinex.framework.rm.RMException;

public interface CommandLine
{
	boolean isAlive();
	void close();
	String exec(String cmdString) throws RMException;
	
}
