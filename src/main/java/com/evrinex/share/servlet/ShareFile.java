package com.evrinex.share.servlet;

import com.evrinex.framework.compress.CompressUtils;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.BufferedEntryWriter;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.share.common.ShareConstants;
import com.evrinex.share.common.ShareResponse;
import com.evrinex.share.servlet.exception.InvalidDesignFileException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Servlet that handles the CAD product file upload to the backend server.
 * 
 */
// PMD Rule Suppressed for the below:
// The IOUtils.close method in the below class causes this error.
@SuppressWarnings("PMD.CloseResource")
public class ShareFile extends HttpServlet {

    /**
     * This specifies the max size limit of the upload file size
     */
    public static final int MAX_UPLOAD_FILE_SIZE_IN_MB = PropertiesManager.getProperties()
            .getIntProperty("com.evrinex.share.servlet.sharefile.maxsize.inmb", 5);

    private final static Logger LOGGER = Logger.getLogger(ShareFile.class);

    /**
     * The folder structure where application data is uploaded for access by other application servers.
     */
    private final static String UPLOADED = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir")
            + PropertiesManager.getProperties().getProperty("hosted.data.dir")
            + PropertiesManager.getProperties().getProperty("com.evrinex.share.uploaded");

    private final static String PART_ATOM_FILE_EXTN = ".xml";
    private final static String REVIT_FILE_EXTN = ".rfa";
    private final static String ACAD_FILE_EXTN = ".dwg";
    private final static String UPLOADED_ZIP_PACKAGE_NAME_PREFIX = "CADProductUploadedPackage";
    /**
     * The product is computed in int and then widened to long; the default of 5 MB gives 5 * 1024
     * * 1024 = 5,242,880 bytes.
     */
    private final static long MAX_UPLOAD_FILE_SIZE_IN_BYTES = MAX_UPLOAD_FILE_SIZE_IN_MB * 1024 * 1024;
    private final static String MAX_FILE_SIZE_PAGE = PropertiesManager.getProperties().getProperty(
            "com.evrinex.share.servlet.sharefile.maxfilesizepage", "maxFileSize.htm");
    // AutoCAD specific constants.
    private final static String ACAD_VERSION_STR = "$ACADVER";
    private final static Set<String> VALID_AUTOCAD_HEDAERS = new HashSet<String>();
    static {
        String[] headerList = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty(
                "com.evrinex.share.servlet.sharefile.valid.autocad.dwg.headers"), "|");
        // A missing property leaves the set empty, and an empty set turns off the header check in
        // isValidDesignFile, so any non-empty version string passes.
        if (headerList != null && headerList.length > 0) {
            for (String header : headerList) {
                VALID_AUTOCAD_HEDAERS.add(header);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------------------------------------------------
    /**
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    public final void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        String resp = handleRequest(request, response);
        // load our return xml into our output stream for the response handler to write back to the app
        if (resp != null) {
            response.getWriter().println(resp);
        }
        response.getWriter().flush();
    }

    @Override
    public final void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // Multipart uploads arrive by POST, and they are handled the same way as GET.
        doGet(request, response);
    }

    /**
     * Handle all the file upload request sent by the service.
     * 
     * @param request The request object.
     * @return The response XML.
     */
    public String handleRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        LOGGER.info("Begin file share request.");
        ShareResponse resp = new ShareResponse();

        try {
            if (!ServletFileUpload.isMultipartContent(request)) {
                resp.addError("Invalid multi-part request.");
            } else {
                // Handle the upload intent
                String key = null;
                ServletFileUpload upload = new ServletFileUpload();
                // The request-wide cap and the per-file cap share one limit, so a single file near
                // the limit plus form fields can still go over the request cap.
                upload.setSizeMax(MAX_UPLOAD_FILE_SIZE_IN_BYTES);
                upload.setFileSizeMax(MAX_UPLOAD_FILE_SIZE_IN_BYTES);

                FileItemIterator iter = upload.getItemIterator(request);
                while (iter.hasNext()) {
                    FileItemStream item = iter.next();
                    InputStream stream = null;
                    try {
                        stream = item.openStream();
                        if (!item.isFormField()) {
                            // The key is overwritten for each file part, so only the last file
                            // part's key reaches the response. With no file part it stays null,
                            // and the URL carries "token=null".
                            key = storeFiles(stream, resp);
                        }
                    } finally {
                        // Closing a form field's stream without reading it lets the iterator move
                        // on to the next part.
                        IOUtils.close(stream);
                    }
                }

                // Set the resulting URL if available.
                setUrlInReponse(resp, key, false);
            }

        } catch (FileUploadBase.FileSizeLimitExceededException e) {
            // Both size-limit exceptions are subclasses of FileUploadException, so these catches
            // must stay above that one or they become unreachable.
            LOGGER.error("File size exceeded the limit " + MAX_UPLOAD_FILE_SIZE_IN_MB, e);
            // The key is unused when the flag is true; the URL points at the max-file-size page
            // instead of a token.
            setUrlInReponse(resp, "", true);
        } catch (FileUploadBase.SizeLimitExceededException e) {
            LOGGER.error("File size exceeded the limit " + MAX_UPLOAD_FILE_SIZE_IN_MB, e);
            setUrlInReponse(resp, "", true);
        } catch (FileUploadException e) {
            resp.addError("Invalid multi-part request.: " + e.getMessage());
            LOGGER.error(e);
        } catch (InvalidDesignFileException e) {
            LOGGER.error("Invalid design file uploaded", e);
            // A rejected design file gets the same max-file-size page URL as an oversized upload.
            setUrlInReponse(resp, "", true);
        }
        LOGGER.info("End file share request.");

        return resp.toXML();
    }

    /**
     * Handle the zip folders. The zip having any .rfa or .dwg file will be uploaded to the server. Delete the temp
     * folder to zip the files.
     * 
     * @param stream The input stream.
     * @param resp The share response.
     * @return The key set final response.
     * @throws InvalidDesignFileException If the file is an invalid design file.
     */
    private String storeFiles(final InputStream stream, final ShareResponse resp) throws InvalidDesignFileException {
        String key = null;
        String tempUploadFolderPath = null;
        try {
            IFileUploader fileUploader;
            // The same UUID names the temp extraction folder, the upload folder under UPLOADED and
            // the token returned to the client.
            key = UUID.randomUUID().toString();

            // Forward slashes are used throughout so that the later substring after the last "/"
            // yields the bare file name.
            tempUploadFolderPath = System.getProperty("java.io.tmpdir").replace("\\", "/");
            if (!tempUploadFolderPath.endsWith("/")) {
                tempUploadFolderPath += "/";
            }
            tempUploadFolderPath += key + "/";

            // Unzip the files.
            List<String> fileList = CompressUtils.unzip(stream, tempUploadFolderPath,
                    FileFactory.PersistenceType.LOCAL);
            // Archives with at most three entries are uploaded file by file with no packaging.
            // Larger ones go through the metadata and zip path.
            if (fileList.size() <= 3) {
                // For temporary files & autocad files will follow up with the details
                for (String tempFilePath : fileList) {
                    // The match ignores case and has no dot, like isValidDesignFile itself.
                    if (tempFilePath.toLowerCase().endsWith("dwg") || tempFilePath.toLowerCase().endsWith("dxf")) {
                        if (!isValidDesignFile(tempFilePath)) {
                            // Files from earlier iterations are already uploaded when this throws.
                            // The exception is not caught here and reaches handleRequest after the
                            // finally block clears the temp folder.
                            throw new InvalidDesignFileException(tempFilePath + " is an invalid design file");
                        }
                    }

                    String tempFileName = tempFilePath.substring(tempFilePath.lastIndexOf("/") + 1);
                    String filename = String.format("%1$s/%2$s/%3$s", UPLOADED, key, tempFileName);
                    fileUploader = FileFactory.getUploaderInstance();
                    InputStream tempInputStream = null;
                    try {
                        tempInputStream = new FileInputStream(tempFilePath);
                        fileUploader.upload(filename, tempInputStream);
                    } finally {
                        IOUtils.close(tempInputStream);
                    }
                }
            } else {
                separatePackageFilesAndUpload(fileList, tempUploadFolderPath, key);

            }
        } catch (IOException e) {
            // A null key tells the caller that this part failed, and the reason is recorded in
            // resp.
            key = null;
            resp.addError("Server error - Unable to read input stream");
            LOGGER.error(e);
        } catch (PersistenceException ex) {
            key = null;
            resp.addError("Server error - Unable to obtain file persister.");
            LOGGER.error(ex);
        } finally {
            // delete the temp folder.
            try {
                // This runs on success, on failure and on a rejected design file, so extracted
                // files never outlive the request. A failed delete is only logged.
                FileUtil.deleteFileRecursive(tempUploadFolderPath);
            } catch (IOException e) {
                LOGGER.warn(String.format("Exception occured while deleting the temp folder %s", tempUploadFolderPath),
                        e);
            }
        }
        return key;
    }

    /**
     * Check whether its valid Design file or not. Supports only dwg and dxf.
     * 
     * @return true/false.
     */
    private boolean isValidDesignFile(String filePath) {
        // Anything that is not a dwg or dxf file, including an empty path, is treated as valid.
        boolean isValid = true;
        if (StringUtil.isEmpty(filePath)) {
            return isValid;
        }
        // Without a dot, lastIndexOf returns -1 and the whole path becomes the extension, which
        // then fails the dwg/dxf test.
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        if (StringUtil.isEmpty(extension)) {
            return isValid;
        }

        if (extension.equalsIgnoreCase("dwg") || extension.equalsIgnoreCase("dxf")) {
            InputStream inStream = null;
            String acadVersionValue = null;
            try {
                inStream = new FileInputStream(filePath);
                if (extension.equalsIgnoreCase("dwg")) {
                    byte[] firstSixBytes = new byte[6];
                    try {
                        // Only the first six bytes are compared, decoded with the platform
                        // charset. A short read leaves trailing zero bytes, which then fail the
                        // set lookup.
                        inStream.read(firstSixBytes, 0, 6);
                        acadVersionValue = new String(firstSixBytes);
                    } catch (IOException e) {
                        LOGGER.error(e);
                        acadVersionValue = null;
                    }

                } else if (extension.equalsIgnoreCase("dxf")) {
                    BufferedReader bufferedReader = null;
                    try {
                        bufferedReader = new BufferedReader(new InputStreamReader(inStream));
                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            // The match is exact with no trimming, so a line with surrounding
                            // spaces will not match the variable name.
                            if (line.equals(ACAD_VERSION_STR)) {
                                // Read the next line in the stream
                                line = bufferedReader.readLine();

                                // Need to read the next line also because one line is dedicated to the Code for sec::
                                // var name
                                line = bufferedReader.readLine();

                                // Now line will have the ACad header which need to verify
                                acadVersionValue = line;
                                break;

                            }
                        }
                    } catch (IOException e) {
                        LOGGER.error(e);
                        acadVersionValue = null;
                    } finally {
                        IOUtils.close(bufferedReader);
                    }
                }
                // validate the value
                if (StringUtil.isEmpty(acadVersionValue)) {
                    // A file with no version value, or one that could not be read, is rejected
                    // whatever the header set holds.
                    isValid = false;
                } else if (VALID_AUTOCAD_HEDAERS != null && !VALID_AUTOCAD_HEDAERS.isEmpty()) {
                    isValid = VALID_AUTOCAD_HEDAERS.contains(acadVersionValue);
                }

            } catch (IOException e) {
                LOGGER.error(e);
                // if any exception occurs consider it as invalid file
                isValid = false;
            } catch (Exception e) {
                // Runtime failures while parsing also mark the file invalid instead of escaping
                // the upload.
                LOGGER.error(e);
                // if any exception occurs consider it as invalid file
                isValid = false;
            } finally {
                IOUtils.close(inStream);
            }
        }

        return isValid;
    }

