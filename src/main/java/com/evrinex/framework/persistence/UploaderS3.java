package com.evrinex.framework.persistence;

import com.evrinex.framework.api.amazon.AWSException;
import com.evrinex.framework.api.amazon.s3.GetHead;
import com.evrinex.framework.api.amazon.s3.PutObject;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Description: Uploads the specified content to appropriate S3 bucket.
 * 
 * 
 */
@Deprecated
public class UploaderS3 implements IFileUploader {

	private static final Logger LOGGER = Logger
			.getLogger(UploaderLocal.class);

	/**
	 * Created eagerly at class load. The private constructor means other classes can only reach it
	 * through getInstance().
	 */
	private static UploaderS3 instance = new UploaderS3();
	
	private UploaderS3() {
		
	}
	
	public static UploaderS3 getInstance() {
		return instance;
	}

	// Unless forced, uploads only when the HEAD request for the file does not answer "OK".
	public String upload(String fileName, byte[] data, boolean forceUpload) throws PersistenceException {
		String response=null;
		try {
			if(forceUpload) {
				response=this.upload(fileName,data);
			} else {
				String s3Bucket = PropertiesManager.getProperties().getProperty(
						"com.evrinex.bucket");
				if (StringUtil.isEmpty(s3Bucket)) {
					throw new FileNotFoundException(
							"No bucket specified in properties file.");
				}
				GetHead obj=new GetHead();
				byte[] responseBA= obj.get(s3Bucket, fileName);
				// The HEAD result bytes are decoded with the platform default charset before the
				// comparison with "OK".
				response=new String(responseBA);
				
				// When the file already exists, the text "OK" from the HEAD request is returned
				// instead of a PUT response.
				if(!"OK".equals(response)){
					response=this.upload(fileName,data);
				}
				
			}
		} catch (AWSException ex) {
			ex.printStackTrace();
			LOGGER.error(ex);
			// Callers get only the message text as a PersistenceException. A missing bucket
			// property also ends up here, through the generic catch.
			throw new PersistenceException(ex.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e);
			throw new PersistenceException(e.getMessage());
		}
		return response;
	}
	
	/**
	 * The bucket is read from the properties on every call. An absent or empty value fails before
	 * any request is sent.
	 */
	public String upload(String fileName, byte[] data) throws PersistenceException {
		String s3Bucket = null;
		String response = null;
		try {
			s3Bucket = PropertiesManager.getProperties().getProperty(
					"com.evrinex.bucket");
			if (StringUtil.isEmpty(s3Bucket)) {
				throw new FileNotFoundException(
						"No bucket specified in properties file.");
			}
			PutObject obj=new PutObject();
			response= obj.put(s3Bucket, fileName, data);			
		} catch (AWSException ex) {
			ex.printStackTrace();
			LOGGER.error(ex);
			throw new PersistenceException(ex.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e);
			throw new PersistenceException(e.getMessage());
		}
		return response;
	}
	
	/**
	 * Only the two byte-array overloads without an encoding do any work. Some of the others wrap
	 * UnsupportedOperationException in PersistenceException and some throw it directly.
	 */
	public String upload(String filename, byte[] data, boolean forceUpload, String encoding) throws PersistenceException {
		throw new PersistenceException(new UnsupportedOperationException(
		"Not implemented"));
	}

	public String upload(String fileName, InputStream dataStream) throws PersistenceException {
		throw new PersistenceException(new UnsupportedOperationException(
				"Not implemented"));
	}

	public String upload(String fileName, InputStream dataStream, boolean forceUpload) throws PersistenceException {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	public String upload(String filename, byte[] data, String encoding) throws PersistenceException {
		throw new UnsupportedOperationException("Not implemented");
	}
		
	public String upload(String fileName, InputStream dataStream, String encoding) throws PersistenceException {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	public String upload(String fileName, InputStream dataStream, boolean forceUpload,
			String encoding) throws PersistenceException{
		throw new PersistenceException(new UnsupportedOperationException(
				"Not implemented"));
	}

	public static void main(String[] argv) {
		try {
			UploaderS3 upload = new UploaderS3();
			String test = "test";
			byte[] data = test.getBytes();
			String response = upload.upload("mytest-data234.txt", data, false);
			System.out.println(response);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
