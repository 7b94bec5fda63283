/*
 * Flattens a folder tree into a list of file paths with forward slashes, descending into
 * subfolders recursively.
 */
package com.evrinex.report.tools.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	public static List<String> getFileListUnderFolder(String folder)
	{
		List<String> result = new ArrayList<String>();
		File dir = new File(folder);
		// A path that is not a directory, including one that does not exist, comes back as a
		// one-element list holding itself.
		if(dir.isDirectory())
		{
			String[] subs = dir.list();
			for(String s : subs)
			{
				s = dir.getPath().replace("\\", "/") + "/" + s;
				File f = new File(s);
				// Anything that is not a regular file is walked as a folder; order follows
				// dir.list.
				if(f.isFile())
					result.add(f.getPath());
				else
				{
					List<String> files = getFileListUnderFolder(f.getPath().replace("\\", "/"));
					result.addAll(files);
				}
			}
		}
		else
		{
			result.add(dir.getPath().replace("\\", "/"));
		}

		return result;
	}
}
