/*
 * Base for uploaders that put streams into a single S3 bucket through jets3t and make each object
 * publicly readable. The constructor builds the REST service from the keys and reads the
 * content.types, content.encodings and content.disposition.attachment properties into
 * per-extension tables. A subclass must call createBucket before pushFile, which throws otherwise.
 * pushFile reports success or failure in an S3Message that, on success, carries the public URL,
 * and subclasses implement pushAll to decide what to push and gather those messages.
 */
package com.evrinex.search.common.s3;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;

public abstract class S3Pusher {

  protected S3Service s3Service;
  protected final String accessKey;
  /**
   * Set by createBucket and read by every later pushFile, so one instance writes to one bucket at
   * a time.
   */
  protected S3Bucket s3Bucket = null;

  /**
   * Extension-keyed tables filled once by the constructor; the defaults below apply to extensions
   * that are not listed.
   */
  private Map<String, String> contentTypes = new HashMap<String, String>();
  private Map<String, String> contentEncodings = new HashMap<String, String>();
  private Set<String> attachmentFiles = new HashSet<String>();

  private String defaultContentType = null;
  private String defaultContentEncoding = null;

  protected S3Pusher(String accessKey, String secretKey) throws S3Exception {
    try {
      this.accessKey = accessKey;
      // Create AWS credentials from the given keys
      s3Service = new RestS3Service(new AWSCredentials(accessKey, secretKey));
    } catch (S3ServiceException e) {
      throw new S3Exception(e);
    }

    // Entries take the form ext|value or a bare value;
    // "pdf|application/pdf,application/octet-stream" maps pdf and makes application/octet-stream
    // the default. An entry with two or more | is ignored, and a later bare value replaces an
    // earlier default.
    String[] contentTypeArray = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty(
        "content.types", ""), ",");
    if (contentTypeArray != null) {
      for (int i = 0; i < contentTypeArray.length; i++) {
        String[] elements = contentTypeArray[i].split("[|]");
        if (elements.length == 1) {
          defaultContentType = elements[0];
        } else if (elements.length == 2) {
          contentTypes.put(elements[0], elements[1]);
        }
      }
    }

    // Same ext|value format as content.types, used for the Content-Encoding header.
    String[] contentEncodingArray = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty(
        "content.encodings", ""), ",");
    if (contentEncodingArray != null) {
      for (int i = 0; i < contentEncodingArray.length; i++) {
        String[] elements = contentEncodingArray[i].split("[|]");
        if (elements.length == 1) {
          defaultContentEncoding = elements[0];
        } else if (elements.length == 2) {
          contentEncodings.put(elements[0], elements[1]);
        }
      }
    }

    // Plain list of extensions whose objects get an attachment Content-Disposition.
    String[] attachmentFileArray = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty(
        "content.disposition.attachment", ""), ",");
    if (attachmentFileArray != null) {
      for (int i = 0; i < attachmentFileArray.length; i++) {
        attachmentFiles.add(attachmentFileArray[i]);
      }
    }
  }

  protected void createBucket(String bucketName) throws S3Exception {
    // Lowercased so that mixed-case input, such as an encoded feed id, yields a lower-case bucket
    // name.
    String fullBucketName = bucketName.toLowerCase();
    try {
      // an existing bucket is taken as is (S3 servers outside us-east-1 refuse to re-create it)
      s3Bucket = s3Service.getOrCreateBucket(fullBucketName);
    } catch (S3ServiceException e) {
      // Wrapped so that callers only deal with S3Exception.
      throw new S3Exception(e);
    }
  }

  protected S3Message pushFile(InputStream inputStream, String objectKey, long contentLength) throws S3Exception {
    // Without a separate file name, the name used for type lookup and disposition is extracted
    // from the object key.
    return pushFile(inputStream, objectKey, contentLength, IOUtils.extractFilename(objectKey));
  }

  protected S3Message pushFile(InputStream inputStream, String objectKey, long contentLength, String filename)
      throws S3Exception {

    // createBucket must have run on this instance first.
    if (s3Bucket == null)
      throw new S3Exception("Bucket was not created.");

    S3Object s3Object = new S3Object(s3Bucket, objectKey);
    // The extension selects content type, encoding and attachment disposition; an extension that
    // is not in a table gets that table's default, which is null if none was configured.
    String extension = IOUtils.getFileExtension(filename, "");
    s3Object.setContentType(getContentType(extension));
    s3Object.setContentEncoding(getContentEncoding(extension));
    s3Object.setDataInputStream(inputStream);

    if (attachmentFiles.contains(extension)) {
      s3Object.setContentDisposition("attachment; filename=" + filename);
    }
    // A length of 0 is not set on the object; any other value, including -1, is set as given.
    if (contentLength != 0)
      s3Object.setContentLength(contentLength);

    // Every pushed object is public-read, which the plain http URL returned below relies on.
    s3Object.setAcl(AccessControlList.REST_CANNED_PUBLIC_READ);

    try {
      s3Service.putObject(s3Bucket, s3Object);
    } catch (S3ServiceException e) {
      // An upload failure is returned as an ERROR message, with no href, rather than thrown.
      return new S3Message(objectKey, "pushing file", "pushed object key: '" + objectKey + "'", AbstractMessage.Status.ERROR, e);
    }
    S3Message s3Message = new S3Message(objectKey, "pushing file", "pushed object key: '" + objectKey + "'", AbstractMessage.Status.SUCCESS, null);
    s3Message.setHref("http://" + s3Bucket.getName() + "." + PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url", "s3.amazonaws.com") + "/" + objectKey);
    return s3Message;
  }

  public abstract Messages pushAll();

  /**
   * Returns the configured default, or null if there is none, when the extension has no entry of
   * its own.
   */
  private String getContentType(String extension) {
    String contentType = contentTypes.get(extension);
    if (contentType == null)
      return defaultContentType;
    else
      return contentType;
  }

  private String getContentEncoding(String extension) {
    String contentEncoding = contentEncodings.get(extension);
    if (contentEncoding == null)
      return defaultContentEncoding;
    else
      return contentEncoding;
  }
}
