package com.evrinex.framework.persistence;

import com.evrinex.framework.api.amazon.AWSConstants;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Implementation of IFileUploader to store content on local device.
 * 
 * @see com.evrinex.framework.persistence.IFileUploader
 * 
 *
 */
public class UploaderLocal implements IFileUploader {
    
    // declare logger to use within this class
    private static final Logger LOGGER = Logger.getLogger(UploaderLocal.class);
    
	/**
	 * The instance is created eagerly when the class loads and needs no setup.
	 */
	private static UploaderLocal instance = new UploaderLocal();

    private UploaderLocal() {
    }
    
    /**
     * Create an instance of the uploader.
     * @return new UploaderLocal instance
     */
    public static UploaderLocal getInstance() {
        return instance;
    }
    
    /** test method for uploading a single file */
    public static final void main(String[] args) {
        String sourceFileName = "c:\\my documents\\data parsing files\\BIM_NonLighthouse_Content_Test.xls";
        try {
            File f = new File(sourceFileName);
            FileInputStream inStream = new FileInputStream(f);
            // The buffer is sized from the file length, which is cast to int.
            byte[] buf = new byte[(int)f.length()];
            org.apache.commons.io.IOUtils.read(inStream, buf);
            UploaderLocal uLocal = new UploaderLocal();
            String fileName = PathUtil.getUploadPath(sourceFileName.substring(sourceFileName.lastIndexOf("\\")));
            uLocal.upload(fileName, buf);
            inStream.close();
        } catch (FileNotFoundException fne) {
            LOGGER.error(fne);
            System.out.println(String.format("File not found: %s. Exception Details: %s", sourceFileName, fne.toString()));
        } catch (IOException ioe) {
            LOGGER.error(ioe);
            System.out.println(String.format("IOException thrown for file: %s. Exception Details: %s", sourceFileName, ioe.toString()));
        } catch (Exception e) {
            LOGGER.error(e);
            System.out.println(String.format("Exception thrown: %s", e.toString()));
        }
    }

    /**
     *     
     * @param fileName
     *            The filename.
     * @param data
     *            Data to be persisted.
     * @return A url with the file location.
     * @throws PersistenceException
     *             decorates any underlying cause.
     */
    public String upload(String fileName, byte[] data) throws PersistenceException {
        // The force flag defaults to AWSConstants.FORCE_UPLOAD.
        return upload(fileName, data, AWSConstants.FORCE_UPLOAD);
    }
    
    /** delegate implementation to the other method that accepts encoding as an argument */
    public String upload(String filename, byte[] data, String encoding) throws PersistenceException {
        return upload(filename, data, AWSConstants.FORCE_UPLOAD, encoding);
    }
    
    /** delegate implementation to the other method that accepts encoding as an argument */
    public String upload(String fileName, InputStream dataStream, String encoding) throws PersistenceException {
        return upload(fileName, dataStream, AWSConstants.FORCE_UPLOAD, encoding);
    }
    
    /**
     * Upload the data.
     * 
     * @param fileName    The filename.
     * @param data        Data to be persisted.
     * @param forceUpload explicitly mention that we want to force an upload operation
     * @return A url with the file location.
     * @throws PersistenceException
     *             decorates any underlying cause.
     */
    public String upload(String fileName, 
                         byte[] data, 
                         boolean forceUpload) throws PersistenceException {
        // default implementation should use UTF-8 encoding
       
        return upload(fileName, data, forceUpload, "UTF-8");
    }
    
