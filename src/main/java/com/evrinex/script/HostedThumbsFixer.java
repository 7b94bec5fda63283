package com.evrinex.script;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.common.io.entry.BufferedEntryWriter;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.search.common.util.CachingUtil;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.search.processor.handlers.CommandConvert;
import com.evrinex.search.processor.handlers.CommandGenerateThumbnail;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * Script that adds missing hosted thumbnail links to the entries of a shard file.
 * 
 * Expected input parameter: complete shard file path along with extension
 *
 */
public class HostedThumbsFixer {
    private static final Logger LOGGER = Logger.getLogger(HostedThumbsFixer.class);
    
    private static final String THUMBNAIL_CACHE_DIRECTORY = "/data/content/thumbnails";

    private static final String FIXED_SHARD_SUFFIX = "_FIXED";
    
    /**
     * Counts fixed entries for the log only. It starts at 1 and is never reset.
     */
    private static int counter = 1;
    
    /**
     * Links ending in these extensions point to a script, so the real file name and extension must
     * be resolved from the URL.
     */
    private static Set<String> checkRealExtension = null;
    static {
        checkRealExtension = new HashSet<String>();
        checkRealExtension.add("aspx");
        checkRealExtension.add("servlet");
        
    }
    
    
    /**
     * Main method
     * 
     * Reads each entry and checks for Thumb Hosted relationship
     * If found -> Write to file (Already correct)
     * 
     * If not found -> 
     * Does Thumb relationship exist?
     *  Yes-> call method to download, convert and upload hosted thumbs
     *  Add thumbs hosted --> Write to file
     * 
     * @param args
     */
    public static void main(String[] args) {
     
        // Without exactly one argument, one line is read from standard input and split on single
        // spaces. Only the first token is used.
        if(args == null || args.length != 1) {
            System.out.println("Usage <complete shard file path to be fixed" +
                    ">\n");
            
            InputStreamReader inStreamReader = new InputStreamReader(System.in);
            BufferedReader reader = new BufferedReader(inStreamReader);
        
            try {
                args = reader.readLine().split("[ ]");
            } catch (IOException e) {
                return;
            } finally {
                close(inStreamReader);
                close(reader);
            }
        }
        
        String shardFilePath = null;
        
        shardFilePath = args[0];

        String fixedShardName = null;        
        // The fixed shard goes next to the input, e.g. /a/b/shard.xml gives /a/b/shard_FIXED.xml.
        // A path without "/" gives just the file name.
        fixedShardName = getFixedShardName(shardFilePath);
        
        //Fix all thumbnails in the shard
        fixShardThumbnails(shardFilePath, shardFilePath.substring(0, 
                                        shardFilePath.lastIndexOf("/") + 1) + fixedShardName);
    }

    /**
     * 
     * Reads all entries from shard and looks for thumbHosted 
     * relationship among the entry links. If not found the thumbnail
     * is downloaded and converted.
     * 
     * The converted files are uploaded and their respective paths
     * are added to the entry as a link.
     * 
     * @param cachedShardLocation
     * @param modifiedShardLocation
     * @return
     */
    private static boolean fixShardThumbnails(final String cachedShardLocation, 
                                                final String modifiedShardLocation) {
        XMLEntryReader xmlEntryReader = null;
        BufferedEntryWriter bufferedEntryWriter = null;
        Reader shardReader = null;
        try {
            // The output shard is opened before the input, so it is created even when the input
            // cannot be read.
            bufferedEntryWriter = new BufferedEntryWriter(modifiedShardLocation);           
            shardReader = new InputStreamReader(new FileInputStream(cachedShardLocation), "UTF-8");
            xmlEntryReader = new XMLEntryReader(shardReader);
            Entry currentEntry = null;
            
            while ((currentEntry = xmlEntryReader.readEntry()) != null) { 
                                
                try {
                    Collection<Link> links = currentEntry.getLinks();
                    boolean thumbHostedFound = false;
                    Link thumbLink = null;

                    // The scan stops at the first THUMBHOSTED. Otherwise the last THUMB link seen
                    // is used.
                    for(Link link : links) {
                        if(link.getRelationship() == Link.Relationship.THUMBHOSTED) {
                            thumbHostedFound = true;
                            break;
                        } else if(link.getRelationship() == Link.Relationship.THUMB) {
                            thumbLink = link;
                        }
                    }

                    if(!thumbHostedFound) {
                        if(thumbLink != null) {
                            // Skipping a .dgn or .pdf thumb still runs the finally block, so the
                            // entry is written unchanged.
                            if (thumbLink.getHref().endsWith(".dgn")
                                    || thumbLink.getHref().endsWith(".pdf")){
                                continue;
                            }
                            
                            // fixEntry returns the entry unchanged when an upload fails, so the
                            // finally block still writes it.
                            currentEntry = fixEntry(currentEntry, thumbLink);
                        }
                    }
                } finally {
                    // Every entry read is written exactly once. This also happens when an
                    // exception is about to propagate.
                    if(currentEntry != null) {
                        bufferedEntryWriter.write(currentEntry);    
                    }
                }
            }
            
            // The return value is not used by main. Failures are reported through the log and
            // console only.
            bufferedEntryWriter.flush();
            return true;
        } catch (IOException e) {
            System.out.println("Exception occurred while reading shard file from " + cachedShardLocation);
            LOGGER.error(String.format("Exception occurred while reading shard " +
                    "file from %s", cachedShardLocation), e);
            return false;
        } finally {
            close(bufferedEntryWriter);            
            close(shardReader);
            if(xmlEntryReader != null) {
                try {
                    xmlEntryReader.close();
                    xmlEntryReader = null;
                } catch (IOException ignore) {
                }
            }
            
        }
    }
    
