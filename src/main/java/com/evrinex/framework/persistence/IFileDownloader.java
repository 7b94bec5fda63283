package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public interface IFileDownloader {

    /**
     * The download method is used to download a file. It returns a byte array to be used
     * in the application logic.
     * 
     * @param uri
     *            The complete location of the key being requested of the form s3://[bucket]/[path to
     *            file]
     * @return byte[] The file bytes
     * @throws PersistenceException
     *             also the FileNotFound exception
     */
    public byte[] download(String uri) throws FileNotFoundException, PersistenceException;

    /**
     * This method is used to download a file. It returns an InputStream to be used in
     * the application logic.
     * 
     * @param uri
     *            The complete location of the key being requested of the form s3://[bucket]/[path
     *            to file]
     * @return InputStream The file stream
     * @throws PersistenceException
     *             also the FileNotFound exception
     ****************************************************************************/
    public InputStream downloadAsStream(String uri) throws PersistenceException;

    /**
     * This method is used to retrieve the fileNames of files from the given folderURI.
     * 
     * @param folderURI
     *            The complete location of the key being requested in the form
     *            s3://[bucket]/[path to file]
     * @return List<String> containing the fileURIs of the form s3://[bucket]/[path to file]
     * @throws PersistenceException
     *             also the FileNotFound exception
     ****************************************************************************/
    public List<String> getFileIdentifiers(String folderURI) throws FileNotFoundException,
            PersistenceException;

    /****************************************************************************
     * This method is used to read the file metadata and pass it to the given action.
     * 
     * @param uri
     *            The complete location of the key being requested in the form s3://[bucket]/[path
     *            to file]
     * @param action
     *            an action to process each file
     * @throws PersistenceException
     *             Thrown when the metadata cannot be read.
     ****************************************************************************/
    public void getFileInfo(String uri, FileAction action) throws PersistenceException;
}
