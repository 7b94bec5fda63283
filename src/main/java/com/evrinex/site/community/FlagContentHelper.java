package com.evrinex.site.community;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.util.ProductUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Encapsulates the platform specific logic for flagged content. This class
 * creates a file called "content.flag" to flag a product page. It also saves
 * the reasons for why the page has been flagged.
 */
public class FlagContentHelper {

	/** Inappropriate content string. */
	public static final String INAPPROPRIATE_CONTENT = "Inappropriate content";

	/** Problem with downloaded files string. */
	public static final String PROBLEM_WITH_DOWNLOADED_FILES = "Problem with downloaded files";

	/** Unknown reason string. */
	public static final String UNKNOWN_REASON = "No option selected.";

	/** Enum representing unknown reason for flag. */
	public static final int REASON_FOR_FLAG_UNKNOWN = -1;

	/** Enum representing inappropriate content. */
	public static final int REASON_FOR_FLAG_INAPPROPRIATE_CONTENT = 1;

	/** Enum representing problem with downloaded files. */
	public static final int REASON_FOR_FLAG_DOWNLOAD_FILE_PROBLEM = 2;

	/** Enum representing ALL flags. */
	public static final int REASON_FOR_FLAG_ALL = REASON_FOR_FLAG_INAPPROPRIATE_CONTENT | REASON_FOR_FLAG_DOWNLOAD_FILE_PROBLEM;

	/** The list of email recipients for flag content mails sent to content ops. */
	private static final String FLAG_CONTENT_EMAIL_RECEPIENTS = PropertiesManager.getProperties().getProperty("com.evrinex.site.community.flagcontent.email.group", "");

	/**
	 * Name of the flag content file that needs to be created under the product
	 * folder to flag a page.
	 */
	private static final String FLAGGED_FILE_NAME = "content.flag";

	/**
	 * sendEmail appends these servlet names to the email host URL. The user mail and the
	 * content-ops mail go to different servlets.
	 */
	private static final String FLAG_CONTENT_USER_EMAIL_SERVLET = "emailUserFlagContent";
	private static final String FLAG_CONTENT_CONTENTOPS_EMAIL_SERVLET = "emailContentOpsFlagContent";

	/** No comments provided. */
	private static final String NO_COMMENTS_PROVIDED = "No comments provided.";

	/** Logger object */
	private static final Logger LOGGER = Logger.getLogger(FlagContentHelper.class);

	/** A map for reasons for flags and their descriptions */
	private static final Map<Integer, String> reassonForFlagMap = new HashMap<Integer, String>();

	static {
		// Keys are single bits so getReasonForFlagDescription can test them against a combined
		// mask. A new reason needs its own power of two and a map entry.
		reassonForFlagMap.put(REASON_FOR_FLAG_INAPPROPRIATE_CONTENT, INAPPROPRIATE_CONTENT);
		reassonForFlagMap.put(REASON_FOR_FLAG_DOWNLOAD_FILE_PROBLEM, PROBLEM_WITH_DOWNLOADED_FILES);
	}

