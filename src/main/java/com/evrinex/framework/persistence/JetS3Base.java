package com.evrinex.framework.persistence;

import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.model.S3Bucket;

/**
 * Shared setup for the JetS3t-backed classes: a REST S3 service and the bucket they work in. When
 * the constructor returns, the bucket is never null; otherwise it throws.
 */
public class JetS3Base {

    /**
     * Properties key whose value is the bucket used when no bucket name is passed.
     */
    protected static final String ADSK_BUCKET_NAME = "com.evrinex.bucket";

    protected String adskBucketName = null;
    protected S3Service s3Service = null;
    protected S3Bucket adskBucket = null;

    /**
     * Uses the configured bucket and never creates it.
     */
    public JetS3Base() throws PersistenceException {
        this(null, false);
    }

    /**
     * Configures the S3 service and opens the bucket, creating it if asked to.
     * 
     * @throws PersistenceException
     */
    public JetS3Base(String aBucketName, boolean createBucket) throws PersistenceException {
        // These settings are written to the shared jets3t.properties instance on every
        // construction, before the service is created. Both timeouts are 10 * 60 * 1000 = 600000
        // ms, which is ten minutes. The retry buffer is 1024 * 1024 = 1048576 bytes.
        try {
            // Sets the maximum length of time in milliseconds to wait for a connection to be
            // established
            Jets3tProperties.getInstance("jets3t.properties").setProperty(
                    "httpclient.connection-timeout-ms", Integer.toString(10 * 60 * 1000));
            // Sets the maximum length of time in milliseconds to wait for data to be transferred
            // over an established HTTP connection
            Jets3tProperties.getInstance("jets3t.properties").setProperty(
                    "httpclient.socket-timeout-ms", Integer.toString(10 * 60 * 1000));
            // Sets the maximum size of the pool of threads used when uploading or downloading data
            // to/from
            // Amazon S3. Set this to 1 for sequential operation; the higher the value for this
            // setting, the more threads the application can use to perform operations concurrently.
            Jets3tProperties.getInstance("jets3t.properties").setProperty(
                    "s3service.max-thread-count", Integer.toString(30));

            // This setting controls the maximum number of concurrent HTTP connections to Amazon S3
            // that
            // the application will attempt to use for performing file transfers. This setting must
            // be high enough to allow all of the threads in the thread pool (see
            // s3service.max-thread-count above) to perform concurrent operations, since each
            // operation requires one connection for interacting with S3 and one connection for
            // handling data transfer.
            Jets3tProperties.getInstance("jets3t.properties").setProperty(
                    "httpclient.max-connections", Integer.toString(30));

            // Sets the buffer size used to retry stream uploads to 1 MB.
            Jets3tProperties.getInstance("jets3t.properties").setProperty(
                    "s3service.stream-retry-buffer-size", Integer.toString(1024 * 1024));

            // Instantiate a new REST S3Service object.
            this.s3Service = Jets3tUtils.getS3Service(Jets3tUtils.S3ServiceType.REST_S3_SERVICE,
                    Jets3tUtils.getAWSCredentials());

            // Initialize the name of the bucket to be used for uploads and downloads.
            this.adskBucketName = StringUtil.isEmpty(aBucketName) ? PropertiesManager
                    .getProperties().getProperty(JetS3Base.ADSK_BUCKET_NAME) : aBucketName;

            // Instantiate the variable used for AWS file upload/download tasks
            adskBucket = this.s3Service.getBucket(adskBucketName);

            // A missing bucket is created only on request. Otherwise the check below throws.
            if (adskBucket == null && createBucket) {
                adskBucket = this.s3Service.createBucket(adskBucketName);
            }
            // Throw an exception if we could not get an instance of the bucket
            if (adskBucket == null) {
                // A null or empty argument falls back to the configured name, so the message shows
                // whichever name was tried.
                throw new PersistenceException("Could not find bucket with name "
                        + adskBucketName);
            }
        } catch (S3ServiceException s3e) {
            // The fields are cleared before the S3 error is wrapped and rethrown.
            this.adskBucketName = null;
            this.s3Service = null;
            this.adskBucket = null;
            throw new PersistenceException(s3e);
        }
    }

    /**
     * Package-private. Returns the constructor argument when it was non-empty, otherwise the
     * configured default.
     */
    String getBucketName() {
        return adskBucketName;
    }
}
