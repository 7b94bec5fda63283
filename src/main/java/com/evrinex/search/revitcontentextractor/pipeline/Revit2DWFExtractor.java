/*
 * Turns a Revit model file message into an Entry with one link describing the model, and attaches
 * child links to DWF views exported from it. process caches the file and sets the link size. It
 * then runs extractFiles twice, for "3d" and then "2d". Each pass reuses matching DWF files
 * already in the cache folder or, if none are found, runs the external Revit2DWF.exe converter and
 * lists what it wrote. Each view is uploaded under the extracted directory and checked by
 * filterLink, then either linked (the first thumbnail that uploads becomes the model's thumbnail)
 * or renamed with a ".bad" marker. The entry is serialized to XML in a KeyValueMessage keyed by
 * the cached name plus the content extension.
 */
package com.evrinex.search.revitcontentextractor.pipeline;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.KeyValueMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.script.DWF2Thumb;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.search.common.util.Aggregators;
import com.evrinex.search.common.util.CachingUtil;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParserException;

public class Revit2DWFExtractor  extends ProcessorChain
{
    private final static Logger logger = Logger.getLogger(Revit2DWFExtractor.class);
    /**
     * Folder holding Revit2DWF.exe; when the property is absent, the "basedir" system property is
     * used instead.
     */
    private static final String REVIT_PROGRAMS_DIR =
            PropertiesManager.getProperties().getProperty("com.evrinex.extractor.revit.app", System.getProperty("basedir"));
    private static final String CACHE_DIR = PropertiesManager.getProperties().getProperty("cached.data.dir");
    /**
     * Built by plain string concatenation with no separator inserted, so any needed separator must
     * already be in the property values; the same holds for EXTRACTED_DIR and THUMBNAIL_DIR below.
     */
    private static final String HOSTED_DIR = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir") +
            PropertiesManager.getProperties().getProperty("hosted.data.dir");
    private static final String EXTRACTED_DIR = HOSTED_DIR +
            PropertiesManager.getProperties().getProperty("com.evrinex.extractor.dir");
    private static final String THUMBNAIL_DIR = HOSTED_DIR +
    PropertiesManager.getProperties().getProperty("thumbnails.content.dir");
    private static final String CONTENT_FILE_EXT =
            PropertiesManager.getProperties().getProperty("content.file.extension");

    public Revit2DWFExtractor(Processor nextProcessor) {
        super(nextProcessor);
    }

    public Message process(Message message) throws ProcessorException
	{
        // Only FileMessage input is supported; any other Message type fails this cast with a
        // ClassCastException.
        FileMessage fileMessage = (FileMessage)message;

        Entry entry = new Entry();
		entry.setId(fileMessage.getId());

        String title = getLinkTitle(fileMessage);

		String location = fileMessage.getFileLocation();
		String fileType = fileMessage.getFileType();
        Link link = null;

        // The suffix test is case-sensitive, so a location such as "model.RVT", or any other name,
        // is typed application/rfa.
        if (location.endsWith(".rvt")) {
            link = createLink(title, location, fileType,
			       "application/rvt", Link.Relationship.DESIGN, true, fileMessage.getFileMetaData());
        } else {
            link = createLink(title, location, fileType,
                   "application/rfa", Link.Relationship.DESIGN, true, fileMessage.getFileMetaData());
        }

        entry.addLink(link);

        String encodedFile = null;

		try {
            // The cached name returned here supplies the folder and base filename that
            // extractFiles uses to find DWF files and to build upload targets.
            encodedFile = CachingUtil.cacheFile(CACHE_DIR, fileMessage);

            setLinkSize(fileMessage.getParentId(), link, fileMessage.getFileLocation());

            // The 3d pass runs first, and only the first thumbnail that is copied is kept, so a 3d
            // view's thumbnail takes precedence over a 2d one.
            extractFiles(fileMessage.getParentId(), link, "3d", encodedFile, fileMessage.getFileLocation());
            extractFiles(fileMessage.getParentId(), link, "2d", encodedFile, fileMessage.getFileLocation());

            String contentFileName = String.format("%1$s%2$s", encodedFile, CONTENT_FILE_EXT);
            KeyValueMessage keyValueMessage = new KeyValueMessage(contentFileName, XMLEntryUtil.entryToXML(entry));

            keyValueMessage.setMessageId(message.getMessageId());
            keyValueMessage.setReplyerName(message.getReplyerName());

            // Without a next processor, the original message is returned and the built
            // KeyValueMessage is dropped.
            if (getNextProcessor() == null) {
                return message;
            } else {
                return getNextProcessor().process(keyValueMessage);
            }

        } catch (IOException e) {
            // On an I/O failure the error is logged and the original message is returned, so the
            // next processor is not called.
            logger.error("File: '" + fileMessage.getFileLocation() + "'.", e);
        }

        return message;
    }