	/**
	 *
	 * Creates a flag content file for the given product page and returns the
	 * file path. This path will not be null if the file was uploaded
	 * successfully.
	 *
	 * @param productPageUrl
	 *            The URL of the product page. Cannot be null.
	 * @param contentOwnerEmailAddress
	 *            The email address of the content owner. Will be used to send
	 *            emails to them about the page being flagged
	 * @param contentOwnerUserName
	 *            The user name of the content owner
	 * @param reasonForFlag
	 *            The reason(s)for flagging this page
	 * @param comments
	 *            The comments for this flagging
	 * @return The file path of the flag content file.
	 * @throws PersistenceException
	 *             If an exception occurs while uploading the flag content file
	 */
	public static String createFlagFile(String productPageUrl, String contentOwnerEmailAddress, String contentOwnerUserName, int reasonForFlag, String comments)
			throws PersistenceException {

		// Stays null when the URL or email is empty or the URL has no product folder.
		String flaggedContentFilePath = null;

		if (!StringUtil.isEmpty(productPageUrl) && !StringUtil.isEmpty(contentOwnerEmailAddress)) {
			// Resolved from productPageUrl so the flag file lands inside the product's stored
			// folder.
			String actualUrl = getActualProductUrl(productPageUrl);

			if (!StringUtil.isEmpty(actualUrl)) {
				FlaggedContentInfoHolder flaggedContentInfoHolder = new FlaggedContentInfoHolder();
				// The file records the original page URL, not the resolved path.
				flaggedContentInfoHolder.flaggedUrl = productPageUrl;
				// Reasons are comma-separated in the stored file, while the content-ops mail uses
				// "<BR>".
				flaggedContentInfoHolder.reasonForFlag = getReasonForFlagDescription(reasonForFlag, ", ");
				flaggedContentInfoHolder.contentOwnerEmailAddress = contentOwnerEmailAddress;
				flaggedContentInfoHolder.contentOwnerUserName = contentOwnerUserName;
				flaggedContentInfoHolder.timeStamp = new Date();
				flaggedContentInfoHolder.comments = comments;

				String flaggedContentXml = flaggedContentInfoHolder.toXml();

				byte[] flaggedContentBytes = null;
				try {
					flaggedContentBytes = flaggedContentXml.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					LOGGER.warn("Could not encode the flag file with UTF-8", e);
					flaggedContentBytes = flaggedContentXml.getBytes();
				}

				// actualUrl always ends in "/", so this names a file directly inside the product
				// folder.
				flaggedContentFilePath = actualUrl + FLAGGED_FILE_NAME;
				IFileUploader fileUploader = null;

				try {
					fileUploader = FileFactory.getUploaderInstance();
					fileUploader.upload(flaggedContentFilePath, flaggedContentBytes, true, "UTF-8");
				} catch (PersistenceException e) {
					LOGGER.error("Exception caught while uploading flag content file to " + flaggedContentFilePath, e);
					// Rethrown so the caller never gets a path for a file that was not written.
					throw e;
				}
			} else {
				LOGGER.warn("Could not get actual url from product page url " + productPageUrl);
			}
		}

		return flaggedContentFilePath;
	}

	/**
	 * Checks whether the given product URL for community content has been
	 * flagged by a user.
	 *
	 * @param productPageUrl
	 *            The product page URL. Will return false if URL is null or if
	 *            it is not a UGC product
	 * @return Whether the given community content page has been flagged or not
	 * @throws PersistenceException
	 *             If a problem occurs while checking for the flag file.
	 */
	public static boolean isFlagged(String productPageUrl) throws PersistenceException {
		boolean isFlagged = false;

		if (!StringUtil.isEmpty(productPageUrl)) {
			// Only user-generated products can carry a flag; every other URL reports false.
			if (ProductUtils.isUgcProduct(productPageUrl)) {
				String actualUrl = getActualProductUrl(productPageUrl);

				if (!StringUtil.isEmpty(actualUrl)) {
					IFileDownloader fileDownloader = null;
					try {
						fileDownloader = FileFactory.getDownloaderInstance();
						// The flag file's own path is listed, and any identifier returned means
						// the file exists.
						List<String> filesUnderProductFolder = fileDownloader.getFileIdentifiers(actualUrl + FLAGGED_FILE_NAME);

						isFlagged = filesUnderProductFolder != null && !filesUnderProductFolder.isEmpty();
					} catch (FileNotFoundException e) {
						// A missing file means not flagged. Other persistence errors propagate to
						// the caller.
						isFlagged = false;
					}
				} else {
					LOGGER.warn("Could not get actual url from product page url " + productPageUrl);
				}
			}
		}

		return isFlagged;
	}

	/**
	 * Send an email to a user with information about why their content has been
	 * flagged.
	 *
	 * @param contentOwnerEmailAddress
	 *            The email address of the content owner
	 * @param contentOwnerUserName
	 *            The user name of the content owner
	 * @param productTitle
	 *            The product title used in the email
	 * @param productPageUrl
	 *            The URL for the product page that has been flagged
	 * @param mySeekPageUrl
	 *            The MySeek page used for navigation to edit their content
	 * @return Whether the email was sent successfully or not
	 */
	public static boolean sendEmailToUser(String contentOwnerEmailAddress, String contentOwnerUserName,
			String productTitle, String productPageUrl, String mySeekPageUrl) {
		String requestParameters = "";

		// Username
		requestParameters += "USERNAME=";
		// An empty user name becomes an empty value rather than being left out, so the servlet
		// always receives USERNAME.
		requestParameters += !StringUtil.isEmpty(contentOwnerUserName) ? safelyUrlEncode(contentOwnerUserName) : "";

		// Product URL
		String encodedProductUrl = safelyUrlEncode(productPageUrl);
		// Null or empty inputs encode to "", giving "&PRODUCTURL=" with no value.
		requestParameters += "&PRODUCTURL=" + encodedProductUrl;

		// Product title
		String encodedProductTitle = safelyUrlEncode(productTitle);
		requestParameters += "&PRODUCTTITLE=" + encodedProductTitle;

		// MySeek URL
		String encodedMySeekUrl = safelyUrlEncode(mySeekPageUrl);
		requestParameters += "&MYSEEKURL=" + encodedMySeekUrl;

		return sendEmail(FLAG_CONTENT_USER_EMAIL_SERVLET, safelyUrlEncode(contentOwnerEmailAddress), requestParameters);
	}

