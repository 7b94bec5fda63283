/*
 * Holds AWS settings read from the shared properties once, when the class is first loaded, along
 * with request parameter names and bucket name limits. The secret key is kept encrypted in the
 * properties and decrypted in a static block. Other values fall back to a default where one is
 * given and otherwise stay null.
 */
package com.evrinex.framework.api.amazon;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.util.EncryptionUtil;
import com.evrinex.framework.util.PropertiesManager;

import org.apache.log4j.Logger;

/**
 * Amazon Web Services params
 * 
 */
public class AWSConstants {

	private static final Logger LOGGER = Logger.getLogger(AWSConstants.class);

	public static String ACCESS_ID = PropertiesManager.getProperties().getProperty(
			"com.evrinex.aws.access.id");

	public static String SECRET_ACCESS_KEY;

	static {
		// LOGGER is declared above this block, so it is already set when the catch uses it; static
		// initializers run top to bottom.
		try {
			SECRET_ACCESS_KEY = EncryptionUtil.decrypt(PropertiesManager.getProperties()
					.getProperty("com.evrinex.aws.secret.access.key"));
		} catch (EncodingException e) {
			// On failure the error is only logged and SECRET_ACCESS_KEY stays null, so class
			// loading still succeeds.
			LOGGER.error(e);
		}
	}

	public static String PARAM_VERSION = "Version";

	public static String PARAM_SIGNATUTE = "Signature";

	public static String PARAM_AWS_ACCESS_KEY_ID = "AWSAccessKeyId";

	public static String PARAM_EXPIRES = "Expires";

	public static String PARAM_SIGNATURE_VERSION = "SignatureVersion";

	public static String API_VERSION = PropertiesManager.getProperties().getProperty(
			"com.evrinex.aws.api.version", "2008-01-01");

	public static String SIGNATURE_VERSION = PropertiesManager.getProperties().getProperty(
			"com.evrinex.aws.signature.version", "1");

	public static String URL_SQS = PropertiesManager.getProperties().getProperty(
			"com.evrinex.aws.sqs.url");

	public static String URL_S3_PROTOCOL = PropertiesManager.getProperties().getProperty(
			"com.evrinex.aws.s3.url.protocol");

	public static String URL_S3 = PropertiesManager.getProperties().getProperty(
			"com.evrinex.aws.s3.url");

	/**
	 * specifies the maximum number of messages returned from a receive message
	 * call. Default is set to 10.
	 */
	public static int RECEIVE_MESSAGE_COUNT = PropertiesManager.getProperties().getIntProperty(
			"com.evrinex.aws.sqs.receivemessage.count", 10);

	/**
	 * interval in seconds at which the queue is polled to receive messages.
	 * default is set to 5.
	 */
	public static int SQS_POLL_INTERVAL_IN_SEC = PropertiesManager.getProperties().getIntProperty(
			"com.evrinex.aws.sqs.poll.interval.in.sec", 5);

	/**
	 * batch size for queue messages. default is set to 50.
	 */
	public static int SQS_MESSAGE_BATCH_SIZE = PropertiesManager.getProperties().getIntProperty(
			"com.evrinex.aws.sqs.message.batch.size", 50);

	/**
	 * Upper bound on bucket name length, paired with MIN_BUCKETNAME_LENGTH below.
	 */
	public static int MAX_BUCKETNAME_LENGTH = 63;

	public static int MIN_BUCKETNAME_LENGTH = 3;

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
	 * misspelled property gives false; the same holds for FORCE_UPLOAD.
	 */
	public static final boolean ALLOW_URL_ACCESS = Boolean.parseBoolean(PropertiesManager
			.getProperties().getProperty("com.evrinex.aws.s3.allowurlaccess"));

	public static final boolean FORCE_UPLOAD = Boolean.parseBoolean(PropertiesManager
			.getProperties().getProperty("com.evrinex.aws.s3.forceupload"));

	public static String ERROR_SQS_NON_EXISTENT_QUEUE = "AWS.SimpleQueueService.NonExistentQueue";

	/**
	 * This is read without a default, so it is null when the property is absent.
	 */
	public static final String S3_PATH_EXCLUSION_STRING_LIST = PropertiesManager.getProperties()
			.getProperty("com.evrinex.framework.persistence.filepath.exclusion.strings");

}
