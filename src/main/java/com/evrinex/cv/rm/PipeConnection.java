/*
 * Adapts a CommandLine to the framework's IConnection. params[0] names the executable,
 * openConnection starts a ConversableCommandLine once, and execute sends a command and returns the
 * reply. execute reopens when there is no command line or it reports not alive, so setting the
 * parameters is enough before first use. closeConnection closes and drops the command line, and
 * getConnection always throws.
 */
package com.evrinex.cv.rm;

import com.evrinex.framework.rm.IConnection;
import com.evrinex.framework.rm.RMException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PipeConnection implements IConnection
{
	private static Logger LOGGER = Logger.getLogger(PipeConnection.class);
	String[] params;
	CommandLine cmdLine = null;

	@Override
	public void closeConnection() throws RMException
	{
		if(cmdLine != null)
		{
			cmdLine.close();
			cmdLine = null;
		}
		
	}

	@Override
	public Object getConnection() throws RMException
	{
		throw new RMException("Not support methods");
	}

	@Override
	public void openConnection() throws RMException
	{
		// Only params[0] is used here; any further entries are ignored.
		if (params == null || params.length < 1)
		{
			throw new RMException(
					"No Pipe connection parameters, Please set the Pipe executable name in resource file.");
		}

		// An existing command line is kept, so repeated calls do not start another process.
		if (cmdLine == null)
		{
			String cmdName = params[0];
			try
			{
				cmdLine = new ConversableCommandLine(cmdName);
			} catch (IOException e)
			{
				// The original IOException is not attached to this RMException.
				throw new RMException("Fail to start the executable program '"
						+ cmdName
						+ "', make sure you have install this program.");
			}
		}
	}

	@Override
	public void setConnectionParams(String[] params)
	{
		this.params = params;
	}

	public String[] getParams()
	{
		return params;
	}

	public String execute(String cmd) throws RMException
	{
		// Closing first releases a process that has died before the new one starts.
		if (cmdLine == null || !cmdLine.isAlive())
		{
			closeConnection();
			openConnection();
		}

		try
		{
			// ConversableCommandLine has already retried by this point; its RMException is wrapped
			// once more.
			return cmdLine.exec(cmd);
		} catch (Exception e)
		{
			throw new RMException("fail to execute command '" + cmd + "'.", e);
		}
	}

	/**
	 * Manual run that uses SimpleHostServer as the child, so each command runs there and is
	 * answered with EOR.
	 */
	public static void main(String[] args) throws RMException
	{
		PipeConnection pc = new PipeConnection();
		pc.setConnectionParams(new String[]
		{
				"java -classpath lib/content_search.jar com.evrinex.cv.rm.SimpleHostServer",
				"1000" });

		pc.openConnection();

		System.out.println(pc.execute("rm c:\\test321"));
		System.out.println(pc.execute("mkdir c:\\test321"));
		pc.closeConnection();

		if (new File("C:\\test321").exists())
		{
			System.out.println("Good!");
		} else
		{
			System.out.println("Bad!");
		}
	}
}
