/*
 * Runs an external DWF printer executable on a DWF file as a child process, using a fixed
 * Windows-style environment that the static initializer builds once from the install disk
 * property. convert builds the argument array, starts the process, drains stderr, collects stdout
 * and waits for the exit code. It makes up to three attempts and stops at the first exit code 0.
 * The executable path and environment are static state shared by every call.
 */
package com.evrinex.cv.util;

import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class DWFPrinterUtil
{

	private static Logger LOGGER = Logger.getLogger(DWFPrinterUtil.class);

	/**
	 * Pipe-separated NAME=value entries; each %1 is replaced with the install disk before
	 * splitting on |, so with a disk of D: the entry SystemDrive=%1 becomes SystemDrive=D:.
	 */
	private static String envString = "CommonProgramFiles=%1\\Program Files\\Common Files|" +
			"ComSpec=%1\\WINDOWS\\system32\\cmd.exe|"
			+ "FP_NO_HOST_CHECK=NO|" + "HOMEDRIVE=%1|" + "OS=Windows_NT|"
			+ "Path=%1\\WINDOWS\\system32;%1\\WINDOWS;" + "%1\\Program Files\\Common Files\\Autodesk Shared\\|"
			+ "PATHEXT=.COM;.EXE;.BAT;.CMD;" + ".VBS;.VBE;.JS;.JSE;" + ".WSF;.WSH|" + "ProgramFiles=%1\\Program Files|"
			+ "PROMPT=$P$G|" + "SystemDrive=%1|" + "SystemRoot=%1\\WINDOWS|" + "windir=%1\\WINDOWS";

	private static final String DWF_INSTALL_DISK = PropertiesManager.getProperties().getProperty(
			"com.evrinex.dwfprinter.installdisk");

	private static String DWF_EXECUTABLE_PATH = "";

	private static String[] envp = null;

	private static final String DEFAULT_SIZE_SWITCH = "/s=256,256";
	static
	{
		// With a non-null envp, Runtime.exec gives the child only these variables and not the
		// parent's, so anything the printer needs must appear in envString.
		envp = StringUtil.stringToArray(envString.replace("%1", DWF_INSTALL_DISK), "|");
		// The printer's path can be set (com.evrinex.dwfprinter.executable); the default is its
		// Windows install path.
		DWF_EXECUTABLE_PATH = PropertiesManager.getProperties().getProperty("com.evrinex.dwfprinter.executable",
				DWF_INSTALL_DISK + "\\Program Files\\Autodesk\\Autodesk DWF Printer Toolkit v2.0\\DWFPrinter_CS_V1.exe");
	}

	public static int convert(String dwfPath) throws IOException, InterruptedException
	{
		return convert(dwfPath, DEFAULT_SIZE_SWITCH);
	}

	public static int convert(String dwfPath, String sizeSwitch) throws IOException, InterruptedException
	{
		// executable, DWF path and size switch go as separate arguments, so paths with spaces
		// need no quoting
		String[] command = buildCommand(dwfPath, sizeSwitch);

		// Stays -1 if every attempt throws before waitFor assigns a code.
		int exitCode = -1;
		int retryCount = 3;

		// The loop runs at most three times: retryCount is pre-decremented from 3 to 2, 1 and then
		// 0, so the body runs with it at 3, 2 and 1.
		do
		{
			String info = "";
			try
			{
				LOGGER.info("Execute dwfprinter.exe command : " + java.util.Arrays.toString(command));

				final Process procCmd = Runtime.getRuntime().exec(command, envp);
				IOUtils.drain(procCmd.getErrorStream());

				BufferedReader reader = new BufferedReader(new InputStreamReader(procCmd.getInputStream()));
				StringBuffer sb = new StringBuffer();
				String l = null;
				// Lines are joined with no separator; info is only used in the log message below.
				while ((l = reader.readLine()) != null)
				{
					sb.append(l);
				}
				info = sb.toString();
				// waitFor is reached only after stdout hits end of stream.
				exitCode = procCmd.waitFor();
				reader.close();
			}
			catch (Exception e)
			{
				// The attempt counts as failed, and exitCode keeps whatever value the previous
				// attempt left.
				LOGGER.warn("Exception when invoke dwfprinter , " + e.toString());
			}

			StringBuffer msg = new StringBuffer("DWFPrinter.exe exit code : ");
			msg.append(exitCode).append(",stdout : ").append(info);
			if (exitCode == 0)
			{
				LOGGER.info(msg.toString());
				return exitCode;
			}
			else
			{
				LOGGER.error(msg.toString());
			}

		}
		while (--retryCount > 0);

		return exitCode;
	}

	// Builds: <executable> <dwfPath> <sizeSwitch>, e.g. /s=256,256
	private static String[] buildCommand(String dwfPath, String sizeSwitch)
	{
		return new String[] { DWF_EXECUTABLE_PATH, dwfPath, sizeSwitch };
	}

	/**
	 * Manual run on fixed sample paths: converts two DWF files, then converts two BMP files to
	 * PNG; the return values are ignored.
	 */
	public static void main(String[] args) throws IOException, InterruptedException
	{
		convert("/test/mc/new.dwf");
		convert("/test/mc/old.dwf");

		ImageMagickUtil.convertImage("/test/mc/new_Sheet_1.bmp", "/test/mc/new_detail.png");
		ImageMagickUtil.convertImage("/test/mc/old_Sheet_1.bmp", "/test/mc/old_detail.png");

	}

}
