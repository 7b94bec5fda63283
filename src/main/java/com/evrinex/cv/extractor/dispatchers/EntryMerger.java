/*
 * Merges the per-link ".meta" files in one S3 folder into that folder's generate-entry.xml,
 * holding a lease on the folder while it works. The constructor's init sets up the lease manager
 * and file access for the bucket; merge depends on them. merge lists the ".meta" keys and
 * downloads each one through its public URL, parsing it as a Link. It then loads the existing
 * generated entry, or starts an empty Entry with a new Feed, and adds links whose href is not
 * already present. Finally it checks the lease again, uploads the result, deletes the merged meta
 * files and releases the lease. Checked failures are wrapped in MergeException, and the finally
 * block releases any lease that was not already released.
 */
package com.evrinex.cv.extractor.dispatchers;

import com.evrinex.cv.util.S3Util;
import com.evrinex.framework.Constants;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileActionExtensionFilter;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.persistence.IFileUtility;
import com.evrinex.framework.persistence.LeaseException;
import com.evrinex.framework.persistence.LeaseManager;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Feed;
import com.evrinex.seek.common.entry.Link;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;
import org.xmlpull.v1.XmlPullParserException;

public class EntryMerger {
    private static final Logger LOGGER = Logger.getLogger(EntryMerger.class);

    private String folder;
    private String bucket;

    private IFileDownloader downloader;
    private IFileUploader uploader;
    private IFileUtility fileUtility;

    /**
     * merge builds the key for this file with this name, but uploads to the same name written out
     * as a literal.
     */
    private static String Generate_Entry_XML = "generate-entry.xml";

    private static LeaseManager leaseManager;

    /**
     * Wraps both setup failures in IllegalStateException, so a bucket that cannot be reached makes
     * the constructor throw instead of leaving a half-built merger.
     */
    void init() {
        try {
            leaseManager = new LeaseManager(bucket);
            downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.JETS3, bucket);
            uploader = FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3, bucket);
            fileUtility = FileFactory.getFileUtilityInstance(FileFactory.PersistenceType.JETS3, bucket);
        } catch (PersistenceException e) {
            LOGGER.error(e);
            throw new IllegalStateException("can't initialize file access for bucket - " + bucket, e);
        } catch (UnknownHostException e) {
            LOGGER.error(e);
            throw new IllegalStateException("can't initialize file access for bucket - " + bucket, e);
        }
    }

    public EntryMerger(String bucket, String folder) {
        this.folder = folder;
        this.bucket = bucket;
        init();
    }

    public void merge() throws MergeException {
        String lease = null;
        boolean leaseDeleted = false;
        try {
            try {
                // If the lease cannot be taken, lease stays null, so the finally block has nothing
                // to release.
                lease = leaseManager.acquireLease(folder);
                LOGGER.info("acquire the lease - " + lease + " in foder - " + folder);
            } catch (LeaseException e) {
                LOGGER.warn("can't acquire a lease in folder - " + folder + ", so return back", e);
                throw new MergeException("can't acquire a lease in folder - " + folder + ", so return back", e);
            }

            final List<String> metaFiles = new ArrayList<String>();
            final List<String> deleteMetaFiles = new ArrayList<String>();
            // The callback runs once for each object that passes the ".meta" filter and records
            // its full key.
            downloader.getFileInfo(folder, new FileAction(new FileActionExtensionFilter(".meta")) {
                @Override
                public void execute(S3Object object) {
                    metaFiles.add(object.getKey());
                }
            });

            Entry entry = new Entry();
            List<Link> newLinks = new ArrayList<Link>();

            // merge links into a generate-entry.xml
            for (String file : metaFiles) {
                byte[] bytes = null;
                // A file that fails to download is skipped and kept out of deleteMetaFiles, so it
                // stays in S3 for a later merge.
                try {
                    bytes = downloadPublicFileByS3Key(bucket, file);
                } catch (IOException e) {
                    LOGGER.warn("file '" + file + "' could not be downloaded", e);
                    continue;
                }
                // The key is recorded before parsing. A parse error still aborts the whole merge
                // before any upload or delete, so nothing is lost.
                deleteMetaFiles.add(file);
                Link newLink = XMLEntryUtil.xmlToLink(new String(bytes, Constants.DEFAULT_ENCODING));
                newLinks.add(newLink);
            }

            String content = null;
            String generatedEntryFile = folder + "/" + Generate_Entry_XML;
            // When a generated entry already exists, its links are kept and only new hrefs are
            // added. Otherwise the new links go into a fresh Entry with an empty Feed.
            if (S3Util.checkFileExistOnS3(generatedEntryFile)) {
                content = new String(downloadPublicFileByS3Key(bucket, generatedEntryFile), Constants.DEFAULT_ENCODING);
                entry = XMLEntryUtil.xmlToEntry(content);
                for (Link link : newLinks) {
                    addLink(entry, link);
                }
            } else {
                Feed feed = new Feed();
                entry.setFeed(feed);
                for (Link link : newLinks) {
                    addLink(entry, link);
                }
            }

            // upload the merged entry to S3
            if (!leaseManager.validateLease(lease)) {
                LOGGER.warn("Lease is invalid, so will not change the folder data, lease - " + lease);
                throw new MergeException("Lease is invalid, so will not change the folder data, lease - " + lease);
            }
            uploader.upload(folder + "/generate-entry.xml", XMLEntryUtil.entryToXML(entry).getBytes(Constants.DEFAULT_ENCODING));

            // Meta files are deleted only after the upload has returned, so a failed upload leaves
            // them in place for a retry.
            for (String file : deleteMetaFiles) {
                fileUtility.deleteFile(file);
            }

            // Set before the delete attempt so the finally block does not try a second time, even
            // when deleteLease fails.
            leaseDeleted = true;
            try {
                leaseManager.deleteLease(lease);
                LOGGER.info("delete the lease - " + lease + " in foder - " + folder);
            } catch (LeaseException e) {
                LOGGER.warn("fail to delete lease, will expired by it self, lease - " + lease);
                throw new MergeException("fail to delete lease, will expired by it self, lease - " + lease);
            }

        } catch (FileNotFoundException e) {
            throw new MergeException("FileNotFoundExcepion happened during merge", e);
        } catch (PersistenceException e) {
            throw new MergeException("PersistenceException happend during merge", e);
        } catch (IOException e) {
            throw new MergeException("IOException happened during merge", e);
        } catch (XmlPullParserException e) {
            throw new MergeException("XmlPullParserException happened during merge", e);
        } finally {
            if (lease != null && !leaseDeleted) {
                try {
                    leaseManager.deleteLease(lease);
                } catch (Exception e) {
                    LOGGER.warn("fail to delete lease, will expired by it self, lease - " + lease, e);
                }
            }
        }
    }

    /**
     * Fetches the object through its public URL built by path2URL rather than through the
     * downloader, so the object must be readable at that URL.
     */
    public byte[] downloadPublicFileByS3Key(String bucket, String s3Key) throws IOException {
        String url = S3Util.path2URL(bucket, s3Key);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        IOUtils.transfer(url, byteBuffer);
        return byteBuffer.toByteArray();
    }

    /**
     * Deduplicates by exact href string. Two meta files with the same href add only the first
     * link, because the second is checked against the links already added. An entry whose link
     * list is null takes the link directly.
     */
    private void addLink(Entry entry, Link newLink) {
        if (entry.getLinks() != null) {
            boolean exist = false;
            for (Link link : entry.getLinks()) {
                if (link.getHref().equals(newLink.getHref())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                entry.addLink(newLink);
            }
        } else {
            entry.addLink(newLink);
        }
    }
}
