package com.evrinex.framework.persistence;

import java.io.IOException;

/**
 * Deletes and copies stored files. Instances come from FileFactory.getFileUtilityInstance. With a
 * bucket name, the class needs a public static getInstance(String, boolean), otherwise
 * getInstance(). Whichever object results must implement this interface, or the factory throws
 * PersistenceException. Failures here are reported as IOException rather than
 * PersistenceException.
 */
public interface IFileUtility {
    /**
     * Delete file unrecursively.
     * Each implementing method must be thread safe.
     * @param key
     *         The key of the file to delete.
     * @throws IOException
     *         delete file exception
     ************************************************************/
    public void deleteFile(String key) throws IOException;

    /**
     * Delete file recursively.
     * Each implementing method must be thread safe.
     * @param key
     *         The key under which everything is deleted.
     * @throws IOException
     *         delete file exception
     ************************************************************/
    public void deleteFileRecursive(String key) throws IOException;

    /**
     * Copy a file for persistent service. An example key for a single file looks like the following:
     * bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif.
     * Each implementing method must be thread safe.
     * @param src
     *         The source location of the file being copied.
     * @param dest
     *            The destination location of the file being copied.
     * @throws IOException
     *            The exception is thrown when the copy fails.
     ****************************************************************************/
    public void copy(String src, String dest) throws IOException;

    /**
     * Copy a file for persistent service. An example key for a single file looks like the following:
     * bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif.
     * Each implementing method must be thread safe.
     * @param srcBucket
     *        The source bucket of the file being copied.
     * @param srcKey
     *        The source key of the file being copied.
     * @param dstBucket
     *        the destination bucket.
     * @param dstKey
     *        the destination path.
     * @throws IOException
     *         the exception is thrown when the copy fails.
     */
    public void copy(String srcBucket, String srcKey, String dstBucket, String dstKey)
            throws IOException;
}
