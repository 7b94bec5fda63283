package com.evrinex.framework.security.oauth;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.util.Base64;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

/**
 * This utility verifies the credentials
 * If valid then it creates the access key and a new private key
 * 
 * Access Key: Generated from the user name
 * Private Key: Generated randomly
 * 
 */
public final class KeyGenerator {
	
	/**
	 * The access key is a pure function of the user id, so changing this algorithm, the suffix or
	 * the size gives every user a different access key, and stored private keys are no longer
	 * found under it.
	 */
	private static final String ACCESS_KEY_HASH_ALGORITHM = "SHA-1";
	private static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";
	private static final int ACCESS_KEY_SIZE_IN_BYTES = 40;
	private static final int SECRET_KEY_SIZE_IN_BYTES = 256;
	private static final int SECRET_KEY_MAX_SIZE = 128;
	private static final String SECRET_STRING_SUFFIX = "H4sEBIEQCVNJYIx8PG0YXAr0lG4guWeLTX4SRK1Gc84uHVF5Co2rSdOPRJ==";
	private static final Logger LOGGER = Logger.getLogger(KeyGenerator.class);
	
	/**
	 * Order matters: credentials are checked before any key is made, and the old private key is
	 * replaced only once both new keys are non-empty. An unavailable algorithm yields null and
	 * surfaces here as KeyGenerationException.
	 */
	public static OAuthKeys generateKeys(String id, String password, String source) throws com.evrinex.framework.security.SecurityException, KeyGenerationException {
		validateUser(id, password);
		String accessKey = getAccessKey(id);
		if (StringUtil.isEmpty(accessKey)) {
			throw new KeyGenerationException("Could not generate access key");
		}
		
		String privateKey = generatePrivateKey();
		if (StringUtil.isEmpty(privateKey)) {
			throw new KeyGenerationException("Could not generate private key");
		}
		
		savePrivateKey(accessKey, privateKey);
		return new OAuthKeys(accessKey, privateKey);
	}
	
	/**
	 * Returns null, not an exception, if the hash algorithm is unavailable.
	 */
	public static String getAccessKey(String id, String password) throws com.evrinex.framework.security.SecurityException, KeyGenerationException {
		validateUser(id, password);
		return getAccessKey(id);
	}
	
	public static String getPrivateKey(String id, String password) throws com.evrinex.framework.security.SecurityException, KeyGenerationException, PrivateKeyNotFoundException {
		validateUser(id, password);
		return KeyStore.getPrivateKey(getAccessKey(id));
	}
	
	/**
	 * A valid user is the one for whom the authentication is
	 * successful
	 * 
	 * @param id
	 * @param password
	 * @throws com.evrinex.framework.security.SecurityException
	 */
	private static void validateUser(String id, String password) throws com.evrinex.framework.security.SecurityException {
		// An empty id or password is rejected before LoginAgent is asked.
		if (StringUtil.isEmpty(id) || StringUtil.isEmpty(password) || !LoginAgent.isValidUser(id, password)) {
			throw new com.evrinex.framework.security.SecurityException(
					"authentication_exception",
					"User name or password in invalid"
					);
		}
	}

	/**
	 * Derives the access key for a user from a hash of the salted user id.
	 * NOTE: No checks are done to ensure that the access key generated is unique.
	 *       The value is a function of the user id, which should be unique anyway. 
	 */
	private static String getAccessKey(String id) throws KeyGenerationException {
		String key = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(ACCESS_KEY_HASH_ALGORITHM);
			// getBytes uses the platform default charset, so an id with non-ASCII characters can
			// hash differently on hosts with different defaults.
			digest.update(getAccessKeyToEncode(id).getBytes());
			byte[] derivedBytes = new byte[ACCESS_KEY_SIZE_IN_BYTES];
			digest.digest(derivedBytes, 0, derivedBytes.length);
			key = Base64.encodeBytes(derivedBytes, 24);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error(ACCESS_KEY_HASH_ALGORITHM + " algorithm is not supported", e);
		} catch (DigestException de) {
			throw new KeyGenerationException(de);
		}
		return key;
	}
	
	/**
	 * Pads the user id with a salt key, so that the value to be encoded to hash is not based on user id alone
	 * @param id
	 * @return Value to be used foe generating hash
	 */
	private static String getAccessKeyToEncode(String id) {
		return id + SECRET_STRING_SUFFIX;
	}
	
	
	/**
	 * Generate random 256 byte data, convert to Base64. Cut it down to 128 chars.
	 * @return Private Key generated
	 */
	private static String generatePrivateKey() {
		String key = null;
		try {
			byte[] randomBytes = new byte[SECRET_KEY_SIZE_IN_BYTES];
			SecureRandom secureRandom = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
			secureRandom.nextBytes(randomBytes);
			key = Base64.encodeBytes(randomBytes, 24);
			// 256 random bytes give over 300 Base64 characters, so cutting to 128 never runs past
			// the end.
			key = key.substring(0, SECRET_KEY_MAX_SIZE);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error(SECURE_RANDOM_ALGORITHM + " algoriuthem is not supported", e);
		} 
		// Null when SHA1PRNG is unavailable; generateKeys turns that into KeyGenerationException.
		return key;
	}
	
	/**
	 * Deletes the previous private keys created for the access key, then creates an empty file named after the private key
	 * @param accessKey
	 * @param privateKey
	 * @throws KeyGenerationException
	 */
	private static void savePrivateKey(String accessKey, String privateKey) throws KeyGenerationException {
		//delete existing private keys if present
		try {
			// Deletion failures are only logged, so a missing or undeletable old key does not
			// block issuing the new one.
			FileFactory.getFileUtilityInstance().deleteFileRecursive(OAuthUtil.getPrivateKeyDir(accessKey));
		} catch (PersistenceException pe) {
			LOGGER.info("Exception caught while deleting files, for access key = " + accessKey, pe);
			//Exception of any kind will be caught and ignored, since deletion of previous keys is not mandatory, writing new key is
		} catch (IOException io) {
			LOGGER.info("No private keys found to delete, for access key = " + accessKey, io);
			//do nothing, no keys to delete
		} 
		try {
			// The key is kept in the file name and the content is empty. KeyStore reads it back
			// from the name, so a failed upload is raised as KeyGenerationException.
			FileFactory.getUploaderInstance().upload(OAuthUtil.getPrivateKeyFileName(accessKey, privateKey), new byte[0]);
		} catch (PersistenceException e) {
			throw new KeyGenerationException(e);
		}
		// the old key may still be cached: drop it, so that only the new key works from now on
		KeyStore.removePrivateKey(accessKey);
	}
}