    /**
     * Uses the title from the metadata XML; parse errors are ignored, and a null or empty title
     * falls back to the filename taken from the message's URL.
     */
    private String getLinkTitle(FileMessage fileMessage) {
        String title = null;

        try {
            Link linkEntry = XMLEntryUtil.xmlToLink(fileMessage.getFileMetaData());
            if (linkEntry != null) {
                title = linkEntry.getTitle();
            }
        } catch (IOException e) {
            //No link do nothing.
        } catch (XmlPullParserException e) {
            //No link do nothing.
        }

        if (title == null || "".equals(title)) {
            title = HttpUtils.getFilenameFromURL(fileMessage.getFilename());
        }

        return title;
    }

    private Link createLink(String title, String location, String fileType, String applicationType,
                            Link.Relationship rel, boolean display, String metadata) {
        Link link = null;

        // Starting from the metadata's own Link keeps any fields it carries; the fields set below
        // always overwrite it, and a null or unparsable result falls back to an empty Link.
        if (!StringUtil.isEmpty(metadata)) {
            try {
                link = XMLEntryUtil.xmlToLink(metadata);
                if (link == null) {
                    link = new Link();
                }
            } catch (Exception e) {
                logger.info("Could not be converted to link: '" + metadata + "'.");
                link = new Link();
            }
        } else {
            link = new Link();
        }

        link.setHref(URLUtil.addHostedToURI(location));
        // The string rel receives the file type, for example "dwf", while the Relationship enum is
        // set separately.
        link.setRel(fileType);
        link.setTitle(title);
        link.setType(applicationType);
        link.setRelationship(rel);
        link.setDisplay(display);

        return link;
    }

    private void setLinkSize(String feedId, Link link, String location) {
        try {
            // The size is read from the location after it is transformed with the feed id; if that
            // read fails, the size is recorded as 0.
            link.setSize(IOUtils.getFileSize(Aggregators.tranformURL(location, feedId)));
        } catch (IOException e) {
            logger.error("Error setting size of file.", e);
            link.setSize(0L);
        }
    }

    /**
     * Returns the path of the generated thumbnail, or null when the conversion throws an I/O error
     * or is interrupted.
     */
    private String createThumbFileFromDWF(String location) {
        String file = null;

        try {
            DWF2Thumb dwf2Thumb = new DWF2Thumb(location);
            file = dwf2Thumb.transform();
        } catch (IOException e) {
            logger.warn(e);
        } catch (InterruptedException e) {
            logger.warn(e);
        }

        return file;
    }

