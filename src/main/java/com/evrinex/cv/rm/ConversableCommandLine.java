/*
 * Keeps one native executable running and talks to it over its standard streams. Each command is
 * written to stdin as a CRLF-terminated line, and reply lines are read from stdout until a line
 * that starts with EOR. The process starts in the constructor, and its stderr goes to
 * IOUtils.drain on each start. exec makes up to three attempts, restarting the process between
 * them when reestablishConnection allows it. close sends "exit" through the same protocol before
 * destroying the process.
 */
package com.evrinex.cv.rm;

import com.evrinex.framework.rm.RMException;
import com.evrinex.framework.util.IOUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * use pipe to save the native process
 * 
 * 
 */
public class ConversableCommandLine implements CommandLine
{
	static Logger LOGGER = Logger.getLogger(ConversableCommandLine.class);
	public static String EOC = "EOC";
	/**
	 * The child must print this on its own line to end each reply, as SimpleHostServer does.
	 */
	public static String EOR = "EOR";
	
	private String exeName = null;
	private Process p = null;

	public ConversableCommandLine(String exeName) throws IOException
	{
		this.exeName = exeName;
		open();
	}

	void open() throws IOException
	{
		// Replaces p without closing the old process, so restart paths call close first.
		p = Runtime.getRuntime().exec( exeName);
		IOUtils.drain(p.getErrorStream());
	}

	/**
	 * execute command and return the output, return "" if there is no output;
	 * retries up to 3 times, restarting the process after a failure
	 * 
	 * @param input
	 * @return the output lines read before the EOR marker
	 */
	public String exec(String input) throws RMException
	{
		LOGGER.info("Execute the input command '" + input + "' for exe '"
				+ exeName + "'.");
		
		// Trace: attempt 1 throws an IOException, the process restarts, and attempt 2 runs. If
		// reestablishConnection refuses, RMException is thrown at once. After three failed
		// attempts the loop ends and the final RMException is thrown.
		int tryCount = 0;
		
		while(tryCount < 3)
		{
			tryCount++;
			try
			{
				return execOnce(input);
			} catch (Exception e)
			{
				
				LOGGER.warn("the native engine is not responsed for a long time, restart it now.", e);
				if(! reestablishConnection(e))
				{
					throw new RMException("Failed to execute the command :" + e.getMessage());
				}
			}
		}
		
		throw new RMException("Fail execute command '" + input + "for '"
				+ exeName + "' after 3 time trying.");
	}

	private String execOnce(String input) throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		// The stream wrappers are never closed, because closing them would close the child's stdin
		// and stdout.
		DataOutputStream dos = new DataOutputStream(p.getOutputStream());
		dos.write(input.getBytes());
		dos.writeBytes("\r\n");
		dos.flush();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		// Stops at EOR or at end of stream. The EOR line is not returned and each kept line gets
		// CRLF again. For example, replies "ok" then "EOR" give "ok\r\n", and an immediate EOR
		// gives "".
		while((line = br.readLine()) != null &&  ! line.trim().startsWith(EOR) ) 
		{
			buffer.append(line);
			buffer.append("\r\n");
		}
		
		return buffer.toString();
	}

	public void close()
	{
		if(p == null)
		{
			return;
		}
		
		try
		{
			LOGGER.info("exiting the pipe conection...");
			// Failure here is only logged; the finally block still destroys the process and nulls
			// p, so isAlive turns false.
			execOnce("exit");
		} catch (Exception e)
		{
			LOGGER.error("exit the pipe conection fail", e);
		}finally{
			try
			{
				p.destroy();
			} catch (Exception e)
			{
				LOGGER.error(e);
			}
			p = null;
		}
	}
	
	private boolean reestablishConnection(Exception e)
	{
		// Restarts when p is already null, when the exception has no message, or when it is an
		// IOException. Any other exception returns false, so exec throws without retrying.
		if(p != null && e.getMessage() != null && !(e instanceof IOException) )
		{
			LOGGER.error(e);
			return false;
		}
		
		close();
		
		try {
			open();
			return true;
		} catch (IOException e1) {
			LOGGER.error("fail to open process", e);
			return false;
		}
	}
	
	public boolean isAlive()
	{
		return p != null;
	}
	
	/**
	 * Manual run against a revit2dwf executable on the path.
	 */
	public static void main(String[] args) throws IOException
	{
		ConversableCommandLine line = new ConversableCommandLine("revit2dwf");
		try {
			String  result = line.exec("D:/temp a.rfa 2d");
			System.out.println(result);
		} catch (RMException e) {
			e.printStackTrace();
		}
	}

}
