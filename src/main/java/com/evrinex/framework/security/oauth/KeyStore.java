package com.evrinex.framework.security.oauth;

import com.evrinex.framework.cache.CacheFactory;
import com.evrinex.framework.cache.CacheHashtableTimer;
import com.evrinex.framework.cache.CacheReplacementLRU;
import com.evrinex.framework.cache.ICache;
import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;

/**
 * Store for all the private keys with mapping to access key
 *
 */
final class KeyStore {

	private static final Logger LOGGER = Logger.getLogger(KeyStore.class);
	private static final long KEY_STORE_CACHE_EXPIRY_PERIOD_IN_DAYS = PropertiesManager.getProperties().getLongProperty("framework.security.oauth.keystore.cacheexpiry.days", 1);
	private static ICache accessKeyToSecretKeyCache = null;
	
	static {
		try {
			// At most 100 entries, evicted least recently used. If creation fails the field stays
			// null and every lookup goes to storage.
			accessKeyToSecretKeyCache = CacheFactory.create(new CacheReplacementLRU(), 100, "HashtableTimer", new CacheHashtableTimer.TimerCacheCreationArgs(KEY_STORE_CACHE_EXPIRY_PERIOD_IN_DAYS * 24L * 60 * 60 * 1000, 0));
		} catch (FactoryException fe) {
			LOGGER.error("Could not initialize cache, KeyStore won;t have cache enabled", fe);
		}
	}
	
	static String getPrivateKey(String accessKey) throws PrivateKeyNotFoundException {
		// An empty access key gives null, which callers treat as key not found.
		if (StringUtil.isEmpty(accessKey)) {
			return null;
		}
		try {
			String privateKey = null;
			if (accessKeyToSecretKeyCache != null) {
				privateKey = (String) accessKeyToSecretKeyCache.get(accessKey);
				// Only non-empty results are cached, so an unknown access key goes to storage on
				// every request.
				if (StringUtil.isEmpty(privateKey)) {
					privateKey = downloadPrivateKey(accessKey);
					if (!StringUtil.isEmpty(privateKey)) {
						synchronized (KeyStore.class) {
							accessKeyToSecretKeyCache.set(accessKey, privateKey);
						}
					}
				}
			} else {
				privateKey = downloadPrivateKey(accessKey);
			}
			return privateKey;
		} catch (PersistenceException pe) {
			throw new PrivateKeyNotFoundException(pe, accessKey);
		}
	}

	/**
	 * Drops the cached private key of the access key, so that the next lookup reads the key that
	 * is now in storage.
	 */
	static void removePrivateKey(String accessKey) {
		if (accessKeyToSecretKeyCache != null) {
			synchronized (KeyStore.class) {
				accessKeyToSecretKeyCache.remove(accessKey);
			}
		}
	}

	/**
	 * Lists the objects under the access key's directory and takes the private key from a name
	 * ending in .txt, without downloading content. For example "keys/abc/XYZ.txt" gives "XYZ". If
	 * several match, the last one seen wins; if none match, null is returned.
	 */
	private static String downloadPrivateKey(String accessKey) throws PersistenceException {
		/*
		 * result array has to be final in order to be 
		 * used in file action to set value
		 * As the execute method() has no possible way to get back the result
		 */
		final String[] result = new String[1];
		try {
			FileFactory.getDownloaderInstance().getFileInfo(OAuthUtil.getPrivateKeyDir(accessKey), new FileAction() {
				/**
				 * Extracts key from the file name. hence the total object related to a file did not have to be downloaded
				 */
				public void execute (S3Object object) {
					// Backslashes are turned into slashes so the last path segment is found with
					// either separator.
					String key = object.getKey().replace("\\", "/");
					if (key.endsWith(".txt")) {
						result[0] = key.substring(key.lastIndexOf("/") + 1);
						result[0]	= result[0].substring(0, result[0].lastIndexOf(".txt"));
					}
				}
			});
		} catch (PersistenceException pe) {
			throw pe;
		}
		return result[0];
	}
}
