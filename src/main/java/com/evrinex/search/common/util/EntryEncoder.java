package com.evrinex.search.common.util;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.StringUtil;

/**
 * This class contains an encode method that encodes entry and url
 * into unique folder and file name.
 */
public final class EntryEncoder {
	private EntryEncoder() {
	}

	/**
	 * Encode the feed id, entry id and file location.
	 * 
	 * @param feedId
	 * @param entryId
	 * @param url
	 * @return the encoded value
	 * @throws EncodingException
	 */
	public static String encode(String feedId, String entryId, String url)
			throws EncodingException {

		// A missing feed is hashed as an empty string rather than rejected.
		if (feedId == null) {
			feedId = "";
		}

		// The entry id is required because its hash appears in both the folder and the file name.
		if (entryId == null) {
			throw new EncodingException("the entry id is null");
		}

		if (url == null) {
			url = "";
		}
		String hashedFeed = EncodingUtil.encode(feedId,
				EncodingUtil.ALGO.FNV1A32);
		String hashedentry = EncodingUtil.encode(entryId,
				EncodingUtil.ALGO.MD5);
		String hashedurl = EncodingUtil
				.encode(url, EncodingUtil.ALGO.MD5);
		// the feed hash is part of the folder so that entries from different
		// feeds end up in different directories
		return getFolder(hashedFeed + hashedentry) + hashedentry + "-"
				+ hashedurl;
	}

	/**
	 * Encode the feed id,
	 * 
	 * @param feedid
	 * @param bGetFolder
	 * @return the encoded value
	 * @throws EncodingException
	 */
	public static String encodeFeed(String feedid, boolean bGetFolder)
			throws EncodingException {
		// Unlike encode, a null feed id is rejected here.
		if (feedid == null) {
			throw new EncodingException("feedid cannot be null");
		} else {
			String hashedFeed = EncodingUtil.encode(feedid,
					EncodingUtil.ALGO.FNV1A32);
			// Returns the bare feed hash, or the same hash split into slash-separated folders.
			if (!bGetFolder) {
				return hashedFeed;
			} else {
				return getFolder(hashedFeed);
			}
		}
	}

	/**
	 * Place a / sort of evenly after so that there is no overload on the file
	 * system.
	 * 
	 * @param string
	 * @return the string
	 */
	private static String getFolder(String string) {
		// example 1234566557/ or 1234/5677667/
		if (!StringUtil.isEmpty(string)) {
			StringBuffer buffer = new StringBuffer(string);
			// go backwards
			for (int i = string.length() / 4; i > 0; i--) {
				buffer.insert(i * 4, "/");
			}
			return buffer.toString();
		} else {
			return string;
		}
	}

	/**
	 * @param args
	 *            use to test the hashing functions.
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(encode("bim", "bim:sdsdf", "http://dsddsfsf/"));
		System.out.println(encodeFeed("agg:samplepublisher", true));
		System.out.println(encodeFeed("agg:samplepublisher", false));

	}
}