    /**
     * Start the process of fixing the respective hosted thumb.
     * 
     * Download and convert the thumbnail from the thumb link.
     * Upload the converted files.
     * Add a thumbHosted link to the entry.
     * 
     * 
     * @param entry
     * @param thumbLink
     * @return the entry, without a hosted link if an upload failed
     */
    private static Entry fixEntry(final Entry entry, final Link thumbLink) {
        
        String cachedFileLocation = null;
        cachedFileLocation = downloadAndConvertThumb(entry, thumbLink);
        // A null or empty location means download or conversion failed. The entry is then returned
        // unchanged.
        if(cachedFileLocation != null && cachedFileLocation.length() > 0) {
            // Sibling files share the base name and keep the dot. For example,
            // .../thumbnails/x/abc.png gives abc.jpg, abc.thumb and abc.detail.
            String jpegFile = cachedFileLocation.substring(0, 
                    cachedFileLocation.lastIndexOf(".")+1) + "jpg";
            String thumbFile = cachedFileLocation.substring(0, 
                    cachedFileLocation.lastIndexOf(".")+1) + "thumb";
            String detailFile = cachedFileLocation.substring(0, 
                    cachedFileLocation.lastIndexOf(".")+1) + "detail";

            //Upload JPG file, Thumb and detail Files
            if(!uploadThumbnailFile(jpegFile)) {                
                // The uploads run in order and the first failure stops the rest. Files already
                // uploaded stay uploaded, and the entry is returned without a hosted link.
                return entry;
            }
            if(!uploadThumbnailFile(thumbFile)) {
               return entry;
            }
            if(!uploadThumbnailFile(detailFile)) {               
               return entry;
            }

            Link thumbHostedLink = new Link();
            String modifiedHref = "";

            //Make href relative to hosted links
            modifiedHref = "{hosted}" + 
                PropertiesManager.getProperties().getProperty("thumbnails.content.dir");

            // Only the part after the cache directory is kept. For example,
            // /data/content/thumbnails/x/abc.jpg yields
            // {hosted}<thumbnails.content.dir>/x/abc.jpg.
            modifiedHref+=jpegFile.substring(jpegFile.indexOf(THUMBNAIL_CACHE_DIRECTORY) + 
                    THUMBNAIL_CACHE_DIRECTORY.length());
            
            thumbHostedLink.setHref(modifiedHref);
            thumbHostedLink.setRelationship(Link.Relationship.THUMBHOSTED);

            // The passed entry is changed in place and returned.
            entry.addLink(thumbHostedLink);          
            
            //Updated entry with thumbHostedLink
            LOGGER.info("entry fixed number: " + counter++);
            
        }

        return entry;
    }

    /**
     * Uploads the converted file to hosted location 
     * 
     * 
     * @param filePath
     */
    private static boolean uploadThumbnailFile(final String filePath) {
            try {
                IFileUploader uploader = null;
                // A new uploader is obtained for every file.
                uploader = FileFactory.getUploaderInstance(FileFactory.PersistenceType.JETS3);
                
                InputStream uploadStream = null;
                try {                    
                    uploadStream = new FileInputStream(filePath);
                    // The upload key is the path from its first "/", so an absolute path is used
                    // whole.
                    uploader.upload(filePath.substring(filePath.indexOf("/")), uploadStream);                    
                    return true;                    
                } catch (IOException e) {                    
                    System.out.println("Could not upload image " + filePath);
                    LOGGER.error(String.format("Exception occurred while uploading " +
                            "image %s", filePath), e);
                    return false;
                } finally {                    
                    close(uploadStream);
                }
        } catch (PersistenceException e) {
            System.out.println("Exception occurred while uploading converted files");
            LOGGER.error("Exception occurred while uploading converted files", e);            
            return false;
        }        
    }
    
