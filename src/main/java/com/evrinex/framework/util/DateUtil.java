package com.evrinex.framework.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * DateUtil class is a utility class behind local and global date processing.
 *
 */
public final class DateUtil {
    private final static Logger LOGGER = Logger.getLogger(DateUtil.class);

    private DateUtil() {
    }

    /**
     * Tried in this order, after the four locale DateFormat styles.
     */
    private static final String[] datePatterns = { "yyyy.MM.dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
	    "yyyyy.MMMMM.dd HH:mm:ss", "yyyyy-MMMMM-dd HH:mm:ss", "yyMMddHHmmssZ" };

    static SimpleDateFormat fileNameFormatter = new SimpleDateFormat("yyyyMMdd");
    static SimpleDateFormat dirNameFormatter = new SimpleDateFormat("yyyy/MM/dd/");
    static SimpleDateFormat w3cHeaderFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static SimpleDateFormat w3cFieldFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    static SimpleDateFormat w3cFilenameFormatter = new SimpleDateFormat("yyyy-MM-dd");
    static SimpleDateFormat awsDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    static SimpleDateFormat awsRequestDateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ");
    static SimpleDateFormat datetimeDateFormatter = new SimpleDateFormat("EEE-dd-MMM-yyyy-HH-mm-ss");

    /**
     * Read once, when the class loads.
     */
    static int AWS_ACTION_EXPIRATION_TIME_IN_DAYS = PropertiesManager.getProperties().getIntProperty(
	    "com.evrinex.aws.action.expiration.time.in.days", 2);

    /**
     * <p>
     * Returns a {@link Date} object parsed from the given string. It tries the standard date formats and a set of
     * patterns, then retries with letters removed, with only the part before the first space, and with '-' replaced
     * by '/'.
     * </p>
     *
     * @param string string from which to obtain date info.
     * @return A {@link Date} object, or null if no date could be extracted.
     */
    public static Date getDate(final String string) {
	// Each attempt works on the result of the previous step: first the original, then letters
	// replaced by spaces, then only the text before the first space, then '-' replaced by '/'. A
	// null string ends in the handler below and yields null.
	Date date = null;
	String localString = string;
	try {
	    for (int i = 0; i < 4; i++) {
		date = getInternalDate(localString);
		if (date != null) {
		    return date;
		} else {
		    if (i == 0) {
			localString = localString.replaceAll("[A-Za-z]", " ").trim();
		    } else if (i == 1) {
			int indexer = localString.indexOf(' ');
			// With no space, the string is kept as it is for the next attempt.
			if (indexer != -1) {
			    localString = localString.substring(0, indexer);
			}
		    } else {
			localString = localString.replace('-', '/');
		    }
		}
	    }
	} catch (Exception e) {
	    LOGGER.warn("Date could not be extracted from this string: '" + string + "'.", e);
	}
	return null;
    }

    /**
     * <p>
     * Safely converts the given {@link String} into a {@link Date} object.
     * </p>
     *
     * @param stringDate A string representing a date
     * @return a {@link Date} object
     */
    private static Date getInternalDate(final String stringDate) {
	Date date = null;
	for (int i = 0; i < 4; i++) {
	    // i runs through DateFormat.FULL, LONG, MEDIUM and SHORT in the default locale. parse
	    // reads from the start and may ignore trailing text.
	    DateFormat dateFormat = DateFormat.getDateInstance(i);

	    try {
		date = dateFormat.parse(stringDate);
		if (date != null) {
		    return date;
		}
	    } catch (ParseException e) {
		continue;
	    }
	}
	for (int i = 0; i < datePatterns.length; i++) {
	    DateFormat dateFormat = new SimpleDateFormat(datePatterns[i]);

	    try {
		date = dateFormat.parse(stringDate);
		if (date != null) {
		    return date;
		}
	    } catch (ParseException e) {
		continue;
	    }
	}
	// Reached only when every parse threw, so this is null.
	return date;
    }

