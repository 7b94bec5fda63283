/*
 * Static file helpers built around FileReadWriteLock: rename, the delete methods and writeToFile
 * take the write lock for a path, readFromFile takes the read lock, and each releases it in a
 * finally block. Several methods move file content over data streams as an int or long length
 * prefix followed by the bytes. Each prefixed writer has readers that expect the same prefix
 * width, and chunk sizes come from the read-buffer property. getFilesFromLocation turns a location
 * pattern into a sorted set of files, using GeneralFilter for names, FileComparator for order and
 * fillFiles for subfolders.
 */
package com.evrinex.framework.util;

import com.evrinex.framework.Constants;
import com.evrinex.framework.threads.FileReadWriteLock;
import com.evrinex.framework.threads.RWLock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class FileUtil {

    private static final Logger LOGGER = Logger.getLogger(FileUtil.class);

    /**
     * Creates every missing parent directory of the path. The file itself is not created, and the
     * mkdirs result is not checked; the stream-to-file readers call this when their first open
     * fails.
     */
    public static synchronized void makeDirFromFileName(String pFileName) throws IOException {
        // Get parent dir from file name.
        File file = new File(pFileName);
        File folder = file.getParentFile();
        folder.mkdirs();
    }
    
    /**
     * Rename file with original file name as absolute path and create new file with new file name.
     */
    public static void renameFile(String pFileNameWithAbsolutePath, String pNewFileName) throws IOException {

        boolean result = true;

        File file = new File(pFileNameWithAbsolutePath);
        DataOutputStream output = null;

        // acquire lock on this file for writing
        RWLock lock = FileReadWriteLock.getWriteLock(pFileNameWithAbsolutePath);

        try {
            // renameTo reports failure only through a false result. That is turned into an
            // exception so the caller gets an IOException carrying the message. The write lock
            // covers the source path only.
            if (!file.renameTo(new File(pNewFileName))) {
                throw new RuntimeException("Renaming of " + pFileNameWithAbsolutePath + "to" + pNewFileName + " failed");
            }
        } catch (Exception e) {
            result = false;
            throw new IOException(e.getMessage());
        }

        finally {
            try {
                if (output != null) {
                    output.close();
                }
                FileReadWriteLock.releaseLock(lock);
            }

            catch (Exception ex) {
                // Reached if the close or the first release throws; the release is attempted again
                // so the lock is not left held.
                FileReadWriteLock.releaseLock(lock);
                Logger.getLogger(FileUtil.class).error("Unable to close the file:" + file.getAbsolutePath(), ex);
            }
        }
    }

    /**
     * Recursively delete file/folder.
     */
    private static void _internalDeleteFileRecursive(String pFileNameWithAbsolutePath) throws IOException {
        // Depth-first: a directory's children go before the directory itself, because File.delete
        // cannot remove a non-empty directory. A delete that returns false is not reported. Only
        // exceptions raised during the walk are logged and rethrown as IOException.
        File file = new File(pFileNameWithAbsolutePath);

        try {
            if (file.isDirectory()) {
                // clear dir
                File[] files = file.listFiles();

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        _internalDeleteFileRecursive(files[i].getAbsolutePath());
                    } else {
                        files[i].delete();
                    }
                }
            }

            // remove dir
            file.delete();
        }

        catch (Exception e) {
            LOGGER.error("File could not be deleted: '" + pFileNameWithAbsolutePath + "'.", e);

            throw new IOException(e.getMessage());
        }
    }

    /**
     * Recursively delete file/folder.
     */
    public static void deleteFileRecursive(String pFileNameWithAbsolutePath) throws IOException {
        // Null or empty paths are ignored. The write lock is taken for the top path only, not for
        // each entry removed beneath it.
        if(StringUtil.isEmpty(pFileNameWithAbsolutePath)) {
            return;
        }
        // acquire lock on this file for writing
        RWLock lock = FileReadWriteLock.getWriteLock(pFileNameWithAbsolutePath);
        try {
            _internalDeleteFileRecursive(pFileNameWithAbsolutePath);
        }
        finally {
            FileReadWriteLock.releaseLock(lock);
        }
    }

    /**
     * Delete file from local store. If the path specifies a directory then delete all the files inside the directory
     * and then delete the directory
     */
    public static void deleteFile(String pFileNameWithAbsolutePath) throws IOException {
        // Null or empty paths are a no-op.
        if(StringUtil.isEmpty(pFileNameWithAbsolutePath)) {
            return;
        }
        boolean result = true;
        File file = new File(pFileNameWithAbsolutePath);
        DataOutputStream output = null;

        // acquire lock on this file for writing
        RWLock lock = FileReadWriteLock.getWriteLock(pFileNameWithAbsolutePath);

        try {
            // Removes one level only. A non-empty subdirectory makes its delete return false, and
            // the method then fails; children already removed stay deleted.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].delete()) {
                        throw new RuntimeException("deletion of " + pFileNameWithAbsolutePath + " failed. File "
                                + files[i].getName() + " could not be deleted");

                    }
                }

            }
            // For a directory this succeeds only if every child above was removed.
            if (!file.delete()) {
                throw new RuntimeException("deletion of " + pFileNameWithAbsolutePath + " failed");
            }
        } catch (Exception e) {
            // Both a false delete and any other exception end here and reach the caller as an
            // IOException with the original message.
            LOGGER.error("File could not be deleted: '" + pFileNameWithAbsolutePath + "'.", e);

            result = false;
            throw new IOException(e.getMessage());
        }

        finally {
            try {
                if (output != null) {
                    output.close();
                }
            }

            catch (Exception ex) {
                Logger.getLogger(FileUtil.class).error("Unable to close the file:" + file.getAbsolutePath(), ex);
            }

            FileReadWriteLock.releaseLock(lock);
        }
    }

    
    /**
     * Reads the whole file without taking the file lock.
     */
    public static byte[] readFromFileNew(String pFileName) throws IOException {
        return readFromFileNew(new File(pFileName));
    }

    public static byte[] readFromFileNew(File pFileName) throws IOException {
    	return readFromFileNew(pFileName, 0, 0);
    }
    
    /**
     * Reads up to maxSize bytes from offset into data starting at index 0 and returns the count,
     * clamped to what the file holds past offset. A 100-byte file with offset 90 and maxSize 50
     * yields 10. data must have room for the returned count, and readFully throws EOFException if
     * the file shrinks after length() is taken.
     */
    public static int readFromFileNew(File pFileName, int offset, int maxSize, byte[] data) throws IOException {
    	RandomAccessFile file = null;
    	try {
    		int fileLength = (int)pFileName.length();
    		if (fileLength < offset + maxSize) {
    			maxSize = fileLength - offset;
    		}    		
    		file = new RandomAccessFile(pFileName, "r");			
    		file.skipBytes(offset);
    		file.readFully(data, 0, maxSize);
    		return maxSize;
    	}
    	finally {
    		if (file != null) file.close();
    	}
    }

    /**
     * Allocates an array of the file length, capped at maxSize when maxSize is positive (0 means
     * no cap), then fills it from offset onward. A 100-byte file with offset 10 and maxSize 40
     * yields bytes 10 to 49. Because the array size is not reduced by offset, offset plus that
     * size must stay within the file or readFully throws EOFException.
     */
    public static byte[] readFromFileNew(File pFileName, int offset, int maxSize) throws IOException {
    	byte[] content = null;
    	RandomAccessFile file = null;
    	try {
    		file = new RandomAccessFile(pFileName, "r");
    		int contentLen = (int)file.length();
    		if (maxSize > 0 && contentLen > maxSize) {
    			contentLen = maxSize;
    		}
    		content = new byte[contentLen];
    		if (offset > 0) file.skipBytes(offset);
    		file.readFully(content);
    	}
    	finally {
    		if (file != null) file.close();
    	}
    	return content;
	}
    

    /**
     * Reads the whole file under the read lock.
     */
    public static byte[] readFromFile(File pFileName) throws IOException {
        return readFromFile(pFileName, true);
    }

    /**
     * Read from local file and return the content as byte array. Optionally take "file lock" on the file to make it
     * thread safe.
     */
    public static byte[] readFromFile(File pFileName, boolean useLock) throws IOException {
        FileInputStream fs = null;
        byte[] content = null;

        String filePath = pFileName.getAbsolutePath();

        // acquire lock on this file for reading
        RWLock lock = null;

        // The lock is keyed by absolute path, the same key writeToFile uses for that file.
        if (useLock) {
            lock = FileReadWriteLock.getReadLock(filePath);
        }

        try {
            // The array is sized from one length() call. The loop fills it until that many bytes
            // arrive or read returns -1, in which case the unread tail stays zero.
            int len = (int) pFileName.length();
            content = new byte[len];
            fs = new FileInputStream(pFileName);
            int bytesRead = 0;
            int offset = 0;
            while (len > 0 && (bytesRead = fs.read(content, offset, len)) > 0) {
                len -= bytesRead;
                offset += bytesRead;
            }
        }

        finally {

            // The lock is released before the stream is closed, and a close failure is logged
            // rather than thrown.
            if (useLock) {
                FileReadWriteLock.releaseLock(lock);
            }

            if (fs != null) {
                try {
                    fs.close();
                }

                catch (Exception e) {
                    Logger.getLogger(FileUtil.class).error("Unable to close the file:" + pFileName.getAbsolutePath(), e);
                }
            }
        }

        return content;
    }
    

    /**
     * Streams the file in chunks of the configured read-buffer size, shrunk to the file length,
     * and flushes after each chunk. No length prefix is written, and dos is left open. A
     * 10000-byte file with a 4096 buffer goes out as 4096, 4096 and 1808 bytes; an empty file
     * writes nothing.
     */
    public static void readFromFileWriteToOutputStream(File file, OutputStream dos) throws IOException {
      FileInputStream fs = null;
      byte[] content = null;
      try 
      {
        long fileLen = file.length();
        int readLen = PropertiesManager.getProperties().getIntProperty(Constants.PROP_READ_BUFFER_SIZE, Constants.PROP_READ_BUFFER_SIZE_DEFAULT);
        if (fileLen < readLen) {
          readLen = (int) fileLen;
        }
        content = new byte[readLen];
        fs = new FileInputStream(file);
        int bytesRead = 0;
        int offset = 0;
        // readLen shrinks to the remaining count, so no more than the length taken at the start is
        // read.
        while (fileLen > 0 && (bytesRead = fs.read(content, 0, readLen)) > 0) {
          fileLen -= bytesRead;
          if (fileLen < readLen) {
            readLen = (int) fileLen;
          }
            dos.write(content, 0, bytesRead);
            dos.flush();
        }
      } 
      finally {
        if (fs != null) try {
          fs.close();
        } 
        catch (Exception e) {
          Logger.getLogger(FileUtil.class).error("Unable to close the file:" + file.getAbsolutePath(), e);
        }
      }
    }
    
    /**
     * Uses the same chunking but writes file.length() as an 8-byte prefix first, for
     * readFromInputStreamAsLong or readFromInputStreamWriteToFileAsLong. After each chunk a fresh
     * buffer sized to the remaining bytes is allocated.
     */
    public static void readFromFileWriteToDataOutputStreamAsLong(File file, DataOutputStream dos) throws IOException {
    	FileInputStream fs = null;
    	byte[] content = null;
    	try 
    	{
    		long len = file.length();
    		int readLen = PropertiesManager.getProperties().getIntProperty(Constants.PROP_READ_BUFFER_SIZE, Constants.PROP_READ_BUFFER_SIZE_DEFAULT);
       		if (len < readLen) {
       			readLen = (int) len;
        	}
       		dos.writeLong(len);
        	content = new byte[readLen];
        	fs = new FileInputStream(file);
        	int bytesRead = 0;
        	int offset = 0;
	        while (len > 0 && (bytesRead = fs.read(content, 0, readLen)) > 0) {
	        	len -= bytesRead;
	        	if (len < readLen) {
	        		readLen = (int) len;
	        	}
	            dos.write(content, 0, bytesRead);
	            dos.flush();
	            content = new byte[readLen];
	        }
    	}
    	finally {
    		if (fs != null) try {
                    fs.close();
            }

            catch (Exception e) {
                    Logger.getLogger(FileUtil.class).error("Unable to close the file:" + file.getAbsolutePath(), e);
            }
    	}
    }
    /**
     * Int-prefixed counterpart for readFromInputStream and readFromInputStreamWriteToFile. The
     * length is cast to int, so the file must be under Integer.MAX_VALUE bytes for the prefix to
     * hold its real size.
     */
    public static void readFromFileWriteToDataOutputStream(File file, DataOutputStream dos) throws IOException {
    	FileInputStream fs = null;
    	byte[] content = null;
    	try 
    	{
    		int len = (int) file.length();
    		int readLen = PropertiesManager.getProperties().getIntProperty(Constants.PROP_READ_BUFFER_SIZE, Constants.PROP_READ_BUFFER_SIZE_DEFAULT);
       		if (len < readLen) {
       			readLen = len;
        	}
       		dos.writeInt(len);
        	content = new byte[readLen];
        	fs = new FileInputStream(file);
        	int bytesRead = 0;
        	int offset = 0;
	        while (len > 0 && (bytesRead = fs.read(content, 0, readLen)) > 0) {
	        	len -= bytesRead;
	        	if (len < readLen) {
	        		readLen = len;
	        	}
	            dos.write(content, 0, bytesRead);
	            dos.flush();
	            content = new byte[readLen];
	        }
    	}
    	finally {
    		if (fs != null) try {
                    fs.close();
            }

            catch (Exception e) {
                    Logger.getLogger(FileUtil.class).error("Unable to close the file:" + file.getAbsolutePath(), e);
            }
    	}
    }
    
    /**
     * Reads a long prefix and rejects lengths that cannot index an array before any content is
     * read.
     */
    public static byte[] readFromInputStreamAsLong(DataInputStream dis) throws IOException {
        long size = dis.readLong();
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IOException("Invalid content length: " + size);
        }
        return readContent(dis, (int) size);
    }
    
    /**
     * Reads an int prefix; readContent rejects negative values.
     */
    public static byte[] readFromInputStream(DataInputStream dis) throws IOException {
    	int size = dis.readInt();
        return readContent(dis, size);
    }

    /**
     * Reads exactly size bytes into a buffer that starts at no more than 8192 and doubles, capped
     * at size, only as data arrives. A large prefix therefore allocates nothing up front; size
     * 20000 grows 8192 to 16384 to 20000. Every step caps at size, so the result is exactly size
     * long. Size 0 gives an empty array, and a stream that ends early raises EOFException with
     * both counts.
     */
    private static byte[] readContent(DataInputStream dis, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid content length: " + size);
        }
        byte[] content = new byte[Math.min(size, 8192)];
        int offset = 0;
        while (offset < size) {
            if (offset == content.length) {
                byte[] larger = new byte[(int) Math.min((long) size, 2L * content.length)];
                System.arraycopy(content, 0, larger, 0, offset);
                content = larger;
            }
            int read = dis.read(content, offset, content.length - offset);
            if (read <= 0) {
                throw new EOFException("Stream ended after " + offset + " of " + size + " bytes");
            }
            offset += read;
        }
        return content;
    }
  
    /**
     * Copies one long-prefixed record into outputFileName and returns the number of bytes written.
     * A prefix of zero or less returns 0 without creating the file. If the stream ends early, the
     * loop stops and the shorter count is returned without an error.
     */
    public static int readFromInputStreamWriteToFileAsLong(DataInputStream dis, String outputFileName) throws IOException {
    	int read = 0;
    	
    	long len = dis.readLong();
    	if (len <= 0) {
    		return 0;
    	}
    	int readLen = PropertiesManager.getProperties().getIntProperty(Constants.PROP_READ_BUFFER_SIZE, 
    	                                                               Constants.PROP_READ_BUFFER_SIZE_DEFAULT);
		if (len < readLen) {
		    readLen = (int)len;
		}
    	byte[] content = new byte[readLen];
    	int bytesRead = 0;
    	FileOutputStream fos = null;
    	try {
    		// Opening throws FileNotFoundException when the parent directory is missing; the
    		// directories are then created and the open is retried once.
    		try {
    			fos = new FileOutputStream(outputFileName);	
    		} catch (	FileNotFoundException fne) {
    				//Create 
    			makeDirFromFileName(outputFileName);	
    			fos = new FileOutputStream(outputFileName);
    		}
    		    		    		
    		while (true) {
    			if (len <=0) {
    				break;
    			}
    			if ((bytesRead=dis.read(content, 0, readLen)) <=0) {
    				break;
    			}
    			len -= bytesRead;
    			read += bytesRead;
				// readLen never exceeds the bytes still owed, so the loop never consumes data
				// belonging to a following record on the same stream.
				if (len < readLen) {
					readLen = (int)len;
				}
				fos.write(content, 0, bytesRead);
			}
          
    	}
    	finally {
    		// Runs even when reading fails, so a partly written file is flushed and closed, not
    		// removed.
    		if (fos != null) {
    			fos.flush();
    			fos.close();
    		}
    	}
 
    return read;
    }

    /**
     * Int-prefixed counterpart. Negative lengths throw, and unlike the long variant a zero length
     * still opens and truncates the output, leaving an empty file.
     */
    public static int readFromInputStreamWriteToFile(DataInputStream dis, String outputFileName) throws IOException {
        int read = 0;
        int len = dis.readInt();
        if (len < 0) {
            throw new IOException("Invalid content length: " + len);
        }
        int readLen = PropertiesManager.getProperties().getIntProperty(Constants.PROP_READ_BUFFER_SIZE, 
                                                                       Constants.PROP_READ_BUFFER_SIZE_DEFAULT);
        if (len < readLen) {
            readLen = len;
        }
        byte[] content = new byte[readLen];
        int bytesRead = 0;
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(outputFileName);
            } catch ( FileNotFoundException fne) {
                //Create 
                makeDirFromFileName(outputFileName); 
                fos = new FileOutputStream(outputFileName);
            }

            while (true) {
                if (len <=0) {
                    break;
                }
                if ((bytesRead=dis.read(content, 0, readLen)) <=0) {
                    break;
                }
                len -= bytesRead;
                read += bytesRead;
                if (len < readLen) {
                    readLen = len;
                }
                fos.write(content, 0, bytesRead);
            }

        }
        finally {
            if (fos != null) {
                fos.flush();
                fos.close();
            }
        }

        return read;
    }

    /**
     * Return List of files in sorted order based on filter
     */
    public static SortedSet<File> getFilesFromLocation(String pLocation, String pFilter, boolean pIsContained,
            boolean pIsCheckSubfolders) throws IOException {
        // Sorted by absolute path through FileComparator, so entries with the same absolute path
        // collapse into one.
        SortedSet<File> files = new TreeSet(new FileComparator());
        int index = 0;
        // A location containing a dot, with no trailing slash or wildcard, is either a
        // folder-plus-extension pattern or a single file, added without an existence check.
        // Anything else is a directory. So /data/readme is listed as a directory, while a
        // directory given as /data/v1.2 is taken as a file.
        if ((!pLocation.contains("*.*")) && (!pLocation.endsWith("/*")) && (!pLocation.endsWith("\\*"))
                && (!pLocation.endsWith("/")) && (!pLocation.endsWith("\\")) && pLocation.contains(".")) {
            if (pLocation.contains("/*.") || pLocation.contains("\\*.")) {
                // Folder + file extension
                index = pLocation.indexOf("/*.");
                if (index == -1) {
                    index = pLocation.indexOf("\\*.");
                }
                File folder = new File(pLocation.substring(0, index));
                // extension
                String extension = pLocation.substring(pLocation.indexOf(".", index) + 1, pLocation.length());
                fillFiles(files, folder.listFiles(new GeneralFilter(pFilter, extension, pIsContained)), extension,
                        pFilter, pIsContained, pIsCheckSubfolders);

            } else {
                // Just the file
                files.add(new File(pLocation));
            }
        } else {
            // dir or dir/*. or dir/*
            index = pLocation.indexOf("/*");
            if (index == -1) {
                index = pLocation.indexOf("\\*");
                if (index == -1) {
                    // Folder without wildcard
                    index = pLocation.length();
                }
            }
            File folder = new File(pLocation.substring(0, index));
            // No extension here, so only the name filter applies.
            fillFiles(files, folder.listFiles(new GeneralFilter(pFilter, null, pIsContained)), null, pFilter,
                    pIsContained, pIsCheckSubfolders);
        }

        return files;
    }

    private static void fillFiles(SortedSet<File> files, File[] list, String pExtension, String pFilter,
            boolean pIsContained, boolean pIsCheckSubfolders) throws IOException {
        for (int i = 0; i < list.length; i++) {
            if (list[i].isFile()) {
                files.add(list[i]);
            } else if (pIsCheckSubfolders) {
                String name;
                if (pExtension != null) {
                    name = "*." + pExtension;
                } else {
                    name = "*";
                }
                files.addAll(getFilesFromLocation(list[i] + "/" + name, pFilter, pIsContained, pIsCheckSubfolders));
            }
        }
    }

    /**
     * Main test method
     */
    public static void main(String argv[]) throws IOException {
        // Lists XML files under a directory and its subfolders, as a manual check.
        SortedSet<File> files = getFilesFromLocation("/data/partatom/initial/*.xml", null, true, true);
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            File name = (File) iterator.next();
            System.out.println("File name: " + name.getPath());
        }
        System.out.println("test done");
    }

    /**
     * Implements FilenameFilter to filter incoming files.
     */
    private static class GeneralFilter implements FilenameFilter {
        private String filter;
        private String extension;
        private boolean isContained;

        public GeneralFilter(String pFilter, String pExtension, boolean pIsContained) {
            filter = pFilter;
            extension = pExtension;
            isContained = pIsContained;
        }

        /**
         * Names without a dot are always accepted, which lets plain subdirectory names reach
         * fillFiles. For other names the filter is a substring test: kept when isContained is
         * true, excluded otherwise. The extension test is a plain endsWith. With filter "tmp" and
         * isContained false, a.tmp.xml is rejected and a.xml accepted.
         */
        public boolean accept(File dir, String name) {
            boolean retBool = true;
            if (name.contains(".")) {

                // Apply name filter
                if (filter != null) {
                    if (isContained) {
                        // Include if name contains filter string
                        retBool = name.contains(filter);
                    } else {
                        // Include if name does not contain filter string
                        retBool = !name.contains(filter);
                    }
                }

                // Apply extension filter e.g., "xml"
                if (extension != null) {
                    retBool = retBool && name.endsWith(extension);
                }
            }

            return retBool;
        }
    }

    /**
     * Compare two files using their absolute file name in order to sort files in ascending order.
     */
    private static class FileComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            File file1 = (File) o1;
            File file2 = (File) o2;
            // Case-sensitive string order of absolute paths; equal paths compare as 0, which is
            // how the set drops duplicates.
            return file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
        }
    }

    /**
     * Write binary content to the file with the given file name in a thread safe manner. Optionally specify whether to
     * append to a previously existed file.
     */
    public static void writeToFile(File file, byte[] pContent, boolean pAppendMode, boolean writeRecLen)
            throws IOException {

        DataOutputStream output = null;

        // acquire lock on this file for writing
        RWLock lock = FileReadWriteLock.getWriteLock(file.getAbsolutePath());

        try {
            // Append mode adds to an existing file; otherwise the file is truncated.
            if (pAppendMode) {
                output = new DataOutputStream(new FileOutputStream(file, true));
            } else {
                output = new DataOutputStream(new FileOutputStream(file));
            }

            // The optional prefix is DataOutputStream's 4-byte big-endian int, the format
            // readFromInputStream reads back. Appending with it builds a file of consecutive
            // length-prefixed records.
            if(writeRecLen) {
                output.writeInt(pContent.length);
            }
            output.write(pContent);
            output.flush();

        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            }

            catch (Exception ex) {
                // A close failure is rethrown as IOException, and the inner finally still releases
                // the lock.
                throw new IOException(ex.getMessage());
            }

            finally {
                FileReadWriteLock.releaseLock(lock);
            }
        }
    }
}
