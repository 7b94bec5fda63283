package com.evrinex.report.tools.util;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
}
