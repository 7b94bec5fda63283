package com.evrinex.framework.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 encoding and decoding with option bits that may be combined:
 * {@link #GZIP} (2) compresses before encoding, {@link #DONT_BREAK_LINES} (8) keeps the output on
 * one line (otherwise a newline follows every 76 characters) and {@link #URL_SAFE} (16) uses '-'
 * and '_' instead of '+' and '/'. Padding '=' is always written.
 * <p>Decoding skips whitespace and gunzips the result when it is GZIP data.
 */
public class Base64 {

	public static final int NO_OPTIONS = 0;
	public static final int GZIP = 2;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	private static final Charset US_ASCII = Charset.forName("US-ASCII");
	private static final int MAX_LINE_LENGTH = 76;

	private Base64() {
	}

	/**
	 * Encodes with line breaks and the standard alphabet.
	 */
	public static String encodeBytes(byte[] source) {
		return encodeBytes(source, NO_OPTIONS);
	}

	/**
	 * Encodes with the given option bits; returns null if GZIP compression fails.
	 */
	public static String encodeBytes(byte[] source, int options) {
		byte[] data = source;
		if ((options & GZIP) != 0) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(bytes);
				gzip.write(source);
				gzip.close();
				data = bytes.toByteArray();
			} catch (IOException e) {
				return null;
			}
		}
		java.util.Base64.Encoder encoder;
		if ((options & DONT_BREAK_LINES) == 0) {
			encoder = java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[] {'\n'});
		} else {
			encoder = java.util.Base64.getEncoder();
		}
		String encoded = new String(encoder.encode(data), US_ASCII);
		if ((options & URL_SAFE) != 0) {
			encoded = encoded.replace('+', '-').replace('/', '_');
		}
		return encoded;
	}

	/**
	 * Decodes text in the standard alphabet.
	 */
	public static byte[] decode(String s) {
		return decode(s, NO_OPTIONS);
	}

	/**
	 * Decodes text in the alphabet chosen by the URL_SAFE bit of options (other bits are
	 * ignored). Returns null if the text is not valid Base64.
	 */
	public static byte[] decode(String s, int options) {
		StringBuilder text = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c)) {
				text.append(c);
			}
		}
		byte[] decoded;
		try {
			if ((options & URL_SAFE) != 0) {
				decoded = java.util.Base64.getUrlDecoder().decode(text.toString());
			} else {
				decoded = java.util.Base64.getDecoder().decode(text.toString());
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (decoded.length >= 4 && (decoded[0] & 0xff) == 0x1f && (decoded[1] & 0xff) == 0x8b) {
			try {
				GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(decoded));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int length;
				while ((length = gzip.read(buffer)) >= 0) {
					bytes.write(buffer, 0, length);
				}
				gzip.close();
				decoded = bytes.toByteArray();
			} catch (IOException e) {
				// Not GZIP data after all: keep the decoded bytes.
			}
		}
		return decoded;
	}
}