    /**
     * Upload the data.
     * 
     * @param filename
     *            The filename.
     * @param data
     *            Data to be persisted.
     * @param forceUpload 
     * 			  explicitly mention that we want to force upload
     * @param encoding
     *            Encoding for this content; not used when writing
     *            to the local device.
     *            
     * @return A url with the file location.
     * @throws PersistenceException
     *             decorates any underlying cause.
     */
    public String upload(String filename, byte[] data, boolean forceUpload, String encoding) throws PersistenceException {
        // keep the value of filename in a local variable because we need to use
        // it in the case of an exception.
        String target = filename;
        FileOutputStream targetFileStream = null;
            try {
                if(StringUtil.isEmpty(filename)) {
                    throw new FileNotFoundException("No filename was specified. Please pass a filename in the params parameter.");
                }
                LOGGER.info("Parameter is: " + filename);

                // Skipping an existing file returns the same empty string as a successful write,
                // so callers cannot tell the two apart.
                if(!forceUpload && new File(target).exists()) {
                	return "";
                }
        
                try {
                    // The first open fails when parent folders are missing. They are created and
                    // the open is retried once, and a second failure goes to the handlers below.
                    targetFileStream = new FileOutputStream(target);
                } catch(FileNotFoundException fne) {
                    FileUtil.makeDirFromFileName(target);
                    File f = new File(target);
                    targetFileStream = new FileOutputStream(f);
                    if(targetFileStream == null) {
                        throw new FileNotFoundException(String.format("Unable to create FileOutputStream %s", target));
                    }
                }
                
                // The whole array is written in one call. The encoding is never used for local
                // files.
                targetFileStream.write(data);
            } catch (Exception e) {
                IOUtils.close(targetFileStream);
                try {
                    FileUtil.deleteFile(filename);
                } catch (Exception dele) {
                    LOGGER.error("file deletion failed: '" + filename + "'." ,dele);
                }
                LOGGER.error(e);
                throw new PersistenceException(e);
            } finally {
                // A close failure is ignored, so a completed write still returns success.
                IOUtils.close(targetFileStream);
        }
        
        // successful completion
        // local uploads return an empty location
        return "";
    }
    
    public String upload(String fileName, InputStream dataStream) throws PersistenceException {
        return upload(fileName, dataStream, AWSConstants.FORCE_UPLOAD);
    }
    
    public String upload(String fileName, InputStream dataStream, boolean forceUpload) throws PersistenceException
    {
        // delegate implementation to the other method that accepts encoding as an argument
        // default implementation should use UTF-8 encoding
        return upload(fileName, dataStream, forceUpload, "UTF-8");
    }
    
    /**
     * This variant neither closes the input stream nor deletes the file on failure. The caller
     * owns the stream.
     */
    public String upload(String fileName, InputStream dataStream, boolean forceUpload, String encoding) throws PersistenceException {
        if (StringUtil.isEmpty(fileName)) {
            throw new PersistenceException("File name is empty for uploading file");
        }
        if (dataStream == null) {
            throw new PersistenceException("Input stream is null");
        }
        
        File targetFile = new File(fileName);
        // An existing file is kept untouched only when forceUpload is false.
        if(!forceUpload && targetFile.exists()) {
        	return "";
        }
           
        OutputStream outputStream = null;
        try { 

            // first open the file for writing
            try {
                // try to open the stream.
                outputStream = new FileOutputStream(fileName);
            } catch(FileNotFoundException fne) {
                // try to create all the folders leading upto this
                // file. 
                FileUtil.makeDirFromFileName(fileName);
                // create the file again.
                targetFile = new File(fileName);
                // Parent folders are created and the open is retried once. A second failure is
                // wrapped below.
                outputStream = new FileOutputStream(fileName);
            }


            // then read from the stream and write to the file
            byte[] block = new byte[4096]; 
            // The stream is copied in 4096-byte blocks until read returns -1. A read of zero bytes
            // writes nothing and the loop continues.
            int bytesRead = -1;
            do {
                 bytesRead = dataStream.read(block);
                 if(bytesRead != -1) {
                     outputStream.write(block, 0, bytesRead);
                 }
            } while (bytesRead != -1);
            
            // we are through writing to file. flush the stream
            outputStream.flush();
        } catch (IOException e) {
            // All failures, including runtime ones, reach the caller as PersistenceException.
            throw new PersistenceException(e);
        } catch (NullPointerException e) {
            throw new PersistenceException(e);
        } catch (Exception e) {
            throw new PersistenceException(e);
        } finally { 
            // Close errors are only logged, so the method still returns success after all data has
            // been written.
            try{
                if (outputStream != null) {
                 outputStream.close();
                 outputStream = null;
                }
            } catch (Exception log)
            {
            	LOGGER.error(log);
            }
        }

        
        // successful completion
        // local uploads return an empty location
        return "";
    }

}
