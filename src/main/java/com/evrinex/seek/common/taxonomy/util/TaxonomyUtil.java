package com.evrinex.seek.common.taxonomy.util;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.IndexerConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TaxonomyUtil {
    public static final String TAXONOMY_VERSION_FILE_NAME = "taxonomy.version";
    /**
     * These values are read once when the class loads. An unset property is concatenated as the
     * text "null".
     */
    public static final String TAXONOMY_PATH = PropertiesManager.getProperties().getProperty("com.evrinex.taxonomy.dir");

    public static final String TAXONOMY_VERSION_FILE_PATH = PropertiesManager.getProperties().getProperty("com.evrinex.taxonomy.version.file.dir");

    /**
     * No separator is added between the two properties, so the drop dir value must bring its own
     * leading separator. The same holds for CANONICAL_FOLDER and MAPPED_FOLDER.
     */
    public static final String TAXONOMY_DROP_FOLDER_PATH = TAXONOMY_PATH + PropertiesManager.getProperties().getProperty("com.evrinex.taxonomy.drop.dir");

    public static final String CANONICAL_FOLDER = PropertiesManager.getProperties().getProperty("com.evrinex.taxonomy.canonical.dir");
    public static final String MAPPED_FOLDER = PropertiesManager.getProperties().getProperty("com.evrinex.taxonomy.mapped.dir");
    public static final String CANONICAL_TAXONOMY_DROP_FOLDER_PATH = TAXONOMY_DROP_FOLDER_PATH + CANONICAL_FOLDER;
    private static final String TAXONOMY_VERSION_NAME_SEPARATOR = "-";
    private static final String TAXONOMY_VERSION_NAME_PREFIX = "T";
    public static final String INDEX_VERSION_REPLACEMENT = "${index.version}";
    /**
     * Used as the file name stem of the canonical file, e.g. "adsk.taxonomy.xml".
     */
    public static volatile String CANONICAL_TAXONOMY_NAME = "adsk";

    private static boolean useOwl = PropertiesManager.getProperties().getBooleanProperty("taxonomy.load.owl", false);

    private final static Logger LOGGER = Logger.getLogger(TaxonomyUtil.class);

    /**
     * Cache filled lazily by getLatestTaxonomyVersion or set through setLatestTaxonomyVersion.
     */
    private static volatile String latestTaxonomyVersion = null;

    /**
     * This method checks if a file ended with .xml is located in the Taxonomy drop folder
     * @return Boolean
     * @throws PersistenceException
     */
    public static boolean isNewTaxonomyAvailable() throws PersistenceException {
        IFileDownloader fileDownloader = null;
        fileDownloader = FileFactory.getDownloaderInstance();
        try {
            List<String> filesUnderDropFolder = fileDownloader.getFileIdentifiers(TAXONOMY_DROP_FOLDER_PATH);
            if (filesUnderDropFolder != null && !filesUnderDropFolder.isEmpty()) {
                boolean taxonomyXmlFileFound = false;
                for (String file : filesUnderDropFolder) {
                        // The check is case-sensitive: "A.XML" does not count.
                        if (file.endsWith(".xml")) {
                            taxonomyXmlFileFound = true;
                            break;
                        }
                }
                return taxonomyXmlFileFound;
            } else {
                return false;
            }

        } catch (PersistenceException e) {
            LOGGER.error("could not list the taxonomy drop folder '" + TAXONOMY_DROP_FOLDER_PATH + "'.", e);
            throw e;
        } catch (FileNotFoundException e) {
            LOGGER.warn("taxonomy drop folder '" + TAXONOMY_DROP_FOLDER_PATH + "' not found.", e);
        }
        // A FileNotFoundException from the listing is logged and yields false.
        return false;
    }

    /**
     * If the version in memory is empty then this method falls back to get the value from the "taxonomy.version" file
     * @return
     * @see getLatestTaxonomyVersionFromFile
     */
    public static String getLatestTaxonomyVersion() {
        // While the cache is empty, every call rereads the file. On failure the error is logged
        // and the empty value is returned.
        if ( StringUtil.isEmpty( latestTaxonomyVersion ) ) {
            try {
                latestTaxonomyVersion = getLatestTaxonomyVersionFromFile();
            } catch ( Exception e ) {
                LOGGER.error( "latestTaxonomyVersion in memory is empty, and could not access the taxonomy.version file.", e );
            }
        }
        return latestTaxonomyVersion;
    }

    /**
     * Reads the version from the version file directory, falling back to the taxonomy directory
     * @return
     * @throws PersistenceException
     * @throws FileNotFoundException
     */
    public static String getLatestTaxonomyVersionFromFile() throws PersistenceException, FileNotFoundException {
         String taxonomyVersion = null;
         try {
             // Failure at the first location is only logged. Exceptions from the fallback below
             // reach the caller.
             taxonomyVersion = getLatestTaxonomyVersionFromFile( TAXONOMY_VERSION_FILE_PATH );
         } catch (Exception e) {
             LOGGER.warn("taxonomy.version missing from '" + TAXONOMY_VERSION_FILE_PATH + "'. Trying now to get it from '" + TAXONOMY_PATH + "'." );
         }

         // An unset first path returns null here, which also triggers the fallback.
         if (StringUtil.isEmpty( taxonomyVersion )) {
             taxonomyVersion = getLatestTaxonomyVersionFromFile( TAXONOMY_PATH );
         }

         return taxonomyVersion;
    }

    /**
     * This method reads the latest taxonomy version from the "taxonomy.version" file located in the given folder
     * @return String
     * @throws PersistenceException
     * @throws FileNotFoundException
     */
    public static String getLatestTaxonomyVersionFromFile(String path) throws PersistenceException, FileNotFoundException {
        if ( StringUtil.isEmpty( path ) ) {
            return null;
        }

        IFileDownloader fileDownloader = null;

        if ( path.contains( INDEX_VERSION_REPLACEMENT ) ) {
            try {
                // The placeholder is replaced by the index version file's untrimmed content, e.g.
                // "/data/${index.version}/tax" becomes "/data/v3/tax". If reading fails, the path
                // keeps the placeholder.
                path = path.replace( INDEX_VERSION_REPLACEMENT , new String(FileUtil.readFromFile( new File(IndexerConstants.indexDirName + "/" + IndexerConstants.indexVersionFileName )  )));
            } catch (IOException e) { // so nothing replaced in the original value of path
                LOGGER.warn( "error thrown while getting/replacing index version in taxonomy path.", e );
            }
            // Paths built from the index version are always read through local persistence.
            fileDownloader = FileFactory.getDownloaderInstance( FileFactory.PersistenceType.LOCAL );
        } else {
            fileDownloader = FileFactory.getDownloaderInstance();

        }

        // A trailing slash of either kind is accepted. Otherwise "/" is added.
        if( !(path.endsWith( "/")) && !(path.endsWith( "\\")) ){
            path += "/";
        }
        return getTaxonomyVersion( fileDownloader, path + TAXONOMY_VERSION_FILE_NAME );
    }

    /**
     * This method reads the latest taxonomy version from the file located in the Drop folder
     * @return String
     * @throws PersistenceException
     * @throws FileNotFoundException
     */
    public static String getTaxonomyVersionFromDropFolder() throws PersistenceException, FileNotFoundException{
            IFileDownloader fileDownloader = null;
            fileDownloader = FileFactory.getDownloaderInstance();
            return getTaxonomyVersion( fileDownloader, TAXONOMY_DROP_FOLDER_PATH + "/" +  TAXONOMY_VERSION_FILE_NAME );
    }


    /**
     * This method updates the "taxonomy.version" file with the current date
     * @throws PersistenceException
     */
    public static void updateTaxonomyVersion() throws PersistenceException{
         updateTaxonomyVersion( new Date() );
    }

    /**
     * This method updates the "taxonomy.version" file with the date passed as argument
     * @param taxonomyUpdateDate - date, to be used to update taxonomy version
     * @throws PersistenceException
     */
    public static void updateTaxonomyVersion(Date taxonomyUpdateDate) throws PersistenceException{
        String taxonomyVersion = getTaxonomyVersionFromDate( taxonomyUpdateDate );
        updateTaxonomyVersion( taxonomyVersion );
    }

    /**
     * This method returns the taxonomy version string, generated using date
     * @return T-yyyy-MM-dd-HH-mm
     */
    public static String getTaxonomyVersionFromDate(Date date) {
        String taxonomyVersion = "";
        // A null date gives "", which updateTaxonomyVersion(String) ignores, so no file is
        // written. Otherwise the result is "T-" plus year-month-day-hour-minute in the default
        // time zone.
        if ( date != null ) {
            taxonomyVersion =   TAXONOMY_VERSION_NAME_PREFIX +
                                TAXONOMY_VERSION_NAME_SEPARATOR +
                                new SimpleDateFormat("yyyy-MM-dd-HH-mm").format( date );
        }
        return taxonomyVersion;
    }

    public static String getCanonicalTaxonomyDirectoryPath(){
        return getCanonicalTaxonomyDirectoryPath( false);
    }

    /**
     * @param forDrop boolean
     * @return
     */
    public static String getCanonicalTaxonomyDirectoryPath(boolean forDrop){
        // If no version can be read, non-OWL paths contain the text "null" where the version goes.
        return getCanonicalTaxonomyDirectoryPath( forDrop, getLatestTaxonomyVersion() );
    }

    /**
     * it get the owl file from ctx.file.dir if the switch taxonomy.load.owl is true,
     * else the versioned canonical directory below the taxonomy path
     * @param forDrop boolean
     * @param taxonomyVersion String
     * @return canTaxDir
     */
    public static String getCanonicalTaxonomyDirectoryPath(boolean forDrop , String taxonomyVersion){
        if ( useOwl ) {
            //use canonical.xml file from properties
            return  forDrop ? CANONICAL_TAXONOMY_DROP_FOLDER_PATH : PropertiesManager.getProperties().getProperty( "ctx.file.dir" );
        } else {
            // Only the drop directory gets a trailing "/". The versioned path needs
            // CANONICAL_FOLDER to start with a separator.
            return  forDrop ? CANONICAL_TAXONOMY_DROP_FOLDER_PATH + "/" : TAXONOMY_PATH + "/" + taxonomyVersion + CANONICAL_FOLDER;
        }

    }


    public static String getCanonicalTaxonomyFilePath(){
        return getCanonicalTaxonomyFilePath(false);
    }

    /**
     * @param forDrop
     * @return
     */
    public static String getCanonicalTaxonomyFilePath(boolean forDrop){
        return getCanonicalTaxonomyFilePath( forDrop, getLatestTaxonomyVersion() );

    }

    /**
     * it get the owl file canonical.xml from properties file if the switch taxonomy.load.owl is true
     * else the canonical taxonomy xml file below the taxonomy path.
     * @param forDrop boolean
     * @param taxonomyVersion String
     * @return canonicalDefinition
     */
    public static String getCanonicalTaxonomyFilePath( boolean forDrop ,String taxonomyVersion ) {
        String canonicalDefinition = "";
        String canTaxDir = getCanonicalTaxonomyDirectoryPath( forDrop, taxonomyVersion );
        if(useOwl){
            String canTaxFile = PropertiesManager.getProperties().getProperty( "ctx.file.name", "CanonicalTaxonomy.xml" );
            canonicalDefinition = canTaxDir + "/" + canTaxFile;
        } else {
            // The directory is rebuilt here, so the drop path has no extra "/". With TAXONOMY_PATH
            // "/tax", version "T-x" and CANONICAL_FOLDER "/canonical", the result is
            // "/tax/T-x/canonical/adsk.taxonomy.xml".
            canonicalDefinition = String.format( "%1$s/%2$s.taxonomy.xml",  forDrop ? TAXONOMY_DROP_FOLDER_PATH + CANONICAL_FOLDER : TAXONOMY_PATH + "/" + taxonomyVersion + CANONICAL_FOLDER, CANONICAL_TAXONOMY_NAME );
        }
        return canonicalDefinition;

    }


    /**
     * @return String
     */
    public static String getMappedTaxonomyDirectoryPath(){
        return getMappedTaxonomyDirectoryPath( false);
    }

    /**
     * @param forDrop
     * @return
     */
    public static String getMappedTaxonomyDirectoryPath( boolean forDrop ){
        return getMappedTaxonomyDirectoryPath( forDrop, getLatestTaxonomyVersion() );

    }

    /**
     * if useOwl switch is true then it takes the mapped.owl.file.dir property
     * else the versioned mapped directory below the taxonomy path.
     * @param forDrop boolean
     * @param taxonomyVersion String
     * @return
     */
    public static String getMappedTaxonomyDirectoryPath(boolean forDrop, String taxonomyVersion) {
            String mappedDefinitions = "";

            if (useOwl) {
                    mappedDefinitions = forDrop ? TAXONOMY_DROP_FOLDER_PATH + MAPPED_FOLDER : PropertiesManager.getProperties().getProperty("mapped.owl.file.dir");
            } else {
                    // As for the canonical folder, no separator is inserted before MAPPED_FOLDER.
                    mappedDefinitions = forDrop ? TAXONOMY_DROP_FOLDER_PATH + MAPPED_FOLDER : TAXONOMY_PATH + "/" + taxonomyVersion + MAPPED_FOLDER;
            }

            return mappedDefinitions;
      
    }

    /**
     * This method updates the "taxonomy.version" file with the value passed
     * @param taxonomyVersion
     * @throws PersistenceException
     */
    public static void updateTaxonomyVersion(String taxonomyVersion) throws PersistenceException{
        if( StringUtil.isEmpty( taxonomyVersion ) ){
            return;
        }
        // Writes under TAXONOMY_PATH. Readers try TAXONOMY_VERSION_FILE_PATH first and fall back
        // here. The in-memory cache is left unchanged.
        updateTaxonomyVersion( taxonomyVersion, TAXONOMY_PATH, FileFactory.getUploaderInstance() );
    }

    /**
     * This method updates the taxonomyVersion to the path you supply using the supplied uploader
     * @param taxonomyVersion
     * @param path
     * @param fileUploader
     * @throws PersistenceException
     */
    public static void updateTaxonomyVersion(String taxonomyVersion, String path, IFileUploader fileUploader) throws PersistenceException {
        if( StringUtil.isEmpty( taxonomyVersion ) ){
            return;
        }

        // Encoded with the default charset, matching the decoding in getTaxonomyVersion.
        byte[] versionBytes = taxonomyVersion.getBytes();

        fileUploader.upload( path + "/" + TAXONOMY_VERSION_FILE_NAME, versionBytes, true );
    }
    /**
     * The only way to replace a non-empty cached version, e.g. after writing a new one.
     */
    public static void setLatestTaxonomyVersion(String latestTaxonomyVersion) {
        TaxonomyUtil.latestTaxonomyVersion = latestTaxonomyVersion;
    }

    /**
     * Downloads the version file and returns its trimmed content
     * @param fileDownloader
     * @param path
     * @return
     * @throws PersistenceException
     * @throws FileNotFoundException
     */
    private static String getTaxonomyVersion(IFileDownloader fileDownloader, String path) throws PersistenceException, FileNotFoundException {
        byte[] taxonomyVersionFileBytes = null;
        taxonomyVersionFileBytes = fileDownloader.download( path );
        // Null or zero-length content throws. Whitespace-only content returns "", which
        // getLatestTaxonomyVersionFromFile treats as empty and falls back from.
        if( taxonomyVersionFileBytes != null  && taxonomyVersionFileBytes.length > 0){
            return new String(taxonomyVersionFileBytes).trim();
        } else {
            throw new PersistenceException("taxonomy version file is empty");
        }
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        try {
        isNewTaxonomyAvailable();
        updateTaxonomyVersion();
        String version = getLatestTaxonomyVersionFromFile();
        Date date = new Date();
        updateTaxonomyVersion(  date );
        version = getLatestTaxonomyVersionFromFile();

        } catch(Exception e){

        }
    }
}
