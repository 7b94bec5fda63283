/*
 * Runs a fixed number of worker threads that drain a shared queue of storage paths, download each
 * path with up to three attempts and save it under localStorageFolder. Callers push all paths,
 * call start, then poll done. push, fetch and the failure list are synchronized because the
 * workers share them. A worker ends when the queue is empty or stop is called, so paths pushed
 * after the queue drains are not picked up.
 */
package com.evrinex.report.tools.util;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.PropertiesManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.testng.log4testng.Logger;

/**
 * Downloads queued paths from the content bucket (com.evrinex.content.bucket, default
 * "example-content") through the configured downloader's backend on several threads. Each file is
 * written under localStorageFolder at the same path.
 */
public class ParallelDownloader {
	private static Logger LOGGER = Logger.getLogger(ParallelDownloader.class);

	private Queue<String> downloadQueue = new LinkedList<String>();
	private IFileDownloader downloader = null;

	/**
	 * Shared by all instances and set once at class load from a property, or 10 when the property
	 * is unset.
	 */
	private static int threadCount = 10;

	private List<Thread> threads = new ArrayList<Thread>();
	/**
	 * Volatile so workers see stop between items; an item already being downloaded still finishes.
	 */
	private volatile boolean stopFlag = false;
	/**
	 * Paths that were rejected, could not be fetched or could not be saved; read them through
	 * getFailedDownloadURL.
	 */
	private List<String> failDownloadList = new ArrayList<String>();

	public String localStorageFolder = "";

	static {
		threadCount = Integer.parseInt(PropertiesManager.getProperties().getProperty("com.evrinex.pigreport.syncdata.threadcount", "10"));
	}

	public ParallelDownloader(String localStorageFolder) throws PersistenceException {
		this.downloader = FileFactory.getDownloaderInstance(FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER),
				PropertiesManager.getProperties().getProperty("com.evrinex.content.bucket", "example-content"));
		this.localStorageFolder = localStorageFolder;
	}

	public void start() {
		for (int i = 0; i < threadCount; i++) {
			Thread t = new Thread() {
				@Override
				public void run() {
					startThreadDownloading();
				}
			};
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			t.start();

			threads.add(t);
		}
	}

	public void stop() {
		this.stopFlag = true;
	}

	/**
	 * True when no started worker is alive, and also before start, while the thread list is empty.
	 */
	public boolean done() {
		for (Thread t : threads) {
			if (t.isAlive()) {
				return false;
			}
		}

		return true;
	}
	
	public List<String> getFileIdentifiers(String path) throws FileNotFoundException, PersistenceException{
		return downloader.getFileIdentifiers(path);
	}

	private void startThreadDownloading() {
		// fetch returning null means the queue is empty, which ends this worker.
		while (!stopFlag) {
			String downloadURL = fetch();
			if (downloadURL == null)
				break;

			// Paths with a ".." segment are recorded as failed without being fetched.
			if (hasParentReference(downloadURL)) {
				addFailedDownloadURL(downloadURL);
				LOGGER.warn("download fail: " + downloadURL);
				continue;
			}

			byte[] downloadBytes = download(downloadURL);
			if (downloadBytes != null && storeLocal(downloadURL, downloadBytes)) {
				LOGGER.info("download success: " + downloadURL);
			}
			else {
				addFailedDownloadURL(downloadURL);
				LOGGER.warn("download fail: " + downloadURL);
			}
		}
	}

	/**
	 * Returns null after three failed attempts; exceptions are swallowed.
	 */
	private byte[] download(String downloadURL) {
		int tryCount = 3;
		byte[] downloadBytes = null;
		while (true) {
			try {
				downloadBytes = downloader.download(downloadURL);
				break;
			} catch (Exception e) {
				tryCount--;
				if (tryCount <= 0)
					break;
			}
		}

		return downloadBytes;
	}

	/**
	 * Splits on both slash forms, e.g. "/data/../x" has the part ".." and gives true, while
	 * "/data/a..b" gives false.
	 */
	private static boolean hasParentReference(String path) {
		for (String part : path.split("[/\\\\]")) {
			if (part.equals(".."))
				return true;
		}
		return false;
	}

	private boolean storeLocal(String downloadURL, byte[] downloadBytes) {
		// Checked again here so the joined path below cannot climb out of localStorageFolder.
		if (hasParentReference(downloadURL))
			return false;
		// The path is appended as it is, e.g. "/o" + "/data/p/partatom.xml" gives
		// "/o/data/p/partatom.xml", so queued paths are expected to start with a separator.
		String localFilename = localStorageFolder + downloadURL;
		File localFile = new File(localFilename);
		// The result of mkdirs is ignored; a failed open or write is caught and reported as false.
		localFile.getParentFile().mkdirs();
		try {
			FileOutputStream output = new FileOutputStream(localFile);
			try {
				output.write(downloadBytes);
			} finally {
				output.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public synchronized void push(String downloadURL) {
		downloadQueue.add(downloadURL);
	}

	public synchronized String fetch() {
		return downloadQueue.poll();
	}

	private synchronized void addFailedDownloadURL(String url) {
		failDownloadList.add(url);
	}

	/**
	 * Returns a copy, so callers can iterate it while workers keep adding.
	 */
	public synchronized List<String> getFailedDownloadURL() {
		List<String> result = new ArrayList<String>();
		for (String url : failDownloadList) {
			result.add(url);
		}

		return result;
	}
}