	/**
	 * Send an email to the content ops team with information about the flagged
	 * content.
	 *
	 * @param contentOwnerUserName
	 *            The user name of the content owner
	 * @param productTitle
	 *            The product title used in the email
	 * @param productPageUrl
	 *            The URL for the product page that has been flagged
	 * @param mySeekPageUrl
	 *            The MySeek page used for navigation
	 * @param comments
	 *            The comments for this flag
	 * @param reasonForFlag
	 *            The reason for flagging
	 * @return Whether the email was sent successfully or not
	 */
	public static boolean sendEmailToContentOps(String contentOwnerUserName, String productTitle, String productPageUrl, String mySeekPageUrl,
			String comments, int reasonForFlag) {
		String requestParameters = "";

		// Username
		requestParameters += "USERNAME=";
		requestParameters += !StringUtil.isEmpty(contentOwnerUserName) ? safelyUrlEncode(contentOwnerUserName) : "";

		// Product URL
		String encodedProductUrl = safelyUrlEncode(productPageUrl);
		requestParameters += "&PRODUCTURL=" + encodedProductUrl;

		// Product title
		String encodedProductTitle = safelyUrlEncode(productTitle);
		requestParameters += "&PRODUCTTITLE=" + encodedProductTitle;

		// MySeek URL
		String encodedMySeekUrl = safelyUrlEncode(mySeekPageUrl);
		requestParameters += "&MYSEEKURL=" + encodedMySeekUrl;

		// Comments
		if (!StringUtil.isEmpty(comments)) {
			// Empty comments are replaced so the content-ops mail never shows a blank comment
			// field.
			requestParameters += "&COMMENTS=" + safelyUrlEncode(comments);
		} else {
			requestParameters += "&COMMENTS=" + safelyUrlEncode(NO_COMMENTS_PROVIDED);
		}

		// Reason for flag
		requestParameters += "&REASONFORFLAG=" + safelyUrlEncode(getReasonForFlagDescription(reasonForFlag, "<BR>"));

		// The recipient list comes from configuration and is empty when the property is not set.
		return sendEmail(FLAG_CONTENT_CONTENTOPS_EMAIL_SERVLET, FLAG_CONTENT_EMAIL_RECEPIENTS, requestParameters);
	}

