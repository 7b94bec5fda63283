package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;

import java.io.InputStream;

/**
 * Writes files to the backing store. Instances come from FileFactory.getUploaderInstance. With a
 * non-empty bucket name, the class must offer a public static getInstance(String, boolean) where
 * the second parameter is a primitive boolean and tells it whether to create the bucket. Without
 * one, it needs a public static getInstance(). A missing method is reported as
 * PersistenceException, and the constructor fallback is not tried. The no-arg constructor is used
 * only when getInstance returns null. For the local backend the bucket name is dropped, so
 * getInstance() is always the one called. The eight overloads cover byte array or stream input,
 * with or without the isPublic flag and the content type. Each shorter form leaves those choices
 * to the implementation.
 */
public interface IFileUploader {
    /**
     * This method is used to upload a file to the persistence service. An example key for a single
     * file looks like the following: bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif. Each
     * implementing method must be thread safe.
     * 
     * @param key
     *            The key location of the file being uploaded.
     * @param data
     *            The array of bytes of data that has been read from the file.
     * @param isPublic
     *            Whether or not the uploaded file should be visible to the public.
     * @param contentType
     *            The MIME type of the uploaded file; refer to www.iana.org for actual mime-types
     * @return The path of the uploaded file.
     * @throws PersistenceException
     *             Thrown when implementation-specific errors are found, such as any problems
     *             connecting to the persistent service.
     */
    public String upload(String key, byte[] data, boolean isPublic, String contentType)
            throws PersistenceException;

    /**
     * This method is used to upload a file to the persistence service. An example key for a single
     * file looks like the following: bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif Each
     * implementing method must be thread safe.
     * 
     * @param key
     *            The key location of the file being uploaded.
     * @param data
     *            The array of bytes of data that has been read from the file.
     * @param contentType
     *            The MIME type of the uploaded file; refer to www.iana.org for actual mime-types
     * @return The set URI for the uploaded file.
     * @throws PersistenceException
     *             Thrown when implementation-specific errors are found, such as any problems
     *             connecting to the persistent service.
     */
    public String upload(String key, byte[] data, String contentType) throws PersistenceException;

    /**
     * This method is used to upload a file to the persistence service. An example key for a single
     * file looks like the following: bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif Each
     * implementing method must be thread safe.
     * 
     * @param key
     *            The key location of the file being uploaded.
     * @param data
     *            The array of bytes of data that has been read from the file.
     * @param isPublic
     *            Whether or not the uploaded file should be visible to the public.
     * @return The set URI for the uploaded file.
     * @throws PersistenceException
     *             Thrown when implementation-specific errors are found, such as any problems
     *             connecting to the persistent service.
     */
    public String upload(String key, byte[] data, boolean isPublic) throws PersistenceException;

    /**
     * This method is used to upload a file to the persistence service. An example key for a single
     * file looks like the following: bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif. Each
     * implementing method must be thread safe.
     * 
     * @param key
     *            The key location of the file being uploaded.
     * @param data
     *            The array of bytes of data that has been read from the file.
     * @return The set URI for the uploaded file.
     * @throws PersistenceException
     *             Thrown when implementation-specific errors are found, such as any problems
     *             connecting to the persistent service.
     */
    public String upload(String key, byte[] data) throws PersistenceException;

    /**
     * This method is used to upload a file to the persistence service. An example key for a single
     * file looks like the following: bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif Each
     * implementing method must be thread safe.
     * 
     * @param key
     *            The key location of the file being uploaded.
     * @param stream
     *            The InputStream being read from for byte data.
     * @param contentType
     *            The MIME type of the uploaded file; refer to www.iana.org for actual mime-types
     * @param isPublic
     *            Whether or not the uploaded file should be visible to the public.
     * @return The set URI for the uploaded file.
     * @throws PersistenceException
     *             Thrown when implementation-specific errors are found, such as any problems
     *             connecting to the persistent service.
     */
    public String upload(String key, InputStream stream, boolean isPublic, String contentType)
            throws PersistenceException;

    /**
     * This method is used to upload a file to the persistence service. An example key for a single
     * file looks like the following: bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif Each
     * implementing method must be thread safe.
     * 
     * @param key
     *            The key location of the file being uploaded.
     * @param stream
     *            The InputStream being read from for byte data.
     * @param contentType
     *            The MIME type of the uploaded file; refer to www.iana.org for actual mime-types
     * @return The set URI for the uploaded file.
     * @throws PersistenceException
     *             Thrown when implementation-specific errors are found, such as any problems
     *             connecting to the persistent service.
     */
    public String upload(String key, InputStream stream, String contentType)
            throws PersistenceException;

    /**
     * This method is used to upload a file to the persistent service. An example key for a single
     * file looks like the following: bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif. Each
     * implementing method must be thread safe.
     * 
     * @param key
     *            The key location of the file being uploaded.
     * @param stream
     *            The InputStream being read from for byte data.
     * @param isPublic
     *            Whether or not the uploaded file should be visible to the public.
     * @return The set URI for the uploaded file.
     * @throws PersistenceException
     *             Thrown when implementation-specific errors are found, such as any problems
     *             connecting to the persistent service.
     */
    public String upload(String key, InputStream stream, boolean isPublic)
            throws PersistenceException;

    /**
     * This method is used to upload a file to the persistence service. An example key for a single
     * file looks like the following: bucketName/2fff162a-25d2-47f2-93a3-bc7b11534718.gif. Each
     * implementing method must be thread safe.
     * 
     * @param key
     *            The key location of the file being uploaded.
     * @param stream
     *            The InputStream being read from for byte data.
     * @return The set URI for the uploaded file.
     * @throws PersistenceException
     *             Thrown when implementation-specific errors are found, such as any problems
     *             connecting to the persistent service.
     */
    public String upload(String key, InputStream stream) throws PersistenceException;
}
