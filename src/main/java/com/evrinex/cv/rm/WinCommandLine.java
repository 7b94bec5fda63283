/*
 * Runs a shell-like process and exchanges commands without a reply marker. Two watcher threads
 * collect stdout and stderr, and a third flags the instance dead when the process exits. exec
 * clears both buffers and writes the input as given, adding no line terminator. It waits up to one
 * second for stdout to go idle and returns whatever was collected, so callers add their own
 * newline as main does.
 */
package com.evrinex.cv.rm;

import com.evrinex.framework.rm.RMException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class WinCommandLine implements CommandLine
{
	private static Logger LOGGER = Logger.getLogger(WinCommandLine.class);
	Process p = null;
	String exeName = null;
	/**
	 * Volatile because ProcessClosedWatcher's thread writes it while callers read it.
	 */
	volatile boolean isAlive = false;

	InputStreamWatcher stdoutWatcher;
	InputStreamWatcher errorWatcher;
	ProcessClosedWatcher closedWatcher;

	public WinCommandLine(String exeName) throws IOException
	{
		this.exeName = exeName;
		p = Runtime.getRuntime().exec(exeName);
		stdoutWatcher = new InputStreamWatcher(p.getInputStream());
		errorWatcher = new InputStreamWatcher(p.getErrorStream());
		stdoutWatcher.start();
		errorWatcher.start();
		stdoutWatcher.clearBuffer();
		errorWatcher.clearBuffer();

		closedWatcher = new ProcessClosedWatcher(this);
		closedWatcher.start();
		isAlive = true;
	}

	public void close()
	{
		if (p != null)
		{
			p.destroy();
			isAlive = false;
			p = null;
		}
	}

	void setDead()
	{
		isAlive = false;
	}

	public boolean isAlive()
	{
		return isAlive;
	}

	public String exec(String input) throws RMException
	{
		LOGGER.info("Execute the input command '" + input + "' for exe '"
				+ exeName + "'.");
		try
		{
			stdoutWatcher.clearBuffer();
			errorWatcher.clearBuffer();
			p.getOutputStream().write(input.getBytes());
			p.getOutputStream().flush();

			// Returns on the first idle notification or after 1000 ms. Output that comes in
			// several bursts may be cut short, and a notification sent before the wait starts is
			// missed, so exec then waits the full second.
			stdoutWatcher.waitForOutput(1000);
		} catch (Exception e)
		{
			// Write and wait failures are wrapped so callers see only RMException.
			throw new RMException(e);
		}

		return stdoutWatcher.getBuffer();
	}

	/**
	 * Manual run against cmd.exe; each command carries its own "\n".
	 */
	public static void main(String[] argv) throws RMException, IOException
	{
		WinCommandLine line = new WinCommandLine("cmd.exe");

		System.out.println(line.exec("cd c:\\data\n"));

		System.out.println(line.exec("dir c:\n"));

		System.out.println(line.exec("dir c:\\data\n"));

	}

}
