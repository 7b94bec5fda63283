/*
 * Initializes the configuration, then uploads, downloads, copies and recursively deletes one file
 * under a random folder. All of this goes through the factory's default implementations for the
 * local setup.
 */
package com.evrinex.framework.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.util.PathUtil;

import java.io.File;
import java.util.UUID;

import org.junit.Test;

/**
 * Job storage (local): the uploader, downloader and file utility named in conf/app.properties, on
 * files under the data folder set there (com.evrinex.data.dir + com.evrinex.upload.dir).
 */
public class FileFactoryLocalTest {

	@Test
	public void uploadDownloadCopyDeleteUnderDataFolder() throws Exception {
		Initializer.init();
		// A random folder name keeps runs apart and lets the whole folder be deleted afterwards.
		String key = PathUtil.getUploadPath("rt-test-" + UUID.randomUUID() + "/a.txt");
		String copy = key.replace("a.txt", "b.txt");
		byte[] data = "local storage round trip".getBytes("UTF-8");

		FileFactory.getUploaderInstance().upload(key, data);
		assertArrayEquals(data, FileFactory.getDownloaderInstance().download(key));

		IFileUtility utility = FileFactory.getFileUtilityInstance();
		utility.copy(key, copy);
		assertArrayEquals(data, FileFactory.getDownloaderInstance().download(copy));
		// Deleting the parent folder removes both the original and the copy.
		utility.deleteFileRecursive(new File(key).getParent());
		assertFalse(new File(key).exists() || new File(copy).exists());
		// For the local configuration, upload paths resolve under /tmp/evrinex-data/upload/.
		assertTrue(key.startsWith("/tmp/evrinex-data/upload/"));
	}
}
