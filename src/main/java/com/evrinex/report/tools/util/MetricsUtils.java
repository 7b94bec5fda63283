package com.evrinex.report.tools.util;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;

public class MetricsUtils {
	/**
	 * Returns the distinct parent folders of all files under path, in no fixed order.
	 */
	public static List<String> getMachineBaseFolder(String path)
	{
		Set<String> machineFolders = new HashSet<String>();
		List<String> fileList = FileUtils.getFileListUnderFolder(path);
		for(String f : fileList)
		{
			String machineFolder = new File(f).getParent();
			machineFolders.add(machineFolder);
		}
		
		return Arrays.asList(machineFolders.toArray());
	}

	/**
	 * Sends root logging to the tool's per-run file appender, or to the console when that file
	 * could not be created (appender is null).
	 */
	public static void configureRootLogging(Appender appender)
	{
		if (appender != null)
			BasicConfigurator.configure(appender);
		else
			BasicConfigurator.configure();
	}
}
