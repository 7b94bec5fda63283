package com.evrinex.framework.compress;

import com.evrinex.framework.exception.CompressingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.FileFactory.PersistenceType;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.IOUtils;

public class CompressUtils {
    private static final String TAR_EXTENSION = "tar";

    public static void main(String[] args) throws Exception {
        // args[0] is the target folder and args[1] is the compressed tar file.
        unCompress(args[0], args[1]);
    }

    /**
     * The lowercased constant names are the compressor names CompressorStreamFactory expects
     * ("bzip2", "gz").
     */
    public enum Compress{
        BZIP2, GZ;
    }

    public static void unCompress(String path, String file) throws CompressingException {
        if(StringUtil.isEmpty(file) || StringUtil.isEmpty(path)) {
            return;
        }

        int dotIndex = file.lastIndexOf(".");

        // A name ending in a dot, or whose file name has no dot, has no extension to pick a
        // compressor from, so nothing is extracted.
        if(dotIndex == file.length()-1 || dotIndex <= Math.max(file.lastIndexOf('/'), file.lastIndexOf(File.separatorChar))) return;

        Compress compress = Compress.GZ;
        // Only an extension equal to "bzip2" (any case) selects BZIP2, and every other extension
        // is read as gzip.
        if(Compress.BZIP2.name().equalsIgnoreCase(file.substring(dotIndex+1))) {
            compress = Compress.BZIP2;
        }

        OutputStream out = null;
        CompressorInputStream cis = null;
        InputStream fileIn = null;

        // The intermediate tar is written beside the input with the last extension stripped, for
        // example "/x/a.tar.gz" becomes "/x/a.tar". An existing file of that name is overwritten.
        File tarTmpFile = new File(file.substring(0, dotIndex));
        try {
            out = new FileOutputStream(tarTmpFile);
            fileIn = new FileInputStream(file);
            cis = new CompressorStreamFactory().createCompressorInputStream(compress.name().toLowerCase(), fileIn);

            IOUtils.copy(cis, out);
        }
        catch(Exception e) {
            if(tarTmpFile != null) {
                // The stream is closed before the delete, because an open file may not be
                // deletable on some platforms.
                if(out != null) {try {out.close();} catch(IOException i){}}
                tarTmpFile.delete();
            }
            throw new CompressingException(e);
        }
        finally {
            if(out != null) {try {out.close();} catch(IOException i){}}
            if(cis != null) {try {cis.close();} catch(IOException i){}}
            if(fileIn != null) {try {fileIn.close();} catch(IOException i){}}
        }

        try {
            unTarFile(path, tarTmpFile.getAbsolutePath());
        }
        finally {
            // The intermediate tar is removed whether or not untarring succeeds.
            tarTmpFile.delete();
        }
    }

    public static String compressFolder(String localFolder, String fileName, Compress compress) throws CompressingException {
        File tmpFile = null;
        File tarTmpFile = null;
        InputStream in = null;
        CompressorOutputStream out = null;

        try {
            if(compress == null) compress = Compress.GZ;

            String extension = compress.name().toLowerCase();

            // createTempFile needs a prefix of at least three characters. A shorter fileName fails
            // and surfaces as a CompressingException. The suffix looks like ".tar.gz".
            tmpFile = File.createTempFile(fileName, "." + TAR_EXTENSION + "." + extension);

            out = new CompressorStreamFactory().createCompressorOutputStream(extension, new FileOutputStream(tmpFile));

            // The tar is built in its own temp file and is always deleted in the finally block, so
            // only the compressed file remains.
            tarTmpFile = new File(tarFolder(localFolder, fileName));

            in = new FileInputStream(tarTmpFile);

            IOUtils.copy(in, out);
        }
        catch(Exception e) {
            if(tmpFile != null) {
                if(out != null) {try {out.close();} catch(IOException i){}}
                tmpFile.delete();
            }
            throw new CompressingException(e);
        }
        finally {
            if(out != null) {try {out.close();} catch(IOException i){}}
            if(in != null) {try {in.close();} catch(IOException i){}}
            if(tarTmpFile != null) {tarTmpFile.delete();}
        }

        // The returned temp file belongs to the caller, who must delete it.
        return tmpFile.getAbsolutePath();
    }

