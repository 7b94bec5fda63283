/*
 * Checks a remote archive store on a timer, and on each run brings the local search index up to
 * date. `refreshIndex` picks the newest archive, downloads it, unpacks and validates it, and
 * records its folder in the index version file. The subclass's `reloadIndex` then runs.
 * `preReloadIndex` copies that folder's sitemap files and quicklinks count into the site. The
 * version file links the steps: `refreshIndex` compares against it and rewrites it, and
 * `preReloadIndex` reads it. The static started flag allows one scheduled instance per class
 * loader across all subclasses.
 */
package com.evrinex.search.engine;

import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.compress.CompressUtils;
import com.evrinex.framework.exception.ExceptionHolder;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.Validator;
import com.evrinex.framework.validation.ValidatorFactory;
import com.evrinex.seek.common.IndexerConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Class responsible for starting indexing and updating thread. This is a base
 * class and must be extended by the implementing classes.
 * 
 */
public abstract class SearchEngine extends TimerTask {
    //Logger
    private static final Logger LOGGER = Logger.getLogger(SearchEngine.class);
    /**
     * Flag to ensure scheduler is not started multiple times
     */
    private static volatile boolean schedulerStarted = false;
    
    /**
     * Milliseconds before the first run, read once at class load. When it or `PERIOD` is 0 (the
     * default), no timer is created.
     */
    protected final static int INITIAL_DELAY = PropertiesManager.getProperties().getIntProperty("com.evrinex.search.engine.initialDelay", 0);
    /**
     * Milliseconds between the starts of runs at fixed rate; 0 disables scheduling, like
     * `INITIAL_DELAY`.
     */
    protected final static int PERIOD = PropertiesManager.getProperties().getIntProperty("com.evrinex.search.engine.period", 0);
    //Flag to enable or disable the auto index fetching
    protected final static boolean IS_AUTO_INDEX_FETCHING_ENABLED = PropertiesManager.getProperties().getBooleanProperty("com.evrinex.engine.auto.fetching.enabled", false);
    
    protected final static String SITE_PATH = PropertiesManager.getProperties().getProperty("com.evrinex.site.relative.location");
    /**
     * Joined by plain concatenation, so the root relative path must supply its own leading
     * separator.
     */
    protected final static String SITE_ROOT_PATH = SITE_PATH + PropertiesManager.getProperties().getProperty("com.evrinex.site.root.relative.path");
    protected final static String SITEMAP_FILE_PREFIX = PropertiesManager.getProperties().getProperty("com.evrinex.site.prefix");
    /**
     * These folder names are appended straight after the index folder read from the version file,
     * and that folder already ends in "/".
     */
    protected final static String SITEMAP_INDEX_FOLDER = PropertiesManager.getProperties().getProperty("com.evrinex.sitemap.index.folder");
    protected final static String QL_INDEX_FOLDER = PropertiesManager.getProperties().getProperty("com.evrinex.quicklinks.index.folder");
    protected final static String QUICKLINKSCOUNT_FILE = PropertiesManager.getProperties().getProperty("com.evrinex.quicklinkscount.file");
    
    //Timer
    private Timer timer;

    /**
     * Method to reload the index of the specific search engine
     */
    public abstract boolean reloadIndex();

    /**
     * Starts the scheduler to check if new indexes are available
     */
    public void startPeriodScheduler() {
        // Double-checked locking: the volatile read skips the lock once started, and the second
        // check inside the lock lets only one caller schedule. The flag is static, so only the
        // first instance of any subclass gets a timer.
        if (!schedulerStarted) {
            synchronized (SearchEngine.class) {
                if (!schedulerStarted) {
                    // The flag is set even when scheduling is disabled, so a later call cannot
                    // start a timer either.
                    if( INITIAL_DELAY != 0 && PERIOD != 0 )//making it possible to disable the periodic scheduling 
                    {
                        //set the timer settings..
                        timer = new Timer(true);
                        // Uses this very object as the task, so each run calls this instance's
                        // `reloadIndex`. The timer thread is a daemon and does not keep the JVM
                        // alive.
                        timer.scheduleAtFixedRate(this, INITIAL_DELAY, PERIOD);
                    }
                    //Set flag to true
                    schedulerStarted = true;
                }
            }
        }
    }

