/*
 * Measures HTTP download speed from one of three base URLs (s3, cloudfront or seek) for every S3
 * object under a root folder with a given extension. download lists the objects with
 * DownloaderJetS3 and queues one HttpDownload per object on a two-thread pool. After waiting for
 * all of them, it writes a Report as XML with the file count, elapsed time, and average latency
 * and size. These figures come from static fields of HttpDownload that all tasks share.
 */
package com.evrinex.script;

import com.evrinex.framework.Constants;
import com.evrinex.framework.persistence.DownloaderJetS3;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileActionExtensionFilter;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.StopWatch;
import com.evrinex.framework.xstream.XStream;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;

public class CloudFrontBenchmark {
	static Logger logger = Logger.getLogger(CloudFrontBenchmark.class);
	static ThreadPool tp = new ThreadPool(2);
	static HashMap<String, String> urlMap = new HashMap<String, String>();
	static {
		// Removing the root appenders silences log4j, so progress shows only through System.out.
		Logger.getRootLogger().removeAllAppenders();
		urlMap.put("s3", "http://content-bucket.s3.example/");
		urlMap.put("cloudfront", "http://cdn.example/");
		urlMap.put("seek", "http://catalog.example/");
	}

	static class HttpDownload implements Runnable {
		String URL;

		long size;
		/**
		 * The static totals are shared by every download in the run and updated together under the
		 * class lock. They are never reset, so they cover everything queued since the class was
		 * loaded.
		 */
		static volatile int count;
		static long totalSize;
		static long latency;

		public HttpDownload(String URL) {
			this.URL = URL;
		}

		public void run() {
			try {			
				StopWatch watch = new StopWatch();
				watch.start();
				// size is the length of what HttpUtils.GET returns for the whole response.
				size = HttpUtils.GET(URL).length;
				// count rises only after a successful request, so failed downloads do not lower
				// the averages.
				synchronized (HttpDownload.class) {
					count++;
					totalSize += size;
					latency += watch.getTimeElapsed();
				}
				System.out.println(URL + " - " + size);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
				logger.error(e);
			}
		}
		
		public synchronized static long getTotlaDownloadedSize() {
			return totalSize;
		}
		public static int getCount() {
			return count;
		}
		
		public static int getAvgLatency() {
			return (int) latency / count;
		}

		/**
		 * Averages divide totals by successful downloads. For example, files of 1000, 2000 and
		 * 3000 bytes give 2000.
		 */
		public static int getAvgSize() {
			return (int) (totalSize / count);
		}
	}


	/**
	 * extn filters the listed objects by extension. When supressDataFolder is set, "data/product"
	 * in the key becomes "content", and the key is encoded with EncodingUtil.URLEncodeFileName
	 * instead of URLEncoder.
	 */
	static void download(String source, final String url, String rootFolder, final String extn, final boolean supressDataFolder) throws Exception {
		 StopWatch watch = new StopWatch();
		 watch.start();
		 DownloaderJetS3 donwloader = DownloaderJetS3.getInstance();
	     donwloader.getFileInfo(rootFolder,
							new FileAction(new FileActionExtensionFilter(extn)) {
								@Override
								public void execute(S3Object object)  {		
									
									 String key = object.getKey();
						             if(supressDataFolder)
						            	 key = key.replaceAll("data/product", "content");								
										if (supressDataFolder)
											tp.assign(new HttpDownload(url + EncodingUtil.URLEncodeFileName(key)));
										else
											tp.assign(new HttpDownload(url	+ URLEncoder.encode(key)));
								}
								int count = 0;
							});
	    
		// Report values are read only after waitTillDone returns, once the queued downloads have
		// updated the shared totals.
		tp.waitTillDone();
		Report report = new Report();
		report.URL = url;
		report.Root = rootFolder;
		report.TotalFiles = HttpDownload.getCount();
		// Dividing by 1000 truncates to whole seconds, so 2999 ms would report as 2.
		report.TotalTimeInSec =  watch.getTimeElapsed() / 1000L ;
		report.AverageLatencyInMilliSec = HttpDownload.getAvgLatency();
		report.AverageSizeInBytes = HttpDownload.getAvgSize();
		// The file name joins source and extension, for example Report.s3.thumb.xml.
		report.print("Report." + source + extn + ".xml");
	}

	public static void main(String[] argv) {
		String source = "s3";
		String rootFolder = "data/product/content/agg/vendor/";
		String defaultExtn = ".thumb";
	
		// At least three arguments are needed, and any extra ones are ignored. All three are
		// lower-cased, so the root folder is also used in lower case. With fewer, usage is printed
		// and the program exits.
		if(argv != null && argv.length > 2) {
			source = argv[0].toLowerCase();   //source : s3, cloudfront, seek
			rootFolder =  argv[1].toLowerCase();	//root folder			
			defaultExtn = argv[2].toLowerCase();	//file extention
			System.out.println( source + " - " + rootFolder + " - " + defaultExtn);
		} else {
			System.out.println("####################################################");
			System.out.println("Usage : HttpDownload <source> <root folder> <extn> ");			
			System.exit(0);
		}
		
		String defualtDomain = urlMap.get(source);
		try {		
			// Only the seek base URL turns on the data-folder rewrite in download.
			if(defualtDomain.indexOf("catalog.example") != -1)
				download(source, defualtDomain, rootFolder, defaultExtn, true);
			else
				download(source, defualtDomain, rootFolder, defaultExtn, false);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	public static class Report {
		public String URL;
		public String Root;
		public int TotalFiles;
		public long TotalTimeInSec;
		public int AverageLatencyInMilliSec;
		public int AverageSizeInBytes;
		
		
		/**
		 * Writes this report as XStream XML in Constants.DEFAULT_ENCODING. Any failure is caught
		 * and dropped without a message.
		 */
		public void print(String name) {
			try {
				FileUtil
				.writeToFile(
						new File(name),
						XStream.toXML(this)
								.getBytes(Constants.DEFAULT_ENCODING), false,
						false);
			} catch (Exception e) {
				
			}
		}
	}

}
