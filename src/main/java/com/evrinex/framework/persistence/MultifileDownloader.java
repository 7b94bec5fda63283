/*
 * Downloads a batch of URLs in parallel into a fresh local directory, then zips them, and can
 * stream the zip to a caller. download registers a Result per URL under the instance's monitor and
 * hands each URL to a static thread pool as a FileDownloader. It then polls until every Result has
 * a status, which markDone and markError set. Failed URLs are then written to failure.txt in the
 * same directory and every file there is zipped. streamDownload copies that zip to the caller's
 * stream and deletes the directory. Directory names come from a synchronized clock-based counter,
 * so calls made in the same millisecond still get distinct names.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.threads.ThreadPool;
import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class MultifileDownloader {


	static class Result {
		enum Status { Success,Failure }
		/**
		 * Null means still pending; waitTillDone keeps polling while any entry is null, and
		 * toString feeds the report line.
		 */
		Status status     = null;
		String error = "No Errors";
		public String toString() {
			return status +": " + error;
		}
	}
	/**
	 * Root of every per-download directory; it is created once, when the class loads.
	 */
	static String BASE_DIR = "/data/tmp/";
	String        lock        = "Lock";
	/**
	 * Keyed by URL, so a URL passed twice maps to one Result, the later put replacing the earlier.
	 */
	HashMap<String, Result> resultsByUrl = new HashMap<String, Result> ();

	static ThreadPool tp;

	static {
		new File(BASE_DIR).mkdirs();	    
		// The pool is shared by all instances; its size comes from
		// com.evrinex.multifiledownloader.threadpool.size, default 100.
		tp = new ThreadPool(PropertiesManager.getProperties().getIntProperty("com.evrinex.multifiledownloader.threadpool.size", 100));
	}

	/**
	 * To mark that the finile processing has been successful.
	 * @param url
	 */
	synchronized void markDone (String url) {
		// Expects the URL to have been registered by download; it locks the same monitor that
		// download and waitTillDone use on this map.
		resultsByUrl.get(url).status = Result.Status.Success;
	}

	/**
	 * To mark the file processing failed. Gives the user opportunity to report the error
	 * @param url
	 * @param error
	 */
	synchronized void markError (String url, String error) {
		Result  result = resultsByUrl.get(url);
		result.status = Result.Status.Failure;
		result.error = error;
	}

	/**
	 * To generate failure report in the directory passed as an argument
	 * 
	 * @param dir
	 * @throws IOException
	 */
	void generateReport(String dir) throws IOException {
		DataOutputStream dos = null;
		try {
			Iterator iter = resultsByUrl.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				if (((Result)entry.getValue()).status == Result.Status.Failure) {
					if (dos == null) {
						// The report file is created lazily, only when the first failed URL is
						// found.
						dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dir + "/failure.txt")));
					}
					// Each line reads "<url> - Failure: <error>" followed by CRLF; writeBytes
					// keeps only the low byte of each char.
					dos.writeBytes((String)entry.getKey());
					dos.writeBytes(" - ");
					dos.writeBytes(((Result)entry.getValue()).toString());
					dos.writeBytes("\r\n");
				}
			}
			dos.flush();
		}
		catch (RuntimeException e) {
			return;   
		}
		finally {
			if (dos != null) dos.close();
		}
	}

	/**
	 * This is the wait function responsible for waiting till all the urls are processed and then return.
	 */
	void waitTillDone () {
		try {			
			while (true) {
				boolean done = true;
				// The map is scanned under the lock, but the lock is released before sleeping so
				// workers can mark results in between.
				synchronized (this) {
					for (String key: resultsByUrl.keySet()) {
						Result res = resultsByUrl.get(key);
						if (res.status == null) {
							done = false;
						}
					}
				}
				if (done) break;
				// Polls every 100 ms; an interrupt ends the wait early and download carries on
				// with whatever has finished.
				Thread.sleep(100);
			}
		}catch (InterruptedException ie) {}
	}

	/**
	 * To generate a compressed zip file from the download urls. 
	 * @param dir
	 * @param zipFileName
	 * @throws IOException
	 */
	public static void zipFiles(String dir, String zipFileName) throws IOException {
		// The listing is taken before the zip stream creates the zip, so the archive does not
		// contain itself. It does include failure.txt when present, and each entry uses the bare
		// file name.
		File[] files = new File(dir).listFiles();

		ZipOutputStream out = null;
		FileInputStream in =null;;
		try {
			byte[] buf = new byte[65000];
			out = new ZipOutputStream(new FileOutputStream(zipFileName));

			for (int i = 0; i < files.length; i++) {
				in = new FileInputStream(files[i]);
				out.putNextEntry(new ZipEntry(files[i].getName()));                
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				out.closeEntry();
				in.close();
			}        
			out.close();
		}
		finally {
			if (out != null) out.close();
			if (in != null) in.close();
		}
	}

	private static long lastTime = 0;

	synchronized static String getUniqueFileName() {
		long time = System.currentTimeMillis();
		// Forces strictly increasing values: with lastTime 5000 and the clock at 5000, this call
		// gets 5001.
		if (time <= lastTime) time = lastTime + 1;
		lastTime = time;
		return BASE_DIR + DateUtil.getDirNameFromDate(time) + time;
	}
	/**
	 * download the retuns teh location where the files have been downloaded.
	 * 
	 * @param files
	 * @return
	 * @throws IOException
	 */
	public String download(String[] files, String zipFileName)  throws IOException {
		// Downloads, report and zip for this call all live under this one directory.
		String dir = getUniqueFileName();
		new File(dir).mkdirs();
		for (int i = 0; i < files.length; i++) {
			// Each Result is registered before its task is assigned, so a worker's markDone or
			// markError always finds its URL in the map.
			synchronized (this) { resultsByUrl.put(files[i], new Result()); }
			tp.assign(new FileDownloader(this, files[i], dir+"/"));
		}
		waitTillDone();
		generateReport(dir);	
		// The zip is written inside dir, and dir is returned so streamDownload can find the zip by
		// name.
		zipFiles(dir, dir +"/" + zipFileName);
		return dir;
	}

	public void streamDownload(String[] files, String zipFileName, OutputStream os)  throws IOException {		
		// Blocks until the whole batch is downloaded and zipped before any byte is written to os.
		String fileLoc = download(files, zipFileName);
		DataInputStream fis = null;;
		byte[] buffer = new byte[65000];
		int count;
		try {
			fis = new DataInputStream(new FileInputStream(fileLoc + "/" + zipFileName));
			while ((count = fis.read(buffer)) >0) {
				os.write(buffer, 0, count);
			}
		}
		finally {
			IOUtils.close(fis);    
			// Runs even when copying fails, removing the downloaded files, the report and the zip.
			deleteFiles(fileLoc); 
		}
	}

	private static final Logger LOGGER = Logger.getLogger(MultifileDownloader.class);

	public static void deleteFiles(String dir) {
		File[] files = new File(dir).listFiles();
		// Only direct children are deleted; the final delete of dir succeeds only if dir is then
		// empty.
		for (int i = 0; i < files.length; i++) {
			try {
				if (!files[i].delete()) {
					LOGGER.warn("Could not delete file "+files[i].getAbsolutePath());
				}
			} catch (Exception ignored) {
				LOGGER.warn("Could not delete file "+files[i].getAbsolutePath(), ignored);
			}
		}
		new File(dir).delete();
	}

	/**
	 * Reads URLs line by line and keeps those containing either marker string, with spaces encoded
	 * as %20 and "amp;" removed. It downloads them in batches of 100, then sends the leftover
	 * short batch through Arrays.copyOf.
	 */
	public static void main(String[] argv) {
		Initializer.init();
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream("/data/link.txt"));
			String line;
			int index = 0;
			String[] url = new String[100];
			int mfdCt = 0;
			while ((line = dis.readLine()) != null) {
				try {
					if ((line.indexOf("amazonaws")!=-1) || (line.indexOf("files.example") != -1)) {
						url[mfdCt++] = line.replaceAll(" ", "%20").replaceAll("amp;", "");
						if (mfdCt == 100) {
							MultifileDownloader mfd = new MultifileDownloader();    
							mfd.download(url, "download.zip");

							mfdCt = 0;
						}
					}
				}   
				catch (Exception e) {
					// index counts only failed lines, not lines read.
					System.out.println("####### Failed...." + index++ + " ----" + line);
				}            
			}
			if (mfdCt > 0) {
				MultifileDownloader mfd = new MultifileDownloader();
				mfd.download(Arrays.copyOf(url, mfdCt), "download.zip");
			}
			System.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
