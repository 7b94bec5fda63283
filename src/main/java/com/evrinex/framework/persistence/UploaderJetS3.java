package com.evrinex.framework.persistence;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.api.amazon.jets3t.Jets3tUtils;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.model.S3Object;

/**
 * Uploader to upload files to Amazon S3 using the open JetS3 API.
 * 
 */

public class UploaderJetS3 extends JetS3Base implements IFileUploader {

   /** Logger to use within this class */
   private static final Logger LOGGER = Logger.getLogger(UploaderJetS3.class);

   /** Default encoding to use for uploading file */
   private static final String DEFAULT_ENCODING = "UTF-8";

   /**
    * One uploader per bucket name, shared by all callers. Access is guarded by locking this map.
    */
   private static final Map<String, UploaderJetS3> bucketToUploaderMap = new HashMap<String, UploaderJetS3>();
   
   /**
    * Instantiates the uploader to use the bucket as
    * defined in the properties file. This constructor
    * is private to enforce a singleton pattern style 
    * 
    * @throws PersistenceException 
    *             thrown if uploader cannot function after 
    *             creation. 
    */
   private UploaderJetS3() throws PersistenceException {
      super();
   }
   
   /**
    * Instantiates the uploader using the named bucket
    * 
    * @param adskBucketName The name of the bucket to use
    * @param createBucket If true, an attempt is made to create the bucket
    *                     if it does not exist
    * @throws PersistenceException 
    *             thrown if uploader cannot function after 
    *             creation. 
    */
   private UploaderJetS3(String adskBucketName, boolean createBucket) throws PersistenceException {
      super(adskBucketName, createBucket);
   }

   
   /**
    * Create a JetS3 uploader instance which uploads files to a bucket
    * specified in the properties file.
    * 
    * @return an instance of a JetS3 uploader
    * @throws PersistenceException
    *             if there are any setup issues
    */
   public static UploaderJetS3 getInstance() throws PersistenceException {
      // A null name is passed to the constructor, which per this method's contract uses the bucket
      // from the properties file.
      return getInstance(null, false);
   }
   
   /**
    * Create a JetS3 uploader instance which uploads files to the specified bucket
    * 
    * @param adskBucketName
    *           the name of the bucket to be used for uploading
    * @param createBucket
    *           If true, an attempt is made to create the bucket
    *           if it does not exist
    * @return an instance of a JetS3 uploader
    * @throws PersistenceException
    *             if there are any setup issues
    */
   public static UploaderJetS3 getInstance(String adskBucketName, boolean createBucket) throws PersistenceException {
     UploaderJetS3 uploaderForBucket = null;
     // Lookup and creation happen under one lock, so two threads asking for a new name cannot both
     // store an uploader for it.
     synchronized (bucketToUploaderMap) {
        uploaderForBucket = bucketToUploaderMap.get(adskBucketName);
        if (uploaderForBucket == null) {
           // createBucket takes effect only when the uploader for this name is first created.
           uploaderForBucket = new UploaderJetS3(adskBucketName, createBucket);
           // The entry is keyed by the resolved bucket name, not the requested one. For a null
           // request that is the configured name.
           bucketToUploaderMap.put(uploaderForBucket.getBucketName(), uploaderForBucket);
        }
     }
	 
	 return uploaderForBucket;
   }

   public String upload(String fileName, byte[] data) throws PersistenceException {
      return upload(fileName, data, AWSConstants.FORCE_UPLOAD);
   }

   public String upload(String filename, byte[] data, boolean forceUpload) throws PersistenceException {
      // delegate implementation to the version of method which accepts encoding as an argument
      return upload(filename, data, forceUpload, DEFAULT_ENCODING);
   }

   public String upload(String filename, byte[] data, String encoding) throws PersistenceException {
      // delegate implementation to the version of method which accepts encoding as an argument
      return upload(filename, data, AWSConstants.FORCE_UPLOAD, encoding);
   }
   
   public String upload(String fileName, InputStream dataStream, String encoding) throws PersistenceException {
      // delegate implementation to the version of method which accepts encoding as an argument
      return upload(fileName, dataStream, AWSConstants.FORCE_UPLOAD, encoding);
   }
   
   public String upload(String filename, byte[] data, boolean forceUpload, String encoding) throws PersistenceException {
      ByteArrayInputStream inputStream = null;
      try {
         // For a byte-array stream, available() is the full array length, which uploadInternal
         // uses as the content length.
         inputStream = new ByteArrayInputStream(data);
         return upload(filename, inputStream, forceUpload, encoding);
      } finally {
         // make sure to close the byte stream
         try {
            if (inputStream != null) {
               // Closing a byte-array stream has no effect. Any failure is logged and never hides
               // the upload result.
               inputStream.close();
               inputStream = null;
            }
         }
         catch (Exception log) {
        	 log.printStackTrace();
        	 LOGGER.error("Exception caught while closing byte stream during upload", log);
         }
      }
   }
   
   public String upload(String fileName, InputStream dataStream) throws PersistenceException {
      return upload(fileName, dataStream, AWSConstants.FORCE_UPLOAD);
   }
   
   public String upload(String fileName, InputStream dataStream, boolean forceUpload) throws PersistenceException {
      // delegate implementation to the version of implementation that accepts encoding as an argument
      return upload(fileName, dataStream, forceUpload, DEFAULT_ENCODING);
   }
   