    private void extractFiles(String feedId, Link link, String type, String encodedFile, String location) {
        String filename = IOUtils.extractFilename(encodedFile);
        String directory = CACHE_DIR + "/" + IOUtils.extractFolder(encodedFile) ;

        // For type "3d" and cached filename "abc", this matches names such as "3d-abc-Level1.dwf"
        // and must match the whole name.
        String pattern = String.format("%1$s-%2$s(.)*\\.dwf", type, filename);
        File file = new File(directory);
        String[] files = file.list(new RegexFilenameFilter(pattern));

        // The converter runs only when the cache folder has no matching files or cannot be listed.
        if (files == null || files.length == 0) {
            files = extractDWFFiles(location, type);
        }

        if (files != null) {
            for (String dwfFilename : files) {
                String target = String.format("%1$s/%2$s/%3$s", EXTRACTED_DIR,
                                    IOUtils.extractFolder(encodedFile), dwfFilename);

                // Marker files ending in "-empty.dwf" are skipped and never uploaded or linked.
                if (target.endsWith("-empty.dwf")) {
                    continue;
                }

                String source = String.format("%1$s/%2$s", IOUtils.extractFolder(encodedFile), dwfFilename);
                // The offset 3 covers "3d-" or "2d-". For "3d-abc-Level1.dwf" with filename "abc",
                // this yields "-Level1", keeping the leading dash.
                String viewName = dwfFilename.substring(3 + filename.length(), dwfFilename.lastIndexOf('.'));
                // The upload returns null on failure, and that view is then skipped entirely.
                String targetPath = copyFileFromCache(CACHE_DIR + "/" + source, target);
                if (targetPath == null) {
                    continue;
                }
                Link.Relationship rel = Link.Relationship.DESIGN3D;
                if ("2d".equals(type)) {
                    rel = Link.Relationship.DESIGN2D;
                }

                Link dwfLink  = createLink(viewName, targetPath, "dwf", "application/dwf", rel, false, null);
                // filterLink opens the uploaded target path as a local zip file; a file it cannot
                // open is not filtered and is linked as normal.
                if (!filterLink(targetPath))
                {
                	link.addLink(dwfLink);
                	
                	// The thumbnail is generated from the cached source DWF, not from the uploaded
                	// copy.
                	String thumbFile = createThumbFileFromDWF(CACHE_DIR + "/" + source);
                	
                	if (thumbFile != null && (link.getThumbnailFile() == null || "".equals(link.getThumbnailFile()))) {
                        target = String.format("%1$s/%2$s/%3$s", THUMBNAIL_DIR,
                                IOUtils.extractFolder(encodedFile), IOUtils.extractFilename(thumbFile));
                        if (copyFileFromCache(thumbFile, target) != null) {
                            link.setThumbnailFile(URLUtil.addHostedToURI(target));
                        }
                	}
                }
                else
                {
                	// A filtered view is not linked; instead it is renamed with ".bad" before the
                	// extension, so "x/3d-abc-L1.dwf" becomes "x/3d-abc-L1.bad.dwf".
                	File badfile = new File(targetPath);
                	int pos = targetPath.lastIndexOf(".");
                	String name = targetPath.substring(0, pos);
                	String extension = targetPath.substring(pos);
                	File newfile = new File(name + ".bad" + extension);
                	badfile.renameTo(newfile);
                }
            }
        }
    }

    private String [] extractDWFFiles(String path, String type) {
        String [] files = null;

        String directory = IOUtils.extractFolder(path);
        String filename = IOUtils.extractFilename(path);

        // The arguments are the converter path, the output folder, the model path joined with a
        // backslash, and the view type.
        String[] command = new String[] {
                String.format("%1$s/Revit2DWF.exe", REVIT_PROGRAMS_DIR),
                directory,
                String.format("%1$s\\%2$s", directory, filename),
                type };

        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            // Merging stderr into stdout leaves one stream to drain; reading it to the end keeps
            // the converter from blocking on a full output pipe before waitFor.
            builder.redirectErrorStream(true);
            Process procCmd = builder.start();
            InputStream procOut = procCmd.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                while (procOut.read(buffer) != -1) {
                    // discard converter output
                }
            } finally {
                procOut.close();
                procCmd.getOutputStream().close();
                procCmd.getErrorStream().close();
            }

            // A non-zero exit code is only logged; the folder is still listed, so partial output
            // is used.
            int exitVal = procCmd.waitFor();
            if (exitVal != 0)
            {
                logger.warn("Error extracting image from dwf file: '" + path + "' \n" +
                    "error code is: " + exitVal);
            }

            // The prefix is the name up to the first dot, so "plan.v2.rvt" gives "plan".
            String prefix = filename.substring(0, filename.indexOf("."));
            // Quoting the prefix makes regex characters in the model name match literally.
            String pattern = String.format("%1$s-%2$s(.)*\\.dwf", type, Pattern.quote(prefix));

            File dir = new File(directory);
            files = dir.list(new RegexFilenameFilter(pattern));

