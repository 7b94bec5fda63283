/*
 * Presents the files matched by FileUtil.getFilesFromLocation as one continuous byte stream. Files
 * are opened one at a time in the set's order, and the next is opened when the current one is
 * exhausted. files holds the matches, fileIterator the position in them and currentStream the open
 * file. init fills the set and rewinds, and reset calls it to start over from the first file.
 */
package com.evrinex.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This class is used to concatenate a list of input stream and support reset.
 */
public class FileSystemInputStream extends InputStream {

    private static final Logger LOGGER = Logger.getLogger(FileSystemInputStream.class);

    private final String fileLocation;
    private final String filter;
    private final boolean isContained;
    /**
     * Ordered by File's natural path order. Re-adding the same files on reset creates no
     * duplicates, while newly matched files join the set.
     */
    TreeSet<File> files = new TreeSet<File>();
    Iterator fileIterator;
    private InputStream currentStream;

    public FileSystemInputStream(String pFileLocation) throws IOException {
        this(pFileLocation, null, false);
    }

    /**
     * filter and pIsContained are passed on to the name filter in FileUtil; subfolders are not
     * searched, because init passes false.
     */
    public FileSystemInputStream(String pFileLocation, String filter, boolean pIsContained) throws IOException {
        fileLocation = pFileLocation;
        this.filter = filter;
        isContained = pIsContained;
        init();
    }

    /**
     * On reset the open file is closed first. Nulling fileIterator makes getStream restart from
     * the first file on the next read.
     */
    private void init() throws IOException {
        if (!files.isEmpty()) {
            if (currentStream != null) {
                try {
                    currentStream.close();
                } catch (IOException ioe) {
                  // ignore        
                }
            }
            currentStream = null;
        }
        int index = 0;
            files.addAll(FileUtil.getFilesFromLocation(fileLocation, filter, isContained, false));
        fileIterator = null;
   }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#reset()
     */
    public synchronized void reset() throws IOException {
        init();
    }

    /**
     * Closes only the current file; the iterator keeps its place, so a later read continues with
     * the next file.
     */
    @Override
    public void close() throws IOException {
        resetStream();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        InputStream stream = null;
        int intRead = -1;
        // An empty or finished file returns -1, so it is closed and the next one is tried. The
        // caller sees -1 only once no file remains.
        while ((stream = getStream()) != null && (intRead = stream.read()) == -1) {
            resetStream();
        }
        return intRead;
    }

    private InputStream getStream() throws IOException {
        // The iterator is created lazily so that iteration starts from the beginning of whatever
        // init has just filled.
        if (fileIterator == null) {
            fileIterator = files.iterator();
        }
        if (currentStream == null && fileIterator.hasNext()) {
            File file = (File) fileIterator.next();
            currentStream = new FileInputStream(file);
            LOGGER.info("Retrieving FileSystemInputStream: " + file.getCanonicalPath());
        }
        return currentStream;

    }

    private void resetStream() throws IOException {
        if (currentStream != null) {
            currentStream.close();
        }
        currentStream = null;
    }
}
