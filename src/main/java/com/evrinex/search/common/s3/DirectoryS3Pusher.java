/*
 * Uploads every file under a directory, or the path itself when it is not a directory, into one
 * bucket named by the com.evrinex.bucket property. pushAll first flattens the tree into a list,
 * then creates or fetches the bucket, then pushes each file under a key made from its absolute
 * directory path and its name. Each push adds one S3Message to a Messages report that starts as
 * SUCCESS and turns ERROR on any failure. An exception while opening or pushing a file returns the
 * report at once, so later files in the list are not pushed.
 */
package com.evrinex.search.common.s3;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.PropertiesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DirectoryS3Pusher extends S3Pusher {

  private static final Logger LOGGER = Logger.getLogger(DirectoryS3Pusher.class);
  private final String directory;

  public DirectoryS3Pusher(String directory, String accessKey, String secretKey) throws S3Exception {
    super(accessKey, secretKey);
    this.directory = directory;
  }

  @Override
  public Messages pushAll() {
    Messages messages = new Messages("directory", 
        "Pushing files from the following directory/subdirectories: '" + this.directory + "'.", null);
    messages.setStatus(AbstractMessage.Status.SUCCESS);

    List<File> files = new ArrayList<File>();

    buildFilelistRecursively(files, new File(directory));

    try {
      // If the property is unset, bucketName is null and createBucket fails; any exception here
      // becomes a single ERROR message and no file is pushed.
      String bucketName = PropertiesManager.getProperties().getProperty("com.evrinex.bucket");
      // one bucket is used for all the files
      createBucket(bucketName);

    } catch (Exception e) {
      messages.setStatus(AbstractMessage.Status.ERROR);
      S3Message s3Message = new S3Message("encoding", "directory encoding", null, AbstractMessage.Status.ERROR, e);
      s3Message.setHref(this.directory);
      messages.addMessage(s3Message);
      return messages;
    }
    
    for (File file : files) {

      InputStream inputStream = null;
      try {
        inputStream = new FileInputStream(file);
        // directory part of the absolute path, without a drive prefix or root slash
        String path = file.getAbsolutePath().substring(0,file.getAbsolutePath().lastIndexOf(file.getName()));
        // A drive-letter path such as C:\data\x\ loses its first three characters, giving data\x\,
        // and the backslashes then become slashes, so the key is data/x/ followed by the file
        // name.
        if(path.contains(":"))
          path = path.substring(3);
        path = path.replace("\\", "/");
        // On Unix /home/u/d/ becomes home/u/d/, so object keys do not start with a slash.
        if(path.startsWith("/"))
          path = path.substring(1);
        
        // The key keeps the full absolute directory, not a path relative to the pushed directory.
        S3Message s3Message = pushFile(inputStream, path+file.getName(), file.length());
        s3Message.setOldHref(file.getAbsolutePath());
        // A failed push result marks the whole report ERROR but, unlike an exception, lets the
        // loop go on to the next file.
        if (s3Message.getStatus() == AbstractMessage.Status.ERROR) {
          messages.setStatus(AbstractMessage.Status.ERROR);
        }
        messages.addMessage(s3Message);
            
      } catch (Exception e) {
        messages.setStatus(AbstractMessage.Status.ERROR);
        S3Message s3Message = new S3Message("encoding", "directory encoding", null, AbstractMessage.Status.ERROR, e);
        s3Message.setHref(file.getAbsolutePath());
        messages.addMessage(s3Message);
        LOGGER.error("Error reading directory: '" + this.directory + "'", e);
        return messages;
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
          }
        }
      }
    }

    return messages;
  }

  @SuppressWarnings("unchecked")
  private void buildFilelistRecursively(List files, File directory) {
    if (directory.isDirectory()) {

      File[] directoryFiles = directory.listFiles();
      for (int i = 0; i < directoryFiles.length; i++) {
        if (directoryFiles[i].isDirectory()) {
          this.buildFilelistRecursively(files, directoryFiles[i]);
        } else {
          files.add(directoryFiles[i]);
        }
      }
    } else {
      files.add(directory);
    }
  }
}
