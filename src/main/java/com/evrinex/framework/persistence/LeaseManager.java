/*
 * Implements a file-based lease. acquireLease lists a folder through the downloader. If that
 * folder holds no unexpired lease file, it uploads an empty marker whose name carries an MD5 of
 * the folder name, the owner id, an expiry time and a random number. validateLease lists the
 * folder again and accepts a lease only when exactly one unexpired lease file exists, its name
 * matches the given lease and its owner equals this instance's id. deleteLease removes the file.
 * LeaseFileAction is the listing callback: it parses each key with a regex and keeps only leases
 * whose expiry is still in the future.
 */
package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;

public class LeaseManager {

	static Logger LOGGER = Logger.getLogger(LeaseManager.class);

	/**
	 * Owner id written into each lease name and compared in validateLease; the constructors
	 * without an id use the local host's IP address.
	 */
	final String myId;
	/**
	 * Lifetime added to the current time when a lease name is built; 60000 gives a lease that
	 * expires one minute after it is acquired.
	 */
	final long expiredTimeInMillis;

	public LeaseManager(String myIP, long expiredTimeInMillis) {
		this.myId = myIP;
		this.expiredTimeInMillis = expiredTimeInMillis;

		// If the factory throws, the error is only logged and the file components stay null.
		try {
			downloader = FileFactory.getDownloaderInstance();
			uploader = FileFactory.getUploaderInstance();
			utility = FileFactory.getFileUtilityInstance();
		} catch (PersistenceException e) {
			LOGGER.error("fail to get file downloader", e);
		}

	}
	/**
	 * Takes the lifetime from the com.evrinex.lease.expiredTimeInMillis property, 60000 ms if
	 * unset, and uses the factory's default persistence components.
	 */
	public LeaseManager() throws UnknownHostException{
		this(InetAddress.getLocalHost().getHostAddress(), PropertiesManager.getProperties().getLongProperty("com.evrinex.lease.expiredTimeInMillis", 60000L));
	}

	/**
	 * Same id and lifetime defaults as the no-argument constructor, but binds all three file
	 * components to the JETS3 persistence type for the given bucket.
	 */
	public LeaseManager(String bucket) throws UnknownHostException {
		myId = InetAddress.getLocalHost().getHostAddress();
		expiredTimeInMillis = PropertiesManager.getProperties().getLongProperty("com.evrinex.lease.expiredTimeInMillis", 60000L);

		try {
			downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, bucket);
			uploader = FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, bucket);
			utility = FileFactory.getFileUtilityInstance(FileFactory.PersistenceType.JETS3, bucket);
		} catch (PersistenceException e) {
			LOGGER.error("fail to get file downloader", e);
		}
	}

	IFileDownloader downloader = null;
	IFileUploader uploader = null;
	IFileUtility utility = null;

	static Random randomer = new Random(System.currentTimeMillis());

	/**
	 * Get the lease for certain item.
	 * @param folderName
	 * @return leaseName
	 * @throws LeaseException 
	 */
	public String acquireLease(String folderName) throws LeaseException {
		try {
			LeaseFileAction leaseAction = new LeaseFileAction();
			downloader.getFileInfo(folderName, leaseAction);
			// Any unexpired lease file blocks acquisition, even one owned by this instance;
			// expired files are dropped by LeaseFileAction and do not block.
			if (!leaseAction.leases.isEmpty()) {
				throw new LeaseException("Lease is still working and acquired by other body, lease - " + leaseAction.getLease());
			}

			// Layout is folder/<md5 of folder>-lease-<id>-<expiry millis>-<random 0..9999>.lse;
			// with the clock at 1000 and a lifetime of 60000, the expiry field is 61000.
			String leaseName = folderName 
					+ "/" + EncodingUtil.encode(folderName, EncodingUtil.ALGO.MD5) + "-lease-" + this.myId + "-" + (System.currentTimeMillis() + expiredTimeInMillis)
					+  "-" + randomer.nextInt(10000) + ".lse";
			// The lease is a zero-byte object, and everything it means lives in its name.
			uploader.upload(leaseName, "".getBytes());

			return leaseName;
		} catch (PersistenceException e) {
			throw new LeaseException(e);
		} catch (EncodingException e) {
			throw new LeaseException(e);
		}
	}

	public boolean validateLease(String lease) {
		String folder = IOUtils.extractFolder(lease);
		String shortName = IOUtils.extractFilename(lease);

		// the lease is not in lease format.
		if (shortName == null) return false;

		LeaseFileAction leaseAction = new LeaseFileAction();
		try {
			downloader.getFileInfo(folder, leaseAction);
			if (leaseAction.getLease() == null) return false;

			// check ID
			String shortName4Lease = IOUtils.extractFilename(leaseAction.getLease());
			// Compares extracted file names by suffix, so the given lease's file name must end
			// with the single listed lease's file name.
			if (!shortName.endsWith(shortName4Lease)) return false;

			// check ownership
			String owner = leaseAction.getOwner();
			if (owner == null) return false;

			// A matching lease file written under a different id is rejected.
			return owner.equals(this.myId);
		} catch (PersistenceException e) {
			return false;
		}
	}

	public void deleteLease(String lease) throws LeaseException {
		try {
			utility.deleteFile(lease);
		} catch (Exception e) {
			throw new LeaseException(e);
		}
	}

	/**
	 * Collects the unexpired lease files found in a folder.
	 */
	static class LeaseFileAction extends FileAction {
		/**
		 * Group 3 is the owner id and group 4 the expiry millis. The lazy groups stop at the first
		 * -lease- and at the first dash after the id, and find() allows a folder prefix and
		 * trailing text.
		 */
		static final Pattern leaseFilePattern = Pattern.compile("(.*?)(\\-lease\\-)(.*?)\\-(\\d+)\\-");    // 1869cdcc2e58774934a7f7819d99ec56-lease-127.0.0.1-1256205026811-8227.lse

		static class Lse {
			public final String leaseKey;
			public final String leaseOwner;

			Lse(String key, String owner) {
				this.leaseKey = key;
				this.leaseOwner = owner;
			}
		};


		private List<Lse> leases = new ArrayList<Lse>();

		/**
		 * Called once per listed object; keys that do not match, or whose id or expiry is empty,
		 * are skipped.
		 */
		public void execute(S3Object object) {
			Matcher m = leaseFilePattern.matcher(object.getKey());
			if (m.find()) {
				String expiredTimeStr = m.group(4);
				String ip = m.group(3);

				if (StringUtil.isEmpty(ip) || StringUtil.isEmpty(expiredTimeStr)) return;

				Long l = Long.parseLong(expiredTimeStr);
				// A lease counts as expired from the exact millisecond in its name onward.
				if (System.currentTimeMillis() >= l) {
					// lease file is expired.
				} else {
					// lease file is validated.
					this.leases.add(new Lse(object.getKey(), ip));
				}
			}
		}

		/**
		 * Get the lease key - the lease file name.
		 * 
		 * @return
		 */
		public String getLease() {
			// Two or more live leases give null just like none. acquireLease still refuses,
			// because it tests emptiness, while validateLease fails.
			if (this.leases.size() == 1) return this.leases.get(0).leaseKey;
			else return null;   // no lease or more then one lease for this key
		}

		/**
		 * Get the lease owner - the address in the lease file name.
		 * 
		 * @return
		 */
		public String getOwner() {
			if (this.leases.size() == 1) return this.leases.get(0).leaseOwner;
			else return null;   // no lease or more then one lease for this key
		}
	}
}
