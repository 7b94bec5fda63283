package com.evrinex.plato.partatom;

import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.profile.Company;

/**
 * Maps a feedid to its part atom storage location and moves the file's bytes through the
 * FileFactory downloader and uploader.
 */
public class PartAtomUtils {
    public static final String PART_ATOM_ERROR_FILE_EXTENSION = ".error";

    /**
     * Get the part atom file in the byte form
     * 
     * @param feedid
     *            feedid of the part atom file to be retrieved
     * @return byte form of the part atom file
     * @throws IllegalArgumentException
     *             if no feedid is supplied
     * @throws Exception
     *             otherwise
     */
    public static byte[] getPartAtomStream(String feedid) throws Exception {
        byte[] partAtomBytes = null;
        IFileDownloader fileDownloader = null;
        // get the full file name including the path
        String fileIdentifier = getPartAtomFileName(feedid);
        // getPartAtomFileName has already thrown IllegalArgumentException for an empty feedid,
        // unwrapped, before this check runs.
        if (fileIdentifier != null && fileIdentifier.length() > 0) {
            try {
                fileDownloader = FileFactory.getDownloaderInstance();

                partAtomBytes = fileDownloader.download(fileIdentifier);

                fileDownloader = null;
            } catch (Exception e) {
                partAtomBytes = null;
                throw new Exception("Exception caught while downloading part atom file", e);
            } finally {
                fileDownloader = null;
            }
        } else {
            throw new Exception("Part atom file could not be found for user");
        }

        return partAtomBytes;
    }

    /**
     * Upload the part atom file
     * 
     * @param partAtomBytes
     *            part atom bytes array
     * @param feedid
     *            feedid of the part atom file
     * @throws IllegalArgumentException
     *             if no feedid or empty partAtomBytes is supplied
     * @throws Exception
     *             otherwise
     */
    public static void uploadPartAtom(byte[] partAtomBytes, String feedid) throws Exception {
        // Null or empty bytes are rejected before the feedid is looked at, so this
        // IllegalArgumentException wins when both are bad.
        if (partAtomBytes != null && partAtomBytes.length > 0) {
            // get the full file name including the path
            String fileIdentifier = null;
            fileIdentifier = PartAtomUtils.getPartAtomFileName(feedid);
            if (fileIdentifier != null && fileIdentifier.length() > 0) {
                IFileUploader uploader = null;
                try {
                    uploader = FileFactory.getUploaderInstance();

                    uploader.upload(fileIdentifier, partAtomBytes);
                    uploader = null;
                } catch (Exception e) {
                    throw new Exception("Exception caught while uploading part atom file", e);
                } finally {
                    uploader = null;
                }
            } else {
                throw new Exception("Part atom file could not be found for user");
            }
        } else {
            throw new IllegalArgumentException("Input part atom bytes are invalid");
        }
    }

    /**
     * Returns the part atom file name
     * 
     * @param feedid
     *            feedid of part atom file
     * @return file full name
     * @throws IllegalArgumentException
     *             if no feedid is supplied
     * @throws Exception
     *             otherwise
     */
    public static String getPartAtomFileName(String feedid) throws IllegalArgumentException, Exception {
        // Checked before the try so the caller gets IllegalArgumentException rather than the plain
        // Exception built in the catch.
        if (StringUtil.isEmpty(feedid)) {
            throw new IllegalArgumentException("feedid is empty");
        }
        try {
            StringBuilder strBuffer = new StringBuilder();
            strBuffer.append(getPartAtomPath(feedid));

            // The separator is added only if the folder path lacks one, e.g. ".../a1" becomes
            // ".../a1/b2.xml" with no doubled slash.
            if (!strBuffer.toString().endsWith("/")) {
                strBuffer.append("/");
            }
            // The folder uses feedidHashed(feedid, true) and the file name uses
            // feedidHashed(feedid, false); changing either flag moves the location every read and
            // write resolves to.
            strBuffer.append((Company.feedidHashed(feedid, false) + ".xml"));
            return strBuffer.toString();
        } catch (Exception e) {
            // Only the message survives; the original exception type and stack trace are dropped.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns the path of the folder where the part atom file is present
     * 
     * @param feedid
     *            feedid of part atom file
     * @return path of the part atom folder for the feedid
     * @throws IllegalArgumentException
     *             if no feedid is supplied
     * @throws Exception
     *             otherwise
     */
    public static String getPartAtomPath(String feedid) throws IllegalArgumentException, Exception {
        if (StringUtil.isEmpty(feedid)) {
            throw new IllegalArgumentException("feedid is empty");
        }
        try {
            StringBuilder sb = new StringBuilder();
            // PathUtil segments are joined with no separator between them, so each must carry its
            // own; a slash is inserted only before the hashed feedid.
            sb.append(PathUtil.getDataPath());
            sb.append(PathUtil.getPartAtomPath());
            sb.append(PathUtil.getSpmtPath());
            sb.append(PathUtil.getUploadedPath());
            sb.append("/");
            sb.append(Company.feedidHashed(feedid, true));
            return sb.toString();
        } catch (EncodingException ee) {
            throw new Exception(ee.getMessage());
        }
    }
}
