/*
 * Fetches one time period's metrics log files from the backup store and writes them to a local
 * folder, saving known log kinds under fixed names per machine folder. main sets up logging, runs
 * Initializer.init, sets the output folder to the local original-logs folder plus the time, and
 * calls download(time). download(time) lists the remote identifiers under the backup folder for
 * that time and passes them, with the same downloader, to download(list, downloader). The output
 * folder must be set before downloading, since mapped target paths are built from it.
 */
package com.evrinex.report.tools.sync;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.report.tools.util.MetricsToolConfiguration;
import com.evrinex.report.tools.util.MetricsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class SyncMetricsLogs {
	/**
	 * Empty by default, in which case mapped targets start at the root, e.g.
	 * "/m1/impressions.log".
	 */
	private String outputFolder = "";

	/**
	 * Errors from creating the downloader or listing files propagate; a failed file download is
	 * only logged, so the caller cannot tell it happened.
	 */
	public void download(String time) throws PersistenceException, IOException {
		IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER), MetricsToolConfiguration.MetricsLogsBackupBucket);
		List<String> fileList = downloader.getFileIdentifiers(MetricsToolConfiguration.MetricsLogsBackupFolder + time + "/");
		if (!download(fileList, downloader))
			Logger.getLogger(SyncMetricsLogs.class).error("Failed to download metrics log files for time " + time);
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}
	
	/**
	 * Returns false as soon as one file fails all attempts; files already written stay on disk and
	 * the rest of the list is skipped. Example: "b/m1/impressions-2.log" with outputFolder "/o" is
	 * saved to "/o/m1/impressions.log".
	 */
	public boolean download(List<String> fileList, IFileDownloader downloader) throws IOException {
		for (String f : fileList) {
			File file = new File(f);
			String targetFile = f;
			// A .log file whose name starts with a known prefix is saved under one fixed name in
			// its machine's subfolder (the file's parent folder name) of outputFolder. Other files
			// keep their own path.
			if (file.getName().startsWith("impressions") && f.endsWith(".log")) {
				// Every matching file from the same remote folder maps to this one target, so a
				// later one overwrites an earlier one.
				targetFile = outputFolder + "/" + file.getParentFile().getName() + "/impressions.log";
			} else if (file.getName().startsWith("download") && f.endsWith(".log")) {
				targetFile = outputFolder + "/" + file.getParentFile().getName() + "/download.log";
			} else if (file.getName().startsWith("search-query") && f.endsWith(".log")) {
				targetFile = outputFolder + "/" + file.getParentFile().getName() + "/search-query.log";
			} else if (file.getName().startsWith("product-page") && f.endsWith(".log")) {
				targetFile = outputFolder + "/" + file.getParentFile().getName() + "/product-page.log";
			} else if (file.getName().startsWith("seek-home") && f.endsWith(".log")) {
				targetFile = outputFolder + "/" + file.getParentFile().getName() + "/seek-home.log";
			}
			// Convert to linux file format
			if(!f.startsWith("/"))
				f = "/" + f;
			// Only the local target has backslashes turned into slashes; the remote identifier f
			// only gains a leading slash.
			targetFile = targetFile.replace("\\", "/");
			if(!targetFile.startsWith("/"))
				targetFile = "/" + targetFile;

			byte[] bytes = null;
			boolean downloadFlag = false; 
			// Three attempts in total; any exception counts as a failed attempt and is not logged.
			int retryCount = 3;
			while(retryCount > 0)
			{
				try
				{
					bytes = downloader.download(f);
					downloadFlag = true;
					break;
				}
				catch (Exception e)
				{
					retryCount--;
				}
			}
			if(downloadFlag == false)
				return false;


			// Creates missing parent folders so the stream below can open; an existing file at the
			// target is overwritten.
			new File(targetFile).getParentFile().mkdirs();

			FileOutputStream outputStream = new FileOutputStream(new File(targetFile));
			outputStream.write(bytes);
			outputStream.close();
		}
		
		return true;
	}

	public static void main(String[] args) {
		String time = args[0];
		
		//Logger Initialize
		PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n");
		// The run's log file sits in a folder named after the time argument; if the appender
		// cannot be created, null is passed on and logging falls back to the console.
		String path = "/data/report-logs/sync-metrics-logs/" + time + "/sync-metrics-logs.log";
		FileAppender appender = null; 
		try {
			appender = new FileAppender(layout, path);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		MetricsUtils.configureRootLogging(appender);
		Logger.getRootLogger().setLevel(Level.INFO);
		
		
		// Runs before the output folder is read from the configuration and before the downloader
		// is created.
		Initializer.init();

		SyncMetricsLogs syncMetricsLogs = new SyncMetricsLogs();
		syncMetricsLogs.setOutputFolder(MetricsToolConfiguration.MetricsLogsLocalOriginalMetricsLogFolder + time);
		try {
			// Failures are only printed, so the process still ends normally.
			syncMetricsLogs.download(time);
		} catch (PersistenceException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