            //Remove whitespace from the DWF file names.  The name of the dwf file is
            //used as the view name.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    // Whitespace is removed on disk and in the returned array alike, so
                    // "3d-plan-Level 1.dwf" becomes "3d-plan-Level1.dwf" and later view names have
                    // no spaces.
                    String newFilename = files[i].replaceAll("\\s", "");
                    File oldFile = new File(directory + "/" + files[i]);
                    File newFile = new File(directory + "/" + newFilename);
                    oldFile.renameTo(newFile);
                    files[i] = newFilename;
                }
            }

            // When nothing was produced, an empty "-empty.dwf" marker is created in the model's
            // folder, and the null or empty list is still returned, so the caller links nothing.
            String newFilename =  String.format("%1$s/%2$s-%3$s-empty.dwf", directory, type, prefix);
            if (files == null || files.length == 0) {
                File newFile = new File(newFilename);
                newFile.createNewFile();
            }

        } catch (IOException e)  {
            logger.warn(String.format("Error extracting image from dwf file: '%1$s error is: %2$s", path, e.getMessage()));
        } catch (InterruptedException e) {
            logger.warn(e);
            // Restores the interrupt flag that waitFor cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }

        // Returns names relative to the model's folder, or null if the listing failed or an
        // exception occurred before it.
        return files;
    }

    /**
     * Returns null when the upload failed; the failure is logged.
     */
    private String copyFileFromCache(String source, String target) {
        InputStream  inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(source);

            // The uploader from FileFactory writes the source stream to the target; the stream is
            // closed in the finally block whether or not the upload succeeds.
            IFileUploader uploader = FileFactory.getUploaderInstance();
            uploader.upload(target, inputStream);
        } catch (IOException e) {
            logger.error("Exception thrown while transfering the file to cache: '" + source + "'.");
            target = null;
        } catch (PersistenceException e) {
            logger.error("Exception thrown while transfering the file to cache: '" + source + "'.");
            target = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    //clean up failure
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    //clean up failure
                }
            }
        }

        return target;
    }
    
    /**
     * Checks each w3d file inside the dwf file and reports whether any of
     * them is smaller than 1000 bytes (a low resolution file).
     *
     * @param location path of the dwf file
     * @return true if the dwf file should be filtered out
     */
    static public boolean filterLink(String location) {
    	boolean filter = false;
    	
    	ZipFile zipfile = null;

        try {
        	// ZipEntry.getSize returns -1 when the size is unknown; that value is below 1000, so
        	// such an entry also marks the file as filtered.
        	zipfile = new ZipFile(location);

        	Enumeration entries = zipfile.entries();
            while (entries.hasMoreElements()) {
              ZipEntry entry = (ZipEntry)entries.nextElement();
              if (entry.getName().toLowerCase().endsWith(".w3d"))
              {
            	  if (entry.getSize() < 1000) {
            		  filter = true;
            		  // The scan stops at the first small w3d entry, because one is enough to
            		  // filter the file.
            		  break;
            	  }
              }
            }

        } catch (IOException ex) {
            // When the zip cannot be opened, filter stays false and the DWF is kept.
            logger.warn("Unable to open file: " + location + " - " + ex.getMessage());
        } finally {
            try {
            	if (zipfile != null)
            	{
            		zipfile.close();
            	}
            } catch (IOException ex) {
            }
        }

    	return filter;
    }
    
    /**
     * Runs filterLink on one fixed local path and discards the result.
     */
    static public final void main(String [] args) {
    	
    	filterLink("c:\\data\\bad.dwf");
    }

    /**
     * Accepts a file name only when the whole name matches the regex, as Matcher.matches requires;
     * the directory argument is not used.
     */
    private static class RegexFilenameFilter implements FilenameFilter {

        Pattern pattern = null;

        public RegexFilenameFilter(String regex) {
            pattern = Pattern.compile(regex);
        }

        public boolean accept(File dir, String name) {

            boolean found = false;
            Matcher matcher = pattern.matcher(name);
            if (matcher.matches()) {
                found = true;
            }
            return found;
        }
    }
}