    public static void unTarFile(String path, String file) throws CompressingException {
        if(StringUtil.isEmpty(file) || StringUtil.isEmpty(path)) {
            return;
        }

        try {
            new File(path).mkdirs();
        }
        catch(Exception e){}

        ArchiveInputStream ais = null;
        OutputStream out = null;
        try {
            ais = new ArchiveStreamFactory().createArchiveInputStream(TAR_EXTENSION, new FileInputStream(file));

            // Canonical form resolves ".." and links so that the containment check compares real
            // locations.
            File baseFolder = new File(path).getCanonicalFile();
            ArchiveEntry entry = null;
            while ((entry = ais.getNextEntry()) != null) {
                File tmpFile = new File(path, entry.getName());
                // Checked before anything is written for this entry, so a path that climbs out of
                // the target stops extraction. Entries already written before it stay on disk.
                if(!isInsideFolder(baseFolder, tmpFile)) {
                    throw new IOException("Archive entry is outside of the target folder: " + entry.getName());
                }
                if(entry.isDirectory()) {tmpFile.mkdirs(); continue;}
                tmpFile.getParentFile().mkdirs();
                out = new FileOutputStream(tmpFile);
                // The archive stream yields only the current entry's bytes, so each copy stops at
                // the entry boundary.
                IOUtils.copy(ais, out);
                // Each entry's stream is closed before the next one opens, so only the last one
                // can still be open in finally.
                out.close();
            }
        }
        catch(Exception e) {
            throw new CompressingException(e);
        }
        finally {
            if(out != null) {try {out.close();} catch(IOException i){}}
            if(ais != null) {try {ais.close();} catch(IOException i){}}
        }
    }

    public static String tarFolder(String localFolder, String fileName) throws CompressingException {
        File tmpFile = null;
        ArchiveOutputStream out = null;
        InputStream in = null;
        try {
            // This temp tar is left for the caller to delete, except when a failure removes it.
            tmpFile = File.createTempFile(fileName, "." + TAR_EXTENSION);

            out = new ArchiveStreamFactory().createArchiveOutputStream(TAR_EXTENSION, new FileOutputStream(tmpFile));

            IFileDownloader localDownloader = FileFactory.getDownloaderInstance(PersistenceType.LOCAL);

            List<String> files = localDownloader.getFileIdentifiers(localFolder);
            for(String file : files) {
                File archiveFile = new File(file);
                TarArchiveEntry entry = new TarArchiveEntry(getName(localFolder, file));
                // The archive time is used, not the file's own modification time.
                entry.setModTime(System.currentTimeMillis());
                // The tar header needs the size before the data. If a file changes length while it
                // is being copied, the entry fails.
                entry.setSize(archiveFile.length());
                entry.setUserId(0);
                entry.setGroupId(0);
                entry.setUserName("local");
                entry.setGroupName("local");
                // rw-rw-rw-
                entry.setMode(0666);

                out.putArchiveEntry(entry);

                in = new FileInputStream(archiveFile);
                IOUtils.copy(in, out);

                out.closeArchiveEntry();
                in.close();
            }
        }
        catch(Exception e) {
            if(tmpFile != null) {
                if(out != null) {try {out.close();} catch(IOException i){}}
                tmpFile.delete();
            }
            throw new CompressingException(e);
        }
        finally {
            if(out != null) {try {out.close();} catch(IOException i){}}
            if(in != null) {try {in.close();} catch(IOException i){}}
        }

        return tmpFile.getAbsolutePath();
    }

    /**
     * Un-archives a zip file
     *
     * @param zipFilePath              Zip archive to extract.
     * @param targetFolder       Target folder where the archive content will be extracted.
     * @return The list of extracted files.
     */
    public static List<String> unzip(String zipFilePath, String targetFolder)
            throws PersistenceException, IOException {
        return unzip(zipFilePath, targetFolder,
                FileFactory.getDownloaderInstance(), FileFactory.getUploaderInstance());
    }

    /**
     * Un-archives a zip file
     *
     * @param zipFilePath                  Zip archive to extract.
     * @param targetFolder           Target folder where the archive content will be extracted.
     * @param downloaderPersistenceType    The persistence type of the input file.
     * @param uploaderPersistenceType      The persistence type of the target files.
     * @return The list of extracted files.
     */
    public static List<String> unzip(String zipFilePath, String targetFolder,
            PersistenceType downloaderPersistenceType, PersistenceType uploaderPersistenceType)
            throws PersistenceException, IOException {
        return unzip(zipFilePath, targetFolder,
                FileFactory.getDownloaderInstance(downloaderPersistenceType),
                FileFactory.getUploaderInstance(uploaderPersistenceType));
    }

