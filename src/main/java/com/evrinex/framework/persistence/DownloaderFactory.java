/*
 * Builds an IFileDownloader by reflection from a fully qualified class name, returning null
 * instead of throwing when the name is empty or loading fails; main tries it with the local
 * downloader.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.util.StringUtil;

public class DownloaderFactory {
	public static IFileDownloader getInstance(String className)
			throws ClassNotFoundException, Exception {
		// dynamically instantiate the downloader from the given class name
		IFileDownloader d = null;

		try {
			if (StringUtil.isEmpty(className)) {
				throw new Exception(
						"No classname provided. Is your file missing an Downloader property. Does it include the fully qualified class name??");
			} else {
				Class c = Class.forName(className);
				// This needs an accessible no-argument constructor, and a class that does not
				// implement IFileDownloader fails this cast, which the catch below also turns into
				// null.
				d = (IFileDownloader) c.newInstance();
			}

		} catch (Exception e) {

			e.printStackTrace();
			d = null;
		}
		return d;

	}

	public static void main(String argv[]) {
		try {
			String success = "";
			IFileDownloader d = DownloaderFactory.getInstance("com.evrinex.framework.persistence.DownloaderLocal");
			if(d !=null){
				success = "yes!";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