    /**
     * filesToBePackaged prepare the package to zip process and upload these request into specified file location. If
     * the design file is .dwg , RFA or supporting files, etc
     * 
     * @param fileList Filelist.
     * @param tempUploadFolderPath The path folder.
     * @param key The item key.
     * @throws IOException The exception thrown.
     * @throws PersistenceException The exception thrown.
     */
    private void separatePackageFilesAndUpload(List<String> fileList, String tempUploadFolderPath, String key)
            throws IOException, PersistenceException {
        String partAtomFileNameWithoutExtn;
        String designFileName = null;
        // this is the file name of .atom file for part files.
        String partAtomFileName = null;
        partAtomFileNameWithoutExtn = null;
        // identify the ATOM file
        // this is the file name of the .rfa or .dwg file for part files.
        // Iterate through the files to identify the .atom files and rfa\dwg file, set the names.
        for (String filePath : fileList) {
            String tempFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            if (filePath.endsWith(PART_ATOM_FILE_EXTN)) {
                // If several .xml files are present, the last one in the list wins. The same
                // applies to the design file below.
                partAtomFileName = tempFileName;
                // For example, "part.xml" gives "part", which names the .meta file and selects the
                // files left out of the zip.
                partAtomFileNameWithoutExtn = tempFileName.substring(0, partAtomFileName.length()
                        - PART_ATOM_FILE_EXTN.length());
            } else if (filePath.endsWith(REVIT_FILE_EXTN) || filePath.endsWith(ACAD_FILE_EXTN)) {
                designFileName = tempFileName;
            }
        }

        if (designFileName == null || partAtomFileNameWithoutExtn == null) {
            throw new IOException("Package has no design file or part atom file.");
        }

        // file Packaging.
        List<String> filesToBePackaged = new ArrayList<String>();
        // Format of the .meta files.
        Entry metadataEntry = new Entry();
        Link zipFileLink = new Link();
        // The last three characters of the design file name are replaced, so "chair.rfa" becomes
        // "chair.zip" in the key folder.
        String zipFilePath = String.format("%1$s/%2$s/%3$s", UPLOADED, key,
                designFileName.subSequence(0, designFileName.length() - 3) + "zip");
        zipFileLink.setHref(zipFilePath);

        for (String filePath : fileList) {
            String tempFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            String filename = String.format("%1$s/%2$s/%3$s", UPLOADED, key, tempFileName);
            IFileUploader fileUploader = FileFactory.getUploaderInstance();
            InputStream tempInputStream = null;
            try {
                tempInputStream = new FileInputStream(filePath);
                // Every extracted file is uploaded individually, including those that also go into
                // the zip.
                fileUploader.upload(filename, tempInputStream);
            } finally {
                IOUtils.close(tempInputStream);
            }
            // Packaging process to validate other files
            if (!(filePath.contains(partAtomFileNameWithoutExtn) && (filePath.endsWith("xml") || ShareConstants.ALLOWED_THUMB_EXTN_SET
                    .contains(filePath.substring(filePath.lastIndexOf(".") + 1))))) {
                // The base-name test is a substring match on the full path. For example, with base
                // "part", "part.xml" and "part_thumb.png" stay out of the zip, provided the
                // thumbnail extension is in ALLOWED_THUMB_EXTN_SET, while other files are zipped
                // and listed as sub-links.
                filesToBePackaged.add(filePath);
                // Update meta data.
                Link subLink = new Link();
                subLink.setHref(tempFileName);
                zipFileLink.addLink(subLink);
            }
        }

        metadataEntry.addLink(zipFileLink);
        // The metadata file shares the atom file's base name, for example "part.meta".
        String metadataFilePath = String.format("%1$s/%2$s/%3$s", UPLOADED, key, partAtomFileNameWithoutExtn + ".meta");

        // The metadata is uploaded before the zip is built, so it can exist on the server before
        // the zip it describes.
        writeAndUploadMetaData(metadataEntry, metadataFilePath);
        // get all the file names and zip all the files.
        String tempZipFilePath = tempUploadFolderPath + UPLOADED_ZIP_PACKAGE_NAME_PREFIX + ".zip";

        // The zip is written inside the per-request temp folder, so the fixed name cannot clash
        // between requests, and storeFiles' finally block removes it.
        CompressUtils.zip(filesToBePackaged, tempZipFilePath, FileFactory.PersistenceType.LOCAL);
        IFileUploader fileUploader = FileFactory.getUploaderInstance();
        InputStream tempInputStream = null;
        try {
            tempInputStream = new FileInputStream(tempZipFilePath);
            fileUploader.upload(zipFilePath, tempInputStream);
        } finally {
            IOUtils.close(tempInputStream);
        }
    }