	/**
	 * Returns "" for null or empty input. The charset-less encode is only a fallback and uses the
	 * platform default.
	 */
	private static String safelyUrlEncode(String stringToEncode) {
		String encodedString = "";

		if (!StringUtil.isEmpty(stringToEncode)) {
			try {
				encodedString = URLEncoder.encode(stringToEncode, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				encodedString = URLEncoder.encode(stringToEncode);
			}
		}

		return encodedString;
	}

	private static boolean sendEmail(String emailServlet, String recipients, String parameterPairs) {
		boolean isSuccessful = false;

		// Email servlet host name
		String emailServletHost = PropertiesManager.getProperties().getProperty("com.evrinex.site.email.servlet.hosturl", "http://localhost:9000/");
		String completeUrl = null;

		// Set the recipients
		completeUrl = emailServletHost + emailServlet + "?" + "RECIPIENTS" + "=" + recipients;

		if (!StringUtil.isEmpty(parameterPairs)) {
			completeUrl += "&" + parameterPairs;
		}

		try {
			byte[] response = HttpUtils.postToServer(completeUrl, null, "");

			if (response != null && response.length > 0) {
				// Decoded with the platform default charset.
				String responseString = new String(response);
				// Success means the reply text contains the SUCCESS status name. An empty or
				// missing reply, or an IOException, counts as failure.
				isSuccessful = responseString.contains(AbstractMessage.Status.SUCCESS.toString());
			} else {
				isSuccessful = false;
			}
		} catch (IOException e) {
			LOGGER.error(e);
			isSuccessful = false;
		}

		return isSuccessful;
	}

	/**
	 * Given the product page URL, returns the actual product file path under
	 * the product folder.
	 *
	 * @param productPageUrl
	 *            The URL of the product page
	 * @return The actual file system path for the underlying product file
	 */
	private static String getActualProductUrl(String productPageUrl) {
		String actualUrl = null;

		if (!StringUtil.isEmpty(productPageUrl)) {
			String productDir = PropertiesManager.getProperties().getProperty("com.evrinex.product.dir", "/product");
			int productDirIndex = productPageUrl.indexOf(productDir);

			// URLs without the product folder yield null.
			if (productDirIndex != -1) {
				productPageUrl = productPageUrl.substring(productDirIndex);
				actualUrl = ProductUtils.convertDisplayToActualProductlURL(productPageUrl);

				// A trailing slash lets callers append FLAGGED_FILE_NAME directly. A leading slash
				// lets the data directory be prepended without a separator, as in "/data" +
				// "/a/b/".
				if (!actualUrl.endsWith("/")) {
					actualUrl += "/";
				}

				if (!actualUrl.startsWith("/")) {
					actualUrl = "/" + actualUrl;
				}

				// actualUrl now contains the actual file system path under the
				// product folder.
				// We just need to prepend the data directory
				if (containsParentSegment(actualUrl)) {
					// A ".." segment would point outside the product folder under the data
					// directory, so such URLs resolve to null and no file is read or written.
					actualUrl = null;
				} else {
					actualUrl = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir", "/data") + actualUrl;
				}
			}
		}

		return actualUrl;
	}

	/**
	 * Checks whether the given path contains a ".." segment that would move
	 * above the folder it starts in.
	 *
	 * @param path
	 *            The path to check
	 * @return Whether the path contains a parent directory segment
	 */
	private static boolean containsParentSegment(String path) {
		// Splits on both "/" and "\" and trims each segment, so "a/ .. /b" and "a\..\b" are both
		// caught. Names such as "..x" are allowed.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Given the reason for flag, this method creates the actual description of
	 * the reason.
	 * 
	 * @param reasonForFlag
	 *            The reason for flag which is either ALL,
	 *            DOWNLOAD_FILE_PROBLEM, INAPPROPRIATE_CONTENT or UNKNOWN
	 * @param reasonSeparator
	 *            The separator for multiple reasons (for ALL)
	 * @return The description of the reason for flagging the content
	 */
	private static String getReasonForFlagDescription(int reasonForFlag, String reasonSeparator) {
		String reasonForFlagDescription = "";

		Set<Entry<Integer, String>> entrySet = reassonForFlagMap.entrySet();

		for (Entry<Integer, String> entry : entrySet) {
			int reasonForFlagInMap = entry.getKey();
			// A reason matches only when all of its bits are set in the mask. A mask of 3 (ALL)
			// matches both 1 and 2 and gives both descriptions joined by the separator; a mask of
			// 2 gives only "Problem with downloaded files".
			if (reasonForFlag != REASON_FOR_FLAG_UNKNOWN && (reasonForFlag & reasonForFlagInMap) == reasonForFlagInMap) {
				if (!StringUtil.isEmpty(reasonForFlagDescription)) {
					reasonForFlagDescription += reasonSeparator;
				}

				reasonForFlagDescription += entry.getValue();
			}
		}

		// A mask with neither bit set, such as 0, falls back to UNKNOWN_REASON.
		if (StringUtil.isEmpty(reasonForFlagDescription)) {
			reasonForFlagDescription = UNKNOWN_REASON;
		}

		return reasonForFlagDescription;
	}

	public static void main(String[] args) {
		try {
			createFlagFile("http://localhost:9000/product/latest/agg/ebc/Example-Building-Co-EBC/19", "test@example.com", "testUser", REASON_FOR_FLAG_ALL, "Test comment");

		} catch (Exception e) {
		}
	}
}
