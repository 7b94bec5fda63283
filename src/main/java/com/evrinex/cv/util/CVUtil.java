package com.evrinex.cv.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Small static helpers shared by the conversion service: null/empty checks, parameter
 * joining and process output draining.
 */
public class CVUtil {

	private CVUtil() {
	}

	public static boolean isNull(Object o) {
		return o == null;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNullOrEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNullOrEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	/**
	 * False for a null set.
	 */
	public static boolean contains(Set<?> set, Object o) {
		return set != null && set.contains(o);
	}

	/**
	 * True when the text parses as an int.
	 */
	public static boolean isInteger(String s) {
		if (isNullOrEmpty(s)) {
			return false;
		}
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isNegative(int i) {
		return i < 0;
	}

	/**
	 * Joins the command parameters with single spaces and URL-decodes the result, since the
	 * dispatcher sends the job XML URL-encoded.
	 */
	public static String paramsToStr(String[] params) throws UnsupportedEncodingException {
		if (params == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(params[i]);
		}
		return URLDecoder.decode(sb.toString(), "UTF-8");
	}

	/**
	 * Strips a leading &lt;?xml ...?&gt; declaration and the whitespace after it.
	 */
	public static String removeXMLHeader(String xml) {
		if (xml == null) {
			return null;
		}
		String s = xml.trim();
		if (s.startsWith("<?xml")) {
			int end = s.indexOf("?>");
			if (end >= 0) {
				s = s.substring(end + 2).trim();
			}
		}
		return s;
	}

	/**
	 * Reads the process's error stream to its end and returns it as text. Reading it fully
	 * before waitFor keeps the process from blocking on a full pipe.
	 */
	public static String getProcessErrorString(Process process) throws IOException {
		InputStream in = process.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString();
	}
}