    /**
     * Un-archives a zip file
     *
     * @param zipFilePath              Zip archive to extract
     * @param targetFolder       Target folder where the archive content will be extracted.
     * @param fileDownloader     The file downloader to retrieve the zip file.
     * @param fileUploader       The file uploader to write the extracted files to target location.
     * @return The list of extracted files.
     */
    public static List<String> unzip(String zipFilePath, String targetFolder,
            IFileDownloader fileDownloader, IFileUploader fileUploader) throws PersistenceException, IOException {
        if (StringUtil.isEmpty(zipFilePath) || StringUtil.isEmpty(targetFolder)) {
            // Empty arguments give null, not an empty list.
            return null;
        }

        InputStream zipStream = null;
        try {
            zipStream = fileDownloader.downloadAsStream(zipFilePath);
            return unzip(zipStream, targetFolder, fileUploader);
        } finally {
            com.evrinex.framework.util.IOUtils.close(zipStream);
        }
    }

    /**
     *  Un-archives a zip file stream.
     *
     * @param zipInputStream         The zip stream to be extracted.
     * @param targetFolder     The target folder where files should be copied after archive extraction.
     * @param uploaderPersistenceType The persistence type of the target extracted files.
     * @return The list of extracted files.
     */
    public static List<String> unzip(InputStream zipInputStream, String targetFolder,
            PersistenceType uploaderPersistenceType) throws PersistenceException, IOException {
        return unzip(zipInputStream, targetFolder, FileFactory.getUploaderInstance(uploaderPersistenceType));
    }