    /**
     * This method returns the current date as string in the format : YYYYMMDD. It internally uses the
     * {@link SimpleDateFormat} to keep the content consistent in case of some date-format change.
     *
     * @return String date value of current system time.
     */
    public static synchronized String getFilenameFromTodaysDate() {
	return fileNameFormatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * This method returns the incoming date as string in the format : YYYYMMDD. It internally uses the
     * {@link SimpleDateFormat} to keep the content consistent in case of some date-format change.
     *
     * @return String date
     */
    public static synchronized String getFilenameFromDate(long time) {
	return fileNameFormatter.format(new Date(time));
    }

    /**
     * This method returns the incoming date as string in the format : YYYY/MM/DD/, if the date is 0, then it formats
     * the current date as string in the format : YYYY/MM/DD. It internally uses the {@link SimpleDateFormat} for the
     * format pattern.
     *
     * @param time
     *            Time in milliseconds, 0 is current time in milli seconds.
     * @return String date
     */
    public static synchronized String getDirNameFromDate(long time) {
	if (time == 0) {
	    return dirNameFormatter.format(new Date(System.currentTimeMillis()));
	} else {
	    return dirNameFormatter.format(new Date(time));
	}
    }

    /**
     * Gets the current day's start plus eight hours (UTC based).
     *
     * @return Today at 12
     */
    public static long getTodayAt12() {
	long currentTime = System.currentTimeMillis();
	// Truncates to midnight UTC (86,400,000 ms per day), then adds 28,800,000 ms (8 hours), giving
	// 08:00 UTC today.
	currentTime = currentTime - (currentTime % (1000 * 60 * 60 * 24)) + 28800000;
	return currentTime;
    }

    /**
     * Get the AWS expiration date for AWS requests (the configured number of days from now).
     * @return
     */
    public static synchronized String getAmazonAWSExpirationDate() {
	// 86,400,000 ms is 24 hours. The yyyy-MM-dd pattern in the default time zone drops the time
	// of day.
	return awsDateFormatter.format(new Date(System.currentTimeMillis() + AWS_ACTION_EXPIRATION_TIME_IN_DAYS * 86400000L));
    }

    /**
     * Get AWS GMT date for AWS requests.
     * @return
     */
    public static synchronized String getAmazonAWSTodaysDate() {
	// Ensure that the date returned is for GMT and nothing else.
	awsRequestDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	// The trailing space in the pattern plus "GMT" gives e.g. "Mon, 02 Feb 2009 21:21:02 GMT". Day
	// and month names follow the default locale.
	return awsRequestDateFormatter.format(new Date()) +"GMT";
    }

    /**
     * The date in the format : YYYY-MM-DD Hr:Min:Secs.
     *
     * @return W3Cheader Date
     */
    public static synchronized String getW3cHeaderDate() {
	String w3cDate = "";
	try {
	    w3cDate = w3cHeaderFormatter.format(new Date());
	} catch (Exception e) {
	    LOGGER.error(e);
	}
	return w3cDate;
    }

    /**
     * The date in the format : YYYY-MM-DD Hr:Min:Secs.
     *
     * @return W3cField Date
     */
    public static synchronized String getw3cFieldDate() {
	// Pacific time. The "z" in the pattern prints the zone abbreviation.
	w3cFieldFormatter.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
	return w3cFieldFormatter.format(new Date());
    }

    /**
     * The date in the format : YYYY-MM-DD.for W3c logs
     *
     * @return
     *            Date
     */
    public static synchronized String getW3cLogFileDate() {
	// Uses the date 24 hours ago.
	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
	// Subtracting 24 hours gives yesterday's date in Pacific time, for the previous day's log
	// file.
	calendar.add(Calendar.HOUR_OF_DAY, -24);
	Date yesterday = calendar.getTime();
	w3cFilenameFormatter.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
	return w3cFilenameFormatter.format(yesterday);
    }

    /**
     * The date in the format : EEE-dd-MMM-yyyy-HH-mm-ss (Wed-02-Dec-2009-23-46-40)
     *
     * @return
     *         Date
     */
    public static synchronized String getFilenameFromDateTime() {
	return datetimeDateFormatter.format(new Date());
    }

    public static void main(String[] argv) {
	System.out.println(DateUtil.getAmazonAWSExpirationDate());
    }
}
