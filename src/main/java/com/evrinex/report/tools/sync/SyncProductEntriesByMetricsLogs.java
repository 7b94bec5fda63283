/*
 * Collects product URLs from a time period's merged W3C logs and downloads each product's
 * partatom.xml into a local folder. sync lists every file under the input folder and reads the
 * productURL field of each entry in the .log files into a deduplicated set. It then maps each
 * portal product URL to a storage path, queues it on a ParallelDownloader and waits until all
 * worker threads finish. main sets up per-time logging and runs Initializer.init, then retries the
 * whole sync hourly after a PersistenceException, for as long as the year and day of year match
 * those at startup.
 */
package com.evrinex.report.tools.sync;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.report.tools.util.FileUtils;
import com.evrinex.report.tools.util.MetricsToolConfiguration;
import com.evrinex.report.tools.util.MetricsUtils;
import com.evrinex.report.tools.util.ParallelDownloader;
import com.evrinex.report.tools.w3c.LogEntry;
import com.evrinex.report.tools.w3c.SimpleW3CLogLoader;
import com.evrinex.seek.common.util.ProductUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class SyncProductEntriesByMetricsLogs {
	private static Logger LOGGER = Logger.getLogger(SyncProductEntriesByMetricsLogs.class);
	
	private ParallelDownloader downloader = null;
	private String inputFolder = "";
	private String outputFolder = "";

	/**
	 * Both folders derive from the time argument, e.g. time "t1" reads from
	 * "/data/metrics/w3c-merged/t1".
	 */
	public SyncProductEntriesByMetricsLogs (String time) {
		setInputFolder("/data/metrics/w3c-merged/" + time);
		setOutputFolder("/data/metrics/product-entries/" + time);
	}

	public void setInputFolder(String inputFolder) {
		this.inputFolder = inputFolder;
	}

	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}

	public void sync() throws IOException, PersistenceException {
		// A new downloader is created on each call, storing under outputFolder; its creation can
		// throw PersistenceException, which main treats as retryable.
		downloader = new ParallelDownloader(outputFolder);

		List<String> logs = FileUtils.getFileListUnderFolder(inputFolder);

		Set<String> productURLs = getProductURLs(logs);
		
		downloadProductEntry(productURLs);
	}

	private Set<String> getProductURLs(List<String> logs) throws IOException {
		Set<String> productURLs = new HashSet<String>();
		for (String logPath : logs) {
			if (!logPath.endsWith(".log"))
				continue;

			SimpleW3CLogLoader loader = new SimpleW3CLogLoader();
			loader.open(logPath);
			for (LogEntry entry : loader.getLogEntries()) {
				String productURL = entry.getField("productURL");

				// "-" is the W3C marker for an empty field; null, "-" and "" are all skipped.
				if (productURL != null && !productURL.equals("-") && productURL.length() != 0) {
					if(productURL.startsWith("/product/"))
						productURL = "http://portal.example" + productURL;
					if(productURL.startsWith("http://portal.example/product/custom/latest/"))
						productURL = "http://portal.example/product/latest/" + productURL.substring("http://portal.example/product/custom/latest/".length());
					productURLs.add(productURL);
				}
			}
		}

		return productURLs;
	}

	private void downloadProductEntry(Set<String> productURLs) {
		for (String productURL : productURLs) {
			// Only URLs on the portal product path are queued; any other URLs collected above are
			// dropped here.
			if(!productURL.startsWith("http://portal.example/product/"))
				continue;
			
			// The host is removed before conversion, so the helper receives a path starting with
			// "/product/".
			productURL = ProductUtils.convertDisplayToActualProductlURL(productURL.substring("http://portal.example".length()));
			if(productURL.indexOf("?") != -1)
				productURL = productURL.substring(0, productURL.indexOf("?"));
			
			// Example: a converted path "/product/a/b?x=1" becomes "/product/a/b", then
			// "/product/a/b/partatom.xml", then "/data/product/a/b/partatom.xml"; a trailing slash
			// is reused rather than doubled.
			if (productURL.endsWith("/")) {
				productURL += "partatom.xml";
			} else {
				productURL += "/partatom.xml";
			}
			productURL = "/data" + productURL;
			
			// Every URL is queued before start, because the worker threads exit as soon as the
			// queue is empty.
			downloader.push(productURL);
		}
		downloader.start();

		// Polls once a second until no worker is alive; failed downloads are only logged by the
		// downloader.
		while (!downloader.done()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		String time = args[0];
		
		//Logger Initialize
		PatternLayout layout = new PatternLayout("%d %5p [%t] (%F:%L)- %m%n");
		String path = MetricsToolConfiguration.MetricsLogsDailyProductEntriesReportFolder + time + "/product-entry.log";
		FileAppender appender = null; 
		try {
			appender = new FileAppender(layout, path);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		MetricsUtils.configureRootLogging(appender);
		Logger.getRootLogger().setLevel(Level.INFO);
		
		Initializer.init();
		
		SyncProductEntriesByMetricsLogs syncProductEntryPartAtom = new SyncProductEntriesByMetricsLogs(time);
		
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		int day = now.get(Calendar.DAY_OF_YEAR);
		
		// An IOException ends main at once; only a PersistenceException leads to a one-hour wait
		// and another full sync.
		while (true) {
			try {
				syncProductEntryPartAtom.sync();
				break;
			} catch (PersistenceException pe) {
				Calendar current = Calendar.getInstance();

				if(current.get(Calendar.YEAR) == year && current.get(Calendar.DAY_OF_YEAR) == day && current.get(Calendar.HOUR)-2 < 23){
					Thread.sleep(60L * 60 * 1000);
				}
				else{
					break;
				}
			}
		}
	}
}