    /**
     * Method to write and upload the meta data file.
     * 
     * @param metaDataEntry The meta data file.
     * @param path The path.
     * @throws IOException The exception thrown.
     * @throws PersistenceException The exception thrown.
     */
    private void writeAndUploadMetaData(Entry metaDataEntry, String path) throws IOException, PersistenceException {
        ByteArrayOutputStream metaDataOutStream = null;
        BufferedEntryWriter entryWriter = null;
        try {
            metaDataOutStream = new ByteArrayOutputStream();
            entryWriter = new BufferedEntryWriter(metaDataOutStream);
            entryWriter.write(metaDataEntry);
            // Finishing and flushing the writer before toByteArray makes the buffered entry reach
            // the byte array that gets uploaded.
            entryWriter.doneWriting();
            entryWriter.flush();
            uploadFile(metaDataOutStream, path);
        } finally {
            IOUtils.close(metaDataOutStream);
            IOUtils.close(entryWriter);
        }
    }

    /**
     * Upload the meta data file into the specified file location. TODO: This should be moved to two classes as below
     * 1. FileUploader - This calls FileFactory to get the respective file uploader instance. 2. DesignFileUploader -
     * FileUploader Will be injected to DesignFile uploader. 3. MetaDataFileUploader class - To move these logic from
     * this class.
     * 
     * @param bos Object.
     * @param filename File name.
     * @throws PersistenceException The exception thrown.
     */
    private void uploadFile(ByteArrayOutputStream bos, String filename) throws PersistenceException {
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(bos.toByteArray());
            uploadFile(is, filename);
        } finally {
            IOUtils.close(is);
        }
    }

    /**
     * Upload the file to specified file location.
     * 
     * @param is The input stream.
     * @param filename The name of the file.
     * @throws PersistenceException Persistence exception.
     */
    private void uploadFile(InputStream is, String filename) throws PersistenceException {
        IFileUploader uploader = FileFactory.getUploaderInstance();
        uploader.upload(filename, is);
    }

    /**
     * Set the URL in the reponse.
     * 
     * @param response The response.
     * @param key The key.
     * @param maxFileSizeResponse The max file size response.
     */
    private void setUrlInReponse(ShareResponse response, final String key, final boolean maxFileSizeResponse) {
        String server = PropertiesManager.getProperties().getProperty("com.evrinex.share.server", "localhost");
        String port = PropertiesManager.getProperties().getProperty("com.evrinex.share.port");
        String protocol = PropertiesManager.getProperties().getProperty("com.evrinex.share.protocol");
        if (StringUtil.isEmpty(port)) {
            port = System.getProperty("port");
        }
        if (StringUtil.isEmpty(protocol)) {
            protocol = "http";
        }
        try {
            // An unset or "localhost" host is replaced by this machine's address so the URL works
            // from other hosts. If the lookup fails, the configured value is kept.
            if (StringUtil.isEmpty(server) || "localhost".equals(server)) {
                InetAddress ip = InetAddress.getLocalHost();
                server = ip.getHostAddress();
            }
        } catch (IOException e) {
            LOGGER.error("Unable to retrieve IP address for localhost.");
        }

        String url = null;
        if ("80".equals(port) || "443".equals(port)) {
            if (maxFileSizeResponse) {
                url = String.format("%1$s://%2$s/%3$s", protocol, server, MAX_FILE_SIZE_PAGE);
            } else {
                url = String.format("%1$s://%2$s/?token=%3$s", protocol, server, key);
            }
        } else {
            if (maxFileSizeResponse) {
                url = String.format("%1$s://%2$s:%3$s/%4$s", protocol, server, port, MAX_FILE_SIZE_PAGE);
            } else {
                url = String.format("%1$s://%2$s:%3$s/?token=%4$s", protocol, server, port, key);
            }
        }
        LOGGER.info("Returned URL is: '" + url + "'.");
        response.setURL(url);
    }
}
