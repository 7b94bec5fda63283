/*
 * Checks the previous day's backed-up metrics logs in that day's hour-23 folder, then sends one
 * enrich message for each of five metric types and waits up to six hours for a completion message
 * for every type. The check requires the number of logs of each type to equal the number of
 * distinct machine folders. The calendar set once in the constructor fixes the folder path, the
 * log file names and the message dates, so every step refers to the same day. schedule runs
 * watchS3Folder and then waitForComplete, and waiting starts only if the check passed and all five
 * sends succeeded. Exceptions from listing the folder are printed and schedule returns normally.
 */
package com.evrinex.report.pipeline.scheduer;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.api.amazon.queue.DeleteMessage;
import com.evrinex.framework.api.amazon.queue.ReceiveMessage;
import com.evrinex.framework.api.amazon.response.ReceiveMessageResponse;
import com.evrinex.framework.api.amazon.response.SQSMessage;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.queue.BaseMQ;
import com.evrinex.framework.queue.IMessageDispatcher;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.queue.amazon.SQSListener;
import com.evrinex.report.pipeline.message.MsgEnrich;
import com.evrinex.report.pipeline.message.MsgEnrichComplete;
import com.evrinex.report.pipeline.metrics_io.dispatcher.DispatcherEnrich;
import com.evrinex.search.metrics.model.MetricType;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class MetricScheduler  implements IScheduler {

	public static final String Topic  = "MetricsMsgEnrichComplete";
	private final static Logger LOGGER = Logger.getLogger(MetricScheduler.class);
	private static final String metricsLogBackupFolder = "/data/backup/metrics";
	/**
	 * formatter builds the slash-separated day folder path and fileDateFormater builds the
	 * dash-separated date inside log names; the static block pins both to Los Angeles time so they
	 * agree with calendar.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd"); 
	private static final SimpleDateFormat fileDateFormater = new SimpleDateFormat("yyyy-MM-dd");
	
	static {
		formatter.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		fileDateFormater.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
	}
	
	private Calendar calendar = null;
	private DeleteMessage deleteMessage;
	private ReceiveMessage receiveMessage = null;
	private static final long timeout = 21600000;  // 6 hours
	
	public MetricScheduler() {
		//get previous day midnight
		deleteMessage = new DeleteMessage();
		receiveMessage = new ReceiveMessage();
		calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
		// Subtracting 24 hours before zeroing the time fields lands on midnight of the previous
		// calendar day; for example, 10:30 today becomes 10:30 yesterday and then 00:00 yesterday.
		calendar.add(Calendar.HOUR_OF_DAY, -24);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
	}
	
	@Override
	public void schedule() {
		//calcuate S3 prefix folder, scan the folder
		String privousDayFolder = metricsLogBackupFolder + "/" + formatter.format(calendar.getTime());
		try{
			// The && short-circuits, so waitForComplete runs only when watchS3Folder returned
			// true.
			if (watchS3Folder(privousDayFolder) && waitForComplete()) {
				if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				}
			}
		} catch (PersistenceException pe) {
			pe.printStackTrace();
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		}
	}
	
	protected boolean watchS3Folder(final String dayFolder) throws PersistenceException, FileNotFoundException {
		// Only the hour-23 subfolder is listed, giving the backup folder, the day path, 23 and a
		// trailing slash.
		String s3Folder = dayFolder + "/" +  23 + "/";
		boolean verifyFlag = true;
		
		//List all machine folder, assume all machine has all the metrics type
		List<String> download = null;
		List<String> searchQuery = null;
		List<String> impressions = null;
		List<String> productPage = null;
		List<String> seekHome = null;
		IFileDownloader downloader = FileFactory.getDownloaderInstance();
		List<String> fileList = downloader.getFileIdentifiers(s3Folder);
		
		
		// A null listing fails the day; an empty list yields zero machines and fails the size
		// check below.
		if (fileList == null) {
			//no log at all? it is an issue
			verifyFlag = false;
		}else {
			// Each type's log count must equal the machine count; for example, 3 machine folders
			// with only 2 download logs reject the day. All five filters still run after a
			// mismatch, and only the flag records it.
			List<String> machineList = filterMachineList(fileList);
			if (machineList.size() <= 0) {
				verifyFlag = false;
			} else {
				download = filterFileList(fileList, "download");
				if (machineList.size() != download.size()) {
					verifyFlag = false;
				}
				searchQuery = filterFileList(fileList, "search-query");
				if (machineList.size() != searchQuery.size()) {
					verifyFlag = false;
				}
				impressions = filterFileList(fileList, "impressions");
				if (machineList.size() != impressions.size()) {
					verifyFlag = false;
				}
				productPage = filterFileList(fileList, "product-page");
				if (machineList.size() != productPage.size()) {
					verifyFlag = false;
				}
				seekHome = filterFileList(fileList, "seek-home");
				if (machineList.size() != seekHome.size()) {
					verifyFlag = false;
				}
			}
		}
		
		if (!verifyFlag) {
			return false;
		}
		
		//Group machine logs
		//send message
		if (! sendMessage(MetricType.DOWNLOAD.toString(), s3Folder, download)) {
			return false;
		}
		if (! sendMessage(MetricType.SEARCH_QUERY.toString(), s3Folder, searchQuery)) {
			return false;
		}
		if (! sendMessage(MetricType.IMPRESSIONS.toString(), s3Folder, impressions)) {
			return false;
		}
		if (! sendMessage(MetricType.PRODUCT_PAGE.toString(), s3Folder, productPage)) {
			return false;
		}
		if (! sendMessage(MetricType.SEEK_HOME.toString(), s3Folder, seekHome)) {
			return false;
		}
		
		return true;
	}
	
	protected boolean waitForComplete() {
		// The deadline is fixed once on entry: the current time plus 21,600,000 ms, which is 6 ×
		// 3,600,000.
		long tolerancedTime = new Date().getTime() + timeout;
		// All five types start as false. Completions come through the configured queue, the one
		// sendMessage sends on; the listener marks each reported type.
		final Map<String, Boolean> enrichCompleteStatus = Collections.synchronizedMap(initEnrichCompleteStatus());
		// Each MsgEnrichComplete received on Topic marks its metrics type true; the map is
		// synchronized because this callback writes to it while the loop below reads it.
		new BaseMQ().registerDispatcher(Topic, new IMessageDispatcher() {
			public boolean process(Message message) {
				MsgEnrichComplete enrichCompleteMsg = (MsgEnrichComplete) MsgEnrichComplete.fromXML(message.getMessage());
				updateEnrichedCompleteStatus(enrichCompleteMsg.getMetricsType(), enrichCompleteStatus);
				return true;
			}
		});
		while (true) {
			// Returns as soon as the last missing type has been reported.
			if (checkEnrichedCompleteStatus(enrichCompleteStatus)) {
				return true;
			}
			// Sleeps one SQS poll interval between checks, and an interrupt is only logged;
			// because the deadline test follows the sleep, the status is last checked one interval
			// before false is returned.
			try {
				Thread.sleep(AWSConstants.SQS_POLL_INTERVAL_IN_SEC * 1000);
			} catch (InterruptedException e) {
				LOGGER.error(e);
			}
			if (tolerancedTime <= new Date().getTime()) {
				return  false;
			}
		}
	}
	
	//Extract the machine list
	protected List<String> filterMachineList(List<String> fileList) {
		List<String> result = new ArrayList<String>();
		Set<String> machineList = new HashSet<String>();
		// The machine name is each file's parent directory name; for example,
		// .../23/hostA/download.<date>.log gives hostA. The set counts each machine once, and the
		// result follows HashSet order.
		for (String f: fileList) {
			File file = new File(f);
			String machineName = file.getParentFile().getName();
			machineList.add(machineName);
		}
		
		result.addAll(machineList);
		return result;
	}
	
	protected  List<String> filterFileList(List<String> fileList, String prefix) {
		List<String> result = new ArrayList<String>();
		// Matching is by suffix only: the prefix download gives download.yyyy-MM-dd.log for the
		// calendar day, and matching files are collected from every machine folder.
		String logName = prefix + "." + fileDateFormater.format(calendar.getTime())  + ".log";
		for (String f: fileList) {
			if (f.endsWith(logName)) {
				result.add(f);
			}
		}
		return result;
	}
	
	/**
	 * Builds one MsgEnrich with the day, the log paths, the folder and the type, then tries up to
	 * 3 times to send it to DispatcherEnrich.Topic; only JMSException is retried, with no delay,
	 * and false means all 3 attempts failed.
	 */
	protected boolean sendMessage(String metricsType, String  location, List<String> logs) {
		
		MsgEnrich enrich = new MsgEnrich();
		enrich.setDate(calendar.getTime());
		enrich.setLogs(logs);
		enrich.setLocation(location);
		enrich.setMetricsType(metricsType);
		
		int retryCount = 3;
		while (retryCount > 0) {
			try {
				Message msg = new Message(DispatcherEnrich.Topic, enrich.toXML());
				msg.send();
				return true;
			} catch (JMSException e) {
				retryCount--;
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private Map<String, Boolean> initEnrichCompleteStatus() {
		// checkEnrichedCompleteStatus reads exactly these five keys, so a type added here must
		// also be added there.
		Map<String, Boolean> status = new HashMap<String, Boolean>();
		status.put(MetricType.SEEK_HOME.toString(), false);
		status.put(MetricType.DOWNLOAD.toString(), false);
		status.put(MetricType.SEARCH_QUERY.toString(), false);
		status.put(MetricType.IMPRESSIONS.toString(), false);
		status.put(MetricType.PRODUCT_PAGE.toString(), false);
		return status;
	}
	
	private boolean checkEnrichedCompleteStatus(final Map<String, Boolean> status) {
		// Unboxes each Boolean, so all five keys must be present; a reported type outside these
		// five is stored but never read.
		return status.get(MetricType.SEEK_HOME.toString())
				&&
				status.get(MetricType.DOWNLOAD.toString())
				&& 
				status.get(MetricType.SEARCH_QUERY.toString())
				&&
				status.get(MetricType.IMPRESSIONS.toString())
				&&
				status.get(MetricType.PRODUCT_PAGE.toString());
		
	}
	private void updateEnrichedCompleteStatus(final String metricsType, Map<String, Boolean> status) {
		// A duplicate completion for a type simply sets it true again.
		status.put(metricsType, true);
	}
	
}