   public String upload(String fileName, InputStream dataStream, boolean forceUpload, String encoding) throws PersistenceException {

      /** parameter validation */

      // validate the state of this object
      validateState();
      
      if (StringUtil.isEmpty(fileName)) {
         throw new PersistenceException(new IllegalArgumentException("Input file name for file to be uploaded is invalid"));
      }
      if (StringUtil.isEmpty(encoding)) {
         throw new PersistenceException(new IllegalArgumentException("Input encoding for file to be uploaded is invalid"));
      }
      // the following statement should throw an exception if the encoding is not supported
      try {
         // The charset is only validated here. Its name, not the Charset object, is stored as the
         // content encoding.
         Charset.forName(encoding);
      } catch (IllegalCharsetNameException e) {
         throw new PersistenceException(e);
      } catch (UnsupportedCharsetException e) {
         throw new PersistenceException(e);
      }

      /** introduce a check to determine if object is already uploaded,
       *  then no need to upload the object again.
       */
      if (! forceUpload) {
         try {
            S3Object alreadyUploadedObject = null;
            // The key is normalized as in uploadInternal, so the check and the upload address the
            // same object.
            alreadyUploadedObject = s3Service.getObject(adskBucket, Jets3tUtils.ensureValidFileName(fileName));
            // Only existence is checked, so the fetched data stream is closed at once; this frees
            // the HTTP connection the fetch holds.
            IOUtils.close(alreadyUploadedObject.getDataInputStream());
            // return the path of uploaded file if such an object already exists
            if(alreadyUploadedObject != null)
              return Jets3tUtils.getAmazonS3ObjectUrl(adskBucket.getName(), alreadyUploadedObject.getKey());
         } catch (S3ServiceException log) {
            // Any lookup failure counts as not present and falls through to a normal upload.
            LOGGER.debug("Exception while trying to check for object existence on S3", log);
         }
      }
      
      return uploadInternal(fileName, dataStream, encoding);
   }

   /**
    * Internal implementation of upload functionality
    * 
    * @param fileName
    * @param dataStream
    * @param encoding
    * @return
    * @throws PersistenceException
    */
   private String uploadInternal(String fileName,
                                 InputStream dataStream, 
                                 String encoding) throws PersistenceException {
      S3Object objectToBeUploaded = null;
      S3Object uploadedObject = null;
      int dotIndex = -1;
      String extension = null;
      // The extension is taken after the last dot: "a.tar.gz" gives "gz". With no dot, null goes
      // to getContentType. A dot in a directory name also counts, so "d.v1/f" gives "v1/f".
      dotIndex = fileName.lastIndexOf(".");
      if (dotIndex != -1) {
         extension = fileName.substring(dotIndex+1);
      }
      String contentType = Jets3tUtils.getContentType(extension);
      
      // do the actual upload to S3
      try {
         // create the object
         objectToBeUploaded = new S3Object(adskBucket, Jets3tUtils.ensureValidFileName(fileName));
         objectToBeUploaded.setBucketName(adskBucketName);
         objectToBeUploaded.setContentEncoding(encoding);
         // available() is the full remaining length only for byte-array and file streams. For any
         // other stream the length is left unset, and jets3t reads the stream to find it.
         if (dataStream instanceof ByteArrayInputStream || dataStream instanceof FileInputStream)
            objectToBeUploaded.setContentLength(dataStream.available());
         objectToBeUploaded.setDataInputStream(dataStream);
         objectToBeUploaded.setKey(Jets3tUtils.ensureValidFileName(fileName));
         objectToBeUploaded.setContentType(contentType);
         
         // The ACL is public read when URL access is allowed, otherwise authenticated read.
         objectToBeUploaded.setAcl(AWSConstants.ALLOW_URL_ACCESS ? AccessControlList.REST_CANNED_PUBLIC_READ :
                                   AccessControlList.REST_CANNED_AUTHENTICATED_READ);
         
         uploadedObject = s3Service.putObject(adskBucket, objectToBeUploaded);
         objectToBeUploaded = null;
         
      } catch (S3ServiceException e) {
         uploadedObject = null;
         throw new PersistenceException(String.format("Exception caught while uploading file %s", fileName), e);
      } catch (IOException e) {
         uploadedObject = null;
         throw new PersistenceException(e);
      } finally {
         objectToBeUploaded = null;
      }

      // if upload succeeded , things should be ok by this time, return path/location of uploaded file
      // other wise throw an exception
      if (uploadedObject != null) {
         // The URL is built from the key S3 returned, not the caller's file name.
         return Jets3tUtils.getAmazonS3ObjectUrl(adskBucket.getName(), uploadedObject.getKey());
      } else {
         throw new PersistenceException("Cannot upload file for unknown reason");
      }
   }

   
   /**
    * Checks the bucket name, service and bucket set up by the base constructor. Any of them
    * missing stops every upload.
    */
   private void validateState() throws PersistenceException {
      if (StringUtil.isEmpty(adskBucketName)) {
         throw new PersistenceException("No bucket specified in properties file.");
      }
      if (s3Service == null) {
         throw new PersistenceException("Exception was caught while creating S3Service cannot proceed");
      }
      if (adskBucket == null) {
         throw new PersistenceException("Exception was caught while getting amazon bucket, cannot proceed");
      }
   }
}
