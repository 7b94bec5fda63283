// Stand-in for the old Amazon SimpleDB Java client library (com.amazonaws.sdb, not served by any
// registry): only the members this code base calls. Domains are stored on this machine by
// com.amazonaws.sdb.AmazonSimpleDBClient.
package com.amazonaws.sdb.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Encodes numbers and dates as strings whose lexicographic order (the order SimpleDB compares
 * in) follows the value order, for non-negative numbers of up to the given number of digits.
 */
public class AmazonSimpleDBUtil {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * @return the number with leading zeros up to maxNumDigits digits, e.g. 42, 5 gives "00042"
	 */
	public static String encodeZeroPadding(int number, int maxNumDigits) {
		return String.format("%0" + maxNumDigits + "d", number);
	}

	/**
	 * @return the number in plain notation, its integer part padded with leading zeros up to
	 *         maxNumDigits digits, e.g. 3.5f, 5 gives "00003.5"
	 */
	public static String encodeZeroPadding(float number, int maxNumDigits) {
		String plain = new BigDecimal(Float.toString(Math.abs(number))).toPlainString();
		int point = plain.indexOf('.');
		StringBuilder padded = new StringBuilder(number < 0 ? "-" : "");
		for (int i = point < 0 ? plain.length() : point; i < maxNumDigits; i++)
			padded.append('0');
		return padded.append(plain).toString();
	}

	public static int decodeZeroPaddingInt(String value) {
		return Integer.parseInt(value, 10);
	}

	public static float decodeZeroPaddingFloat(String value) {
		return Float.parseFloat(value);
	}

	/**
	 * @return the date as ISO 8601 in UTC, e.g. "2009-02-02T21:21:02.000+0000"
	 */
	public static String encodeDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static Date decodeDate(String value) throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT).parse(value);
	}
}
