/*
 * Thread that blocks until the WinCommandLine's process exits, then marks that line dead.
 * Interruption ends it without marking.
 */
package com.evrinex.cv.rm;

class ProcessClosedWatcher extends Thread
{
	WinCommandLine line;
	ProcessClosedWatcher(WinCommandLine line)
	{
		this.line = line; 
	}
	
	public void run()
	{
		try
		{
			line.p.waitFor();
			line.setDead();
		} catch (InterruptedException e)
		{
		
		}
	}
}