    /**
     * Method to run periodically to check if new indexes are available
     */
    public void run() {
        // An exception escaping a `TimerTask` ends the `Timer` thread and cancels all later runs,
        // so everything is caught and logged here.
        try {
            LOGGER.info("INITIAL_DELAY is: " + INITIAL_DELAY);
            LOGGER.info("PERIOD is: " + PERIOD);

            // `reloadIndex` below runs on every tick even when fetching is off, so an index placed
            // by other means is still picked up.
            if( IS_AUTO_INDEX_FETCHING_ENABLED )//making it possible to disable the auto index fetching 
            {
                //refresh index
                refreshIndex();//will only refesh if new version of the index is available
            }

            //reload indexs
            boolean succeeded = reloadIndex();
            
            //if reloadindex succeded we need to pre reload the sitemap and quicklinks count
            if( succeeded && IS_AUTO_INDEX_FETCHING_ENABLED )//making it possible to disable the auto index fetching 
            {
                // Runs only after a successful reload, and reads the version file that
                // `refreshIndex` may just have rewritten.
                preReloadIndex();//copies the sitemap etc..
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
        LOGGER.info("Periodic index refresh done.");
    }

    /**
     * Method used to refresh the local index from the remote index.
     */
    private void refreshIndex() {
        try {
            LOGGER.info("Periodic index refresh  in progress...");
            IFileDownloader downloader = FileFactory.getDownloaderInstance();

            // Lists the archive directory under the index directory, whose name comes from a
            // property. A failure here is caught at the bottom of the method, and the run then
            // goes on to `reloadIndex`.
            List<String> archiveFiles = downloader.getFileIdentifiers(IndexerConstants.indexDirName
                    + PropertiesManager.getProperties().getProperty("com.evrinex.index.archive.dir") + "/");
            //get latest archive file
            String latestFile = getLatest(archiveFiles);

            if (latestFile != null) {
                LOGGER.info("latest file is: " + latestFile);

                //read the current index version
                String indexFolder = null;
                try {
                    // The file holds the folder path written below. On a first run it is missing,
                    // `indexFolder` stays null, and `compare` then treats any archive as newer.
                    indexFolder = new String(FileUtil.readFromFile(new File(IndexerConstants.indexDirName + "/"
                            + IndexerConstants.indexVersionFileName)));
                } catch (FileNotFoundException e) {
                    LOGGER.warn("index version file not found: '" + IndexerConstants.indexDirName + "/"
                            + IndexerConstants.indexVersionFileName + "'", e);
                }
                LOGGER.info("indexFolder is: " + indexFolder);

                // Backslashes are normalised only to find the last separator; `latestFile` itself
                // is passed unchanged to the downloader.
                String filename = latestFile.substring(latestFile.replace("\\", "/").lastIndexOf("/") + 1);
                LOGGER.info("filename is: " + filename);

                // A positive result means the archive is newer. For example, stored "idx/v1/3/"
                // against "idx-v1-5-x.tgz" normalises to "/v1/3" and "/v1/5"; the date parts match
                // and 3 < 5, so the result is 1 and the archive is downloaded.
                if (SearchEngine.this.compare(indexFolder, filename) > 0) {
                    //download latest file
                    InputStream inputStream = null;
                    OutputStream outputStream = null;
                    // The suffix runs from the first dot of the name, for example ".tgz". A name
                    // without a dot throws `StringIndexOutOfBoundsException`, which is caught by
                    // the outer handler.
                    File tarGZFile = File.createTempFile(IndexerConstants.indexDirName.replace("/", ""),
                            filename.substring(filename.indexOf(".")));
                    try {
                        inputStream = downloader.downloadAsStream(latestFile);
                        outputStream = new FileOutputStream(tarGZFile);
                        IOUtils.transfer(inputStream, outputStream);
                    } catch (Exception e) {
                        // On a failed transfer the stream is closed before the partial temp file
                        // is deleted, and the error is rethrown. The finally block then closes
                        // both streams again and ignores errors.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception ex) {//nothing to do
                            }
                        }
                        //clean up file
                        tarGZFile.delete();
                        //rethrow
                        throw e;
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception ex) {//nothing to do
                        }
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (Exception ex) {//nothing to do
                        }
                    }

                    // For "idx-v1-5-x.tgz" with index directory "idx", the path is "idx/v1/5/";
                    // this exact string is later stored in the version file.
                    String path = IndexerConstants.indexDirName + prepareIndexString(filename) + "/";
                    try {
                    //uncompress latest file
                    CompressUtils.unCompress(path, tarGZFile.getAbsolutePath());

                    //validate downloaded archive with a validator if appropriate
                    boolean useIndex = true;
                    // When no validator is returned, the unpacked index is accepted as it is.
                    Validator validator = ValidatorFactory.getValidator("com.evrinex.index.validation", path);
                    if (validator != null) {
                        Messages messages = validator.validate();
                        // On ERROR the version file is left unchanged. The unpacked folder stays
                        // on disk, and the next run sees the same archive as newer and downloads
                        // it again.
                        if (AbstractMessage.Status.ERROR.equals(messages.getStatus())) {
                            LOGGER.error("Could not proceed since index validation detected an error");
                            LOGGER.error(messages.toString());
                            useIndex = false;
                        } else if (AbstractMessage.Status.WARNING.equals(messages.getStatus())) {
                            //we can live with that
                            LOGGER.warn("Index validation generated a warning");
                            LOGGER.warn(messages.toString());
                        }
                    }

                    //write the index version file
                    if (useIndex) {
                        // The version file is the handoff: the next `refreshIndex` compares
                        // against it, and `preReloadIndex` reads it.
                        FileUtil.writeToFile(new File(IndexerConstants.indexDirName + "/"
                                + IndexerConstants.indexVersionFileName), path.getBytes(), false, false);
                    }

                    } finally {
                        //clean up file
                        tarGZFile.delete();
                    }

                    LOGGER.info("Periodic index refresh succeeded: '" + path + "'.");
                } else {
                    LOGGER.info("Periodic index refresh: index folder is uptodate: '" + indexFolder + "'.");
                }
            } else {
                LOGGER.info("Periodic index refresh: no files found in archive folder.");
            }
        } catch (Exception e) {
            LOGGER.error("Periodic index refresh threw exception.", e);
        }
    }

    public static void main(String[] args) throws Exception {
    }

    /**
     * Returns a positive value when `indexVersion2` is newer, 0 when both are equal, and a
     * negative value when it is older. An empty first argument counts as oldest, so it returns 1.
     */
    private int compare(String indexVersion1, String indexVersion2) {
        if (StringUtil.isEmpty(indexVersion1) && StringUtil.isEmpty(indexVersion2)) {
            return 0;
        }
        if (StringUtil.isEmpty(indexVersion1)) {
            return 1;
        }
        if (StringUtil.isEmpty(indexVersion2)) {
            return -1;
        }

        // Brings a stored folder path and an archive file name to the same "/date/number" form so
        // that they can be compared.
        indexVersion1 = prepareIndexString(indexVersion1);
        indexVersion2 = prepareIndexString(indexVersion2);

        //first compare date string
        String indexDateStringVersion1 = indexVersion1.substring(0, indexVersion1.lastIndexOf("/"));
        String indexDateStringVersion2 = indexVersion2.substring(0, indexVersion2.lastIndexOf("/"));
        // The operands are swapped so that a later date string in `indexVersion2` gives a positive
        // result.
        int comparator = indexDateStringVersion2.compareTo(indexDateStringVersion1);
        if (comparator != 0) {
            return comparator;
        }

        //second compare index number
        int indexNumber1 = Integer.parseInt(indexVersion1.substring(indexVersion1.lastIndexOf("/") + 1,
                indexVersion1.length()));
        // The last segment must be numeric, or `NumberFormatException` propagates to the caller's
        // catch.
        int indexNumber2 = Integer.parseInt(indexVersion2.substring(indexVersion2.lastIndexOf("/") + 1,
                indexVersion2.length()));
        // The larger number wins: 3 against 5 returns 1, and 5 against 3 returns -1.
        if (indexNumber1 > indexNumber2) {
            return -1;
        }
        if (indexNumber1 == indexNumber2) {
            return 0;
        }
        return 1;
    }

    /**
     * Takes the text after the index directory name, turns '-' into '/', and drops the last
     * segment. For example, "idx-v1-5-x.tgz" becomes "-v1-5-x.tgz", then "/v1/5/x.tgz", then
     * "/v1/5". "idx/v1/5/" gives "/v1/5" as well.
     */
    private String prepareIndexString(String index) {
        // An archive name holds the index folder with '/' turned into '-' and no leading '-' (AutoIndexer).
        String dirName = index.contains(IndexerConstants.indexDirName) ? IndexerConstants.indexDirName : IndexerConstants.indexDirName.replace("/", "-").replaceFirst("^-", "");
        // Uses the first occurrence of the directory name; everything before it is discarded.
        index = index.substring(index.indexOf(dirName) + dirName.length());
        index = index.replace("-", "/");
        //cut off last path segment
        return index.substring(0, index.lastIndexOf("/"));
    }

    /**
     * Each part has its own catch, so a sitemap failure does not stop the quicklinks copy. The
     * whole method only logs and never throws.
     */
    private void preReloadIndex() {
        try {
            LOGGER.info("pre reload index started.");
            //get index folder
            String indexFolder = new String(FileUtil.readFromFile(new File(IndexerConstants.indexDirName + "/"
                    + IndexerConstants.indexVersionFileName)));
            LOGGER.info("pre reload index - index folder is: '" + indexFolder + "'.");

            //COPY SITEMAP
            //check existence of folder
            try {
                //clean sitemap folder before copying over new sitemap files
                if (new File(indexFolder + SITEMAP_INDEX_FOLDER + "/" + SITEMAP_FILE_PREFIX + ".xml").exists()) {
                    //cleaning sitemap folder
                    IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.PersistenceType.LOCAL);
                    // Lists files under the site root, resolved against the working directory as a
                    // canonical path.
                    List<String> existingSitemapFiles = downloader.getFileIdentifiers(new File(System
                            .getProperty("user.dir") + "/" + SITE_ROOT_PATH).getCanonicalPath());
                    // Narrows the list to XML files whose names contain the sitemap prefix, so
                    // that other site files are not deleted.
                    existingSitemapFiles = StringUtil.filterList(existingSitemapFiles, "*" + SITEMAP_FILE_PREFIX
                            + "*.xml", true);
                    if (existingSitemapFiles != null && !existingSitemapFiles.isEmpty()) {
                        for (String existingFile : existingSitemapFiles) {
                            try {
                                // Old sitemap files are removed before the new ones are copied, so
                                // files missing from the new index do not linger. Each delete is
                                // guarded on its own.
                                new File(existingFile).delete();
                            } catch (RuntimeException e) {
                                LOGGER.warn(e);
                            }
                        }
                    }
                    LOGGER.info("pre reload index - sitemap files deleted");

                    //copying sitemap files
                    existingSitemapFiles = downloader.getFileIdentifiers(indexFolder + SITEMAP_INDEX_FOLDER + "/");
                    try {
                        // `ExceptionHolder` collects failures per file, and each one is logged as
                        // a warning without stopping the others.
                        IOUtils.copy(existingSitemapFiles, SITE_ROOT_PATH);
                    } catch (ExceptionHolder e) {
                        for (Exception exception : e.getExceptions()) {
                            LOGGER.warn(exception);
                        }
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.warn(e);
            }
            
            //replace the quicklinks count file if the index contains a new one
            try {
                // The old count file is deleted only when the index holds a new one, so an index
                // without one keeps the current file.
                if (new File(indexFolder + QL_INDEX_FOLDER + "/" + QUICKLINKSCOUNT_FILE).exists()) {
                    new File(SITE_PATH + "/" + QUICKLINKSCOUNT_FILE).delete();
                }
            } catch (RuntimeException e) {
                LOGGER.warn(e);
            }

            try {
                // Attempted whether or not the source exists; a missing source gives an
                // `IOException`, which is logged at info level.
                IOUtils.copy(indexFolder + QL_INDEX_FOLDER + "/" + QUICKLINKSCOUNT_FILE, SITE_PATH);
            } catch (IOException e) {
                //in case ql doesn't exist just pass;
                LOGGER.info("quicklinkscount file not found in this folder: '" + indexFolder + QL_INDEX_FOLDER + "'.");
            }

            LOGGER.info("pre reload index done.");
        } catch (Exception e) {
            LOGGER.error("pre reload index threw error.", e);
        }
    }

    /**
     * Sorts the caller's list in place. It keeps the entry whose last '-' lies furthest right, and
     * on ties the later entry in sorted order wins. For example, "a-b-1.tgz" beats "a-1.tgz".
     * Returns null only for a null or empty list.
     */
    private String getLatest(List<String> files) {
        if (files != null && !files.isEmpty()) {
            //sorting so items could be picked correctly
            Collections.sort(files);

            String latest = "";
            int latestLastIndexDash = -1;
            //getting latest indexzip file
            for (String file : files) {
                // The starting value of -1 makes the first entry always qualify, so `latest` is
                // set on the first pass.
                int tempLastIndexDash = file.lastIndexOf("-");
                if (tempLastIndexDash >= latestLastIndexDash) {
                    latestLastIndexDash = tempLastIndexDash;
                    latest = file;
                }
            }

            try {
                //most recent - solves sorting issue
                if (!StringUtil.isEmpty(latest)) {
                    int slashIndex = latest.lastIndexOf("/");
                    // Both slices use the chosen entry's slash position and a fixed width that
                    // grows with the index directory name length. If the last sorted entry's slice
                    // is greater, that entry replaces the choice.
                    String tempLatest = latest.substring(slashIndex + 1, slashIndex + 12
                            + IndexerConstants.indexDirName.length() - 1);
                    String tempFile = files.get(files.size() - 1).substring(slashIndex + 1,
                            slashIndex + 12 + IndexerConstants.indexDirName.length() - 1);
                    if (tempFile.compareTo(tempLatest) > 0) {
                        latest = files.get(files.size() - 1);
                    }
                }
            } catch (Exception e) {
                // A slice shorter than the fixed width throws here; the entry chosen by the loop
                // is then returned unchanged.
                LOGGER.error("error threw while getting latest: '" + latest + "'", e);
                //just don't have any latest then
            }
            return latest;
        }
        return null;
    }
}