    /**
     * Downloads the thumbnail into the thumbnail cache
     * 
     * Converts it to jpg and generates the thumb and detail images.
     * 
     * 
     * @param entry
     * @param thumbLink
     * @return
     */
    private static String downloadAndConvertThumb(final Entry entry, final Link thumbLink) {
        String fileName = null;
        String extension = IOUtils.getFileExtension(thumbLink.getHref(), "");
        String cachedFileLocation = null;
        
        try {
            // The extension from the real name is used, falling back to the href's extension when
            // the real name has none.
            if (checkRealExtension.contains(extension)) {                
                //Get the real resolved URL first
                fileName = IOUtils.getRealFileName(Aggregators.tranformURL(thumbLink.getHref(), entry.getFeedId()));
                extension = IOUtils.getFileExtension(fileName, extension);
                
            } else {
                fileName = IOUtils.extractFilename(thumbLink.getHref());
                   
            }
            
            // The result is treated as a path relative to the cache directory without an
            // extension. Both are added below.
            cachedFileLocation = 
                CachingUtil.cacheFile(
                      THUMBNAIL_CACHE_DIRECTORY, 
                    new FileMessage(entry.getFeedId(), 
                            entry.getId(), fileName, 
                            URLUtil.resolveHostedInURL(
                                    Aggregators.tranformURL(thumbLink.getHref(), entry.getFeedId())), 
                            thumbLink.getHref().startsWith("https") ? FileMessage.Protocol.HTTPS : 
                                thumbLink.getHref().startsWith("http") ? FileMessage.Protocol.HTTP 
                                        : FileMessage.Protocol.FILESYSTEM));
            
            cachedFileLocation = THUMBNAIL_CACHE_DIRECTORY + "/" + 
            cachedFileLocation + "." + extension; 
            
            //Conversion
            CommandConvert commandConvert = new CommandConvert();
            // Convert from the original extension to jpg.
            String[] convertParams = new String[3];
            
            //Entire directory has been passed to convert command
            convertParams[0] = cachedFileLocation.substring(0, cachedFileLocation.lastIndexOf("/"));
            convertParams[1] = extension;           
            convertParams[2] = "jpg";
            
            commandConvert.execute(convertParams, new DataOutputStream(System.out));
            
            CommandGenerateThumbnail commandGenerateThumb = new CommandGenerateThumbnail();          
            
            String[] generateThumbParams = new String[5];
            
            //Entire directory has been passed to thumbnail command
            generateThumbParams[0] = cachedFileLocation.substring(0, cachedFileLocation.lastIndexOf("/"));
            generateThumbParams[1] = ".jpg";
            
            //Create Thumb
            generateThumbParams[2] = "thumb";
            // The same array is reused for both calls. Only the suffix and size change: 64x64 for
            // thumb and 256x256 for detail.
            generateThumbParams[3] = "64";
            generateThumbParams[4] = "64";

            commandGenerateThumb.execute(generateThumbParams, new DataOutputStream(System.out));
            
            //Create Detail
            generateThumbParams[2] = "detail";
            generateThumbParams[3] = "256";
            generateThumbParams[4] = "256";
            
            commandGenerateThumb.execute(generateThumbParams, new DataOutputStream(System.out));          
            
            return cachedFileLocation;
            
        } catch (IOException e) {
            System.out.println("Exception occurred while caching thumbnail " + thumbLink.getHref());
            LOGGER.error(String.format("Exception occurred while caching " +
                    "thumbnail %s", thumbLink.getHref()), e);
        }
        
        // Reached only after an IOException. Callers treat null as no thumbnail.
        return null;        
    }
    
    /**
     * Appends FIXED_SHARD_SUFFIX & renames the file
     * @param inputShardPath
     * @return
     */
    private static String getFixedShardName(final String inputShardPath) {
        //Modify shard name
        String fixedShardName = null;
        
        // Null or empty input yields null. A file name without a dot throws.
        if(inputShardPath != null && inputShardPath.length() > 0) {
            fixedShardName = inputShardPath.substring(inputShardPath.lastIndexOf("/")+1);
            
            //Remove file extension
            fixedShardName = fixedShardName.substring(0, fixedShardName.lastIndexOf("."));            
            
            //Append FIXED string
            fixedShardName += FIXED_SHARD_SUFFIX + ".xml";
        }        
        return fixedShardName;
    }
    
    /**
     * Release resources
     * @param stream
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (IOException ignore) {
            }
        }
    }
}
