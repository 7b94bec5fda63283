/*
 * Uploads every file under a local folder, recursively, to the default file store, using each
 * file's local path with forward slashes as its remote name. main takes a time and the folder,
 * logs to a per-time file and runs Initializer.init before the uploader is created.
 */
package com.evrinex.report.tools.uploader;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.MetricsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class SimpleUploader {
	private static Logger LOGGER = Logger.getLogger(SimpleUploader.class);
	IFileUploader uploader = null;

	public SimpleUploader() {
		try
		{
			uploader = FileFactory.getUploaderInstance();
		}
		catch(PersistenceException e)
		{
			// Logged, then rethrown so no instance exists without an uploader.
			LOGGER.error(e.toString(), e);
			throw new IllegalStateException("could not create the file uploader", e);
		}
	}

	/**
	 * Walks the folder through FileUtils; if uploadDir is a single file, only that file is
	 * uploaded.
	 */
	private void uploadFolder(String uploadDir)
	{
		List<String> filelist = FileUtils.getFileListUnderFolder(uploadDir);
		for(String filename : filelist)
		{
			uploadFile(filename);
		}
	}

	private void uploadFile(String filename)
	{
		// Backslashes become slashes so the remote name uses one separator form, e.g. "C:\d\a.log"
		// is uploaded as "C:/d/a.log".
		filename = filename.replace("\\", "/");
		LOGGER.info("uploading " +filename+ "...");
		System.out.println("uploading " +filename+ "...");

		File f = new File(filename);
		// The whole file is read into one buffer sized from its length.
		byte[] data = new byte[(int) f.length()];

		try
		{
			try (FileInputStream fis = new FileInputStream(filename)) {
				fis.read(data);
			}

			// A failure to read or upload one file is logged, and the loop moves on to the next
			// file.
			uploader.upload(filename, data);
		}
		catch(Exception e)
		{
			LOGGER.error(e.toString(), e);
		}
	}

	public static void main(String[] args) {
		PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n");

		String time = args[0];
		String uploadDir = args[1];

		String path = "/data/metrics/report-logs/uploader/" + time + "/uploader.log";
		// Creates the per-time log folder before the appender opens its file there.
		new File(path).getParentFile().mkdirs();
		FileAppender appender = null; 
		try {
			appender = new FileAppender(layout, path);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		MetricsUtils.configureRootLogging(appender);
		Logger.getRootLogger().setLevel(Level.INFO);

		Initializer.init();

		System.out.println("upload folder: " + uploadDir);
		LOGGER.info("the uploader folder : " + uploadDir);

		SimpleUploader uploader = new SimpleUploader();
		uploader.uploadFolder(uploadDir);
	}
}