    /**
     * Un-archives a zip file stream.
     *
     * @param zipInputStream   The zip stream to be extracted.
     * @param targetFolder     The target folder where files should be copied after archive extraction.
     * @param fileUploader     The file uploader to write the extracted files to target location.
     * @return The list of extracted files.
     */
    public static List<String> unzip(InputStream zipInputStream, String targetFolder,
            IFileUploader fileUploader) throws PersistenceException, IOException {
        ZipInputStream zipInStream = null;
        List<String> returnList = new ArrayList<String>();

        try {
            zipInStream = new ZipInputStream(zipInputStream);
            ZipEntry zipEntry = null;
            // Returns null once the entries are exhausted.
            while ((zipEntry = zipInStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                if (!isRelativeEntryName(zipEntryName)) {
                    throw new IOException("Zip entry is outside of the target folder: " + zipEntryName);
                }

                int size = 4096;
                byte[] buf = new byte[size];
                int bytes = -1;
                ByteArrayOutputStream bos = null;
                ByteArrayInputStream byteInStream = null;

                try {
                    // The whole entry is buffered in memory before the upload, so entry size is
                    // bounded by heap.
                    bos = new ByteArrayOutputStream();
                    while ((bytes = zipInStream.read(buf, 0, size)) != -1) {
                       bos.write(buf, 0, bytes);
                    }
                    bos.flush();
                    byteInStream = new ByteArrayInputStream(bos.toByteArray());
                    // Plain concatenation with no separator added, so targetFolder must end with
                    // one. For example, "out/" + "a/b.txt" gives "out/a/b.txt", but "out" +
                    // "a/b.txt" gives "outa/b.txt".
                    String outputFilePath = targetFolder + zipEntryName;
                    // The path is listed before the upload. If the upload throws, the exception
                    // propagates and no list is returned.
                    returnList.add(outputFilePath);

                    fileUploader.upload(outputFilePath, byteInStream);
                } finally {
                    com.evrinex.framework.util.IOUtils.close(bos);
                    com.evrinex.framework.util.IOUtils.close(byteInStream);
                }
            }
        } finally {
            // Closing the zip stream also closes the stream the caller passed in.
            com.evrinex.framework.util.IOUtils.close(zipInStream);
        }
        return returnList;
    }

    /**
     * Archives multiple files into a single zip file.
     *
     * @param filesToZip             List of files to archive.
     * @param localTargetZipFilePath The local target zip file.
     */
    public static void zip(List<String> filesToZip, String localTargetZipFilePath) throws PersistenceException, IOException {
        zip(filesToZip, localTargetZipFilePath, FileFactory.getDownloaderInstance());
    }

    /**
     * Archives multiple files into a single zip file.
     *
     * @param filesToZip             List of files to archive.
     * @param localTargetZipFilePath The local target zip file.
     * @param downloaderPersistenceType The persistence type of the input file.
     */
    public static void zip(List<String> filesToZip, String localTargetZipFilePath, PersistenceType downloaderPersistenceType)
            throws PersistenceException, IOException {
        zip(filesToZip, localTargetZipFilePath, FileFactory.getDownloaderInstance(downloaderPersistenceType));
    }

    /**
     * Archives multiple files into a single zip file.
     *
     * @param filesToZip             List of files to archive.
     * @param localTargetZipFilePath The local target zip file.
     * @param filesDownloader The file downloader containing the files to archive.
     */
    public static void zip(List<String> filesToZip, String localTargetZipFilePath, IFileDownloader filesDownloader)
            throws PersistenceException, IOException {
        // A null or empty list, or a missing target, returns without creating the target file.
        if (filesToZip == null || filesToZip.size() <= 0 || StringUtil.isEmpty(localTargetZipFilePath)) {
            return;
        }

        ZipOutputStream zipOutStream = null;
        FileOutputStream fileOutStream = null;
        try {
            // The target is created or truncated up front, so a failure on a later file leaves a
            // partial zip behind.
            fileOutStream = new FileOutputStream(localTargetZipFilePath);
            zipOutStream = new ZipOutputStream(fileOutStream);

            for (String fileToZip : filesToZip) {
                InputStream fileInStream = null;
                try {
                    // Only the part after the last '/' becomes the entry name. Two inputs with the
                    // same base name in different folders give duplicate names, which
                    // ZipOutputStream rejects with a ZipException. Backslash paths are not split.
                    String fileName = fileToZip.substring(fileToZip.lastIndexOf("/") + 1);
                    fileInStream = filesDownloader.downloadAsStream(fileToZip);
                    zipOutStream.putNextEntry(new ZipEntry(fileName));
                    int bytesRead = -1;
                    byte[] buffer = new byte[4096];
                    while ((bytesRead = fileInStream.read(buffer)) > -1) {
                        zipOutStream.write(buffer, 0, bytesRead);
                   }
                    zipOutStream.closeEntry();
                } finally {
                    com.evrinex.framework.util.IOUtils.close(fileInStream);
                }
            }
        } finally {
            // Flushed before closing so that buffered entry data reaches the file.
            try {
                if (zipOutStream != null) zipOutStream.flush();
            } finally {
                com.evrinex.framework.util.IOUtils.close(zipOutStream);
                com.evrinex.framework.util.IOUtils.close(fileOutStream);
            }
        }
    }

    // Whether the file resolves to a location below the given canonical folder.
    private static boolean isInsideFolder(File canonicalFolder, File file) throws IOException {
        String folderPath = canonicalFolder.getPath();
        // The trailing separator keeps a sibling such as "/data/output/x" from matching the folder
        // "/data/out".
        if(!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    // Whether the entry name is a relative path that does not climb above its folder.
    private static boolean isRelativeEntryName(String name) {
        if (name == null) {
            return false;
        }
        // Backslashes are normalized first so that "..\\x" is caught as well as "../x".
        String normalized = name.replace('\\', '/');
        if (normalized.startsWith("/")) {
            return false;
        }
        for (String segment : normalized.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    // Path of the file relative to the given folder.
    private static String getName(String localFolder, String file) {
        if(file != null && localFolder != null) {
            file = adjustFilename(file);
            localFolder = adjustFilename(localFolder);
            // Removes the folder prefix after both are normalized. For example, "C:\\data\\in" and
            // "C:\\data\\in\\a\\b.txt" become "/data/in" and "/data/in/a/b.txt", which gives
            // "/a/b.txt" with the leading slash kept.
            return file.substring(localFolder.length());
        }
        return file;
    }

    // Uses forward slashes and drops anything up to the first colon (drive prefix).
    private static String adjustFilename(String file) {
        if(file != null) {
            file = file.replace("\\", "/");
            if(file.contains(":")) {
                // Only the first colon counts. A name that ends in the colon, such as "C:",
                // becomes "".
                int indexOf = file.indexOf(":") + 1;
                if(indexOf < file.length()) {
                    file = file.substring(indexOf);
                }
                else {
                    file = "";
                }
            }
        }
        return file;
    }
}
