/*
 * Caches an incoming file, hands its path to one background thread that runs the native DWG
 * extractor, turns the returned XML into an Entry and forwards it as a RawEntryMessage to the next
 * processor. The caller and the worker hand work back and forth through static volatile fields.
 * extract sets the request fields, clears currentXML, raises initialThreadContinue and polls
 * currentThreadContinue every 100 ms. The worker polls initialThreadContinue, extracts, publishes
 * currentXML, then flips both flags. Because one worker and one set of fields serve every
 * instance, calls are serialized on the class lock. Afterwards, thumbnail links are moved to a
 * hosted thumbnails folder and the design link is completed.
 */
package com.evrinex.search.cadcontentextractor.pipeline;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.pipeline.Processor;
import com.evrinex.framework.pipeline.ProcessorException;
import com.evrinex.framework.pipeline.chain.ProcessorChain;
import com.evrinex.framework.pipeline.message.FileMessage;
import com.evrinex.framework.pipeline.message.Message;
import com.evrinex.framework.util.FileUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.jni.Holder;
import com.evrinex.jni.Log;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.search.common.pipeline.message.RawEntryMessage;
import com.evrinex.search.common.util.CachingUtil;
import com.evrinex.search.common.util.URLUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * This processor chain caches the source file, extracts its DWG XML and
 * converts it to an Entry object. The entry is then passed to the rest of
 * the processors in the chain.
 */
public class DWGExtractor extends ProcessorChain {
	

	private static final Logger LOGGER = Logger.getLogger(DWGExtractor.class);
	/**
	 * Cached file path the worker extracts next; written by extract before the worker is released.
	 */
	private static volatile String currentURL;
	
	/**
	 * Entry id of the current request, read back by extract once the worker finishes.
	 */
	private static volatile String currentId;
	
	/**
	 * XML published by the worker; it stays null when no XML came back, which makes extract return
	 * null.
	 */
	private static volatile String currentXML;
	
	/**
	 * Set by extract to release the worker and cleared by the worker when it is done.
	 */
	private static volatile boolean initialThreadContinue;

	/**
	 * Set by the worker once currentXML is ready; extract polls it.
	 */
	private static volatile boolean currentThreadContinue;

	/**
	 * The single worker thread; extract fails fast if it is no longer alive.
	 */
	private static final Thread initialThread;

	/**
	 * Worker loop that waits for a request, runs the native extractor on currentURL, rewrites the
	 * XML into an Atom feed document and publishes it.
	 */
	private static class LocalDWGExtractor implements Runnable {

		/**
		 * Created lazily on the first request and reused afterwards, touched only by the worker
		 * thread.
		 */
		private static com.evrinex.jni.DWGExtractor DWG_EXTRACTOR;
		
		@Override
		public void run() {
			try {
				while (true) {
					try {
						// An interrupt here becomes a RuntimeException that ends the thread
						// through the outer catch, after which extract reports the thread as not
						// running.
						while(!initialThreadContinue) {
							Thread.sleep(100);
						}
					} catch (Exception e) {
						LOGGER.error(e);
						throw new RuntimeException(e);
					}
					if (DWG_EXTRACTOR == null) {
						DWG_EXTRACTOR = new com.evrinex.jni.DWGExtractor();
						DWG_EXTRACTOR.start(new InnerLog());
					}
					LOGGER.info("getting info from file name: " + currentURL);
					// A fresh Holder per request receives the XML and error status.
					final Holder holder = new Holder();
					try {
					DWG_EXTRACTOR.extract(currentURL, holder);
					// A non-zero status is only logged; any XML returned is still processed.
					if (holder.getErrorStatus() != 0) {
							LOGGER.error("Error while parsing this DWG file: '" + currentURL 
									+ "' error status: '"
									+ holder.getErrorStatus() + "'.");
						}
					} catch (Exception e) {
						LOGGER.error("Error while parsing this DWG file: '" + currentURL + "'.", e);
					}
					String xml = holder.getXml();
					LOGGER.debug("The extracted XML is: " + xml);
					int entryLength = 7;
					if (!StringUtil.isEmpty(xml)) {
						// The lowercase copy only locates tags case-insensitively, and substrings
						// are cut from the original xml.
						String lowerXML = xml.toLowerCase();
						//Make sure the content section is escaped.
						int index = lowerXML.indexOf("<content");
						int index2 = lowerXML.indexOf("</content");
						if (index != -1 && index2 != -1) {
							//Wrap the body of the content element in CDATA.
							index = lowerXML.indexOf(">", index);
							if (index != -1) {
								xml = xml.substring(0, index + 1)
								+ XMLUtil.createCDATAElement(xml.substring(index + 1, index2))
								+ xml.substring(index2, xml.length());
							} 
						}
						// Recomputed because the CDATA insertion shifted every later position.
						lowerXML = xml.toLowerCase();
						index = lowerXML.indexOf("<a:design-file");
						index2 = lowerXML.indexOf("</a:design-file");
						if (index2 != -1 && index != -1) {
							// Advances to the next tag after the closing design-file tag starts,
							// so the slice covers the whole element, which is then wrapped in a
							// link with rel "design" and href currentURL; if nothing follows, no
							// wrap is made.
							index2 = lowerXML.indexOf("<", index2 + 1);
							if (index2 != -1) {
								xml = xml.substring(0, index) + "<link href=\""
									+ currentURL + "\" rel=\"design\">\n" + xml.substring(index, index2)
									+ "</link>" + xml.substring(index2, xml.length());
							}
						}
						// Wraps the entry element in an Atom feed root with the Atom namespace.
						index = lowerXML.indexOf("<entry");
						if (index != -1) xml = xml.substring(0, index) + "<feed xmlns=\""
								+ "http://www.w3.org/2005/Atom" + "\">"
								+ xml.substring(index) + "</feed>";
						LOGGER.debug("xml is: " + xml);
						currentXML = xml;
					}			
					// The trigger is cleared before the caller is released, and currentXML is
					// written before both volatile flags, so the caller sees it once it reads
					// currentThreadContinue.
					initialThreadContinue = false;
					currentThreadContinue = true;
				}
			} catch (Exception e) {
				// Any exception reaching here ends the worker permanently; nothing restarts it.
				LOGGER.error("DWG Extractor initial thread exiting.", e);
				return;
			}
		}
	}
	
	static {
		// Started once at class load; if start fails, extract later throws because the thread is
		// not alive.
		initialThread = new Thread(new LocalDWGExtractor());
		try {
			initialThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public DWGExtractor(final Processor nextProcessor) {
		super(nextProcessor);
	}

	/*
	 * (non-Javadoc)
	 * @see com
	 * .autodesk.framework.pipeline.chain.ProcessorChain#process(com.evrinex
	 * .framework.pipeline.message.Message)
	 */
	@Override
	public Message process(final Message message) throws ProcessorException {
		// With no next processor nothing is cached or extracted.
		if (getNextProcessor() == null) return message;
		// Non-FileMessage input fails with a ClassCastException.
		final FileMessage fileMessage = (FileMessage) message;
		try {
			//Save the file locally.
			final String originalFileLocation = fileMessage.getFileLocation(); 
			final String encodedFilename = CachingUtil.cacheFile(PropertiesManager.getProperties()
					.getProperty("cached.data.dir"), fileMessage);
			//Work in the local cached copy.
			final String url = fileMessage.getFileLocation();
			if (!StringUtil.isEmpty(url)) {
				Link link = null;
				//Link is usually empty because we are extracting the XML.
				try {
					// Unparseable metadata falls back to an empty Link.
					link = XMLEntryUtil.xmlToLink(fileMessage.getFileMetaData());
				} catch (Exception e) {
					LOGGER.info("Could not be converted to link: '" + fileMessage.getFileMetaData() + "'.");
					link = new Link();
				}
				final Entry entry;
				// Class lock on top of extract's instance lock, because the handshake fields and
				// the worker are static and shared by all instances.
				synchronized (DWGExtractor.class) {
					entry = this.extract(fileMessage.getId(), url, fileMessage.getFilename(), 
						URLUtil.addHostedToURI(originalFileLocation), fileMessage.getFileType(), link);
				}
				// A null entry is only logged and the input message is returned.
				if (entry == null) {
					LOGGER.error("The entry returned from the extractor is null '" 
							+ fileMessage.getFileLocation() + "'.");
				} else {
					final String newFilename = encodedFilename +
					PropertiesManager.getProperties().getProperty("content.file.extension");
					final RawEntryMessage entryMessage = new RawEntryMessage(entry);
					entryMessage.setMessageId(message.getMessageId());
					entryMessage.setReplyerName(message.getReplyerName());
					entryMessage.setFilename(newFilename);
					entryMessage.setCachedLink(url);
					return getNextProcessor().process(entryMessage);
				}
			} else {
				LOGGER.warn("file could not be saved. filelocation is '" 
						+ fileMessage.getFileLocation() + "'.");
			}
		} catch (IOException e) {
			throw new ProcessorException(e);
		}
		return message;
	}

	/**
	 * Publishes the request and loops until the worker answers, checking liveness each 100 ms so a
	 * dead worker raises an exception instead of hanging the caller.
	 */
	private synchronized Entry extract(final String id, final String url, final String filename,
			final String originalURL, final String fileType, final Link link) throws ProcessorException {
		currentURL = url;
		currentId = id;
		// Cleared so an extraction yielding no XML reads as null rather than the previous
		// request's XML.
		currentXML = null;
		initialThreadContinue = true;
		currentThreadContinue = false;
		LOGGER.info("Waiting for DWGExtractor.");
		try {
			while (!currentThreadContinue) {
				if (!initialThread.isAlive()) {
					throw new IllegalStateException("DWG extractor thread is not running.");
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new ProcessorException(e);
		}
		LOGGER.info("Done DWGExtractor DLL.");
		if (currentXML != null) {
			try {
				Entry entry = XMLEntryUtil.xmlToEntry(currentXML);
				ArrayList<String> thumbnailDWGSources = null;
				Link localLink = link;
				if (entry != null) {
					entry.setId(currentId);
					//Move thumbnails to their own folder.
					thumbnailDWGSources = moveThumbnails(entry, url);
					// With no links, the message link becomes the design link; otherwise the first
					// DESIGN link takes its title and rel and becomes the link to finish.
					if (entry.getLinks() == null || entry.getLinks().isEmpty()) {
						entry.addLink(localLink);
						if (localLink.getRel() == null) localLink.setRel("design");
					} else {
						for (Link entryLink : entry.getLinks()) {
							if (entryLink.getRelationship() == Link.Relationship.DESIGN) {
								entryLink.setTitle(localLink.getTitle());
								if (localLink.getRel() != null)
									entryLink.setRel(localLink.getRel());
								localLink = entryLink;
								break;
							}
						}
						// No DESIGN link was found, so the message link is added.
						if (localLink == link) entry.addLink(localLink);
					}
					if (StringUtil.isEmpty(localLink.getTitle()))
						localLink.setTitle(HttpUtils.getFilenameFromURL(filename));
					localLink.setType("application/dwg");
					// A non-empty fileType overrides any rel set above; otherwise the relationship
					// is DESIGN.
					setRelationshipOnLink(localLink, fileType);
					
					if (thumbnailDWGSources != null && !thumbnailDWGSources.isEmpty()) {
						// The first moved thumbnail becomes the link's thumbnail.
						localLink.setThumbnailFile(thumbnailDWGSources.get(0));
					}
					// The href points at the hosted original, while the size is read from the
					// cached copy.
					localLink.setHref(originalURL);
					setSizeOnLink(localLink, url);
					LOGGER.info("Done DWGExtractor.");
					return entry;
				}
			} catch (Exception e) {
				LOGGER.error("Error in the DWGExtration process!", e);
				throw new ProcessorException(e);
			}
		}
		LOGGER.info("Returning null in the DWGExtractor!");
		return null;
	}
	
	private void setSizeOnLink(final Link link, final String url) {
		try {
			link.setSize(IOUtils.getFileSize(url));
		} catch (IOException e) {
			//We can continue the processing of the file but the size will be zero.
			LOGGER.error(e);
			// An unreadable size is recorded as zero instead of failing the file.
			link.setSize(0L);
		}
	}
	
	private void setRelationshipOnLink(final Link link, 
			final String fileType) {
		if (!StringUtil.isEmpty(fileType)) {
			link.setRel(fileType);
		} else {
			link.setRelationship(Link.Relationship.DESIGN);
		}
	}
	
	/**
	 * For each thumbnail link: removes it from the entry, uploads the file from the cached folder
	 * to the thumbnails folder under the same relative path, deletes the cached copy and records
	 * its hosted location. Returns null when the entry has no thumbnail collection. An IOException
	 * from the path checks propagates to the caller.
	 */
	private ArrayList<String> moveThumbnails(final Entry entry, final String url) throws IOException {
		if (entry == null) return null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		ArrayList<String> thumbnailDWGSources = null;
		Collection<Link> thumbnails = entry.getThumbnailLinks();
		if (thumbnails != null) {
			thumbnailDWGSources = new ArrayList<String>();
			Collection<Link> thumbnailsToRemove = new HashSet<Link>();
			for (Link thumbLink : thumbnails) {
				final String hRef = thumbLink.getHref();
				entry.getLinks().remove(thumbLink);
				thumbnailsToRemove.add(thumbLink);
				final String cachedFolder =  PropertiesManager.getProperties().getProperty("cached.data.dir");
				//Path of the file's folder, and that path relative to the cached folder.
				final String contentDir = IOUtils.extractFolder(url) + "/";
				// Path relative to the cached folder; contentDir "/data/cache/a/b/" with
				// cachedFolder "/data/cache/" gives "a/b/".
				final String localFolder = contentDir.substring(contentDir.indexOf(cachedFolder) + cachedFolder.length(), contentDir.length());
				final String thumbnailsContentDir = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir")
					+ PropertiesManager.getProperties().getProperty("hosted.data.dir")
					+ PropertiesManager.getProperties().getProperty("thumbnails.content.dir")
					+ contentDir.substring(contentDir.indexOf(cachedFolder) + cachedFolder.length(), contentDir.length());
				final String oldPath = contentDir + hRef;
				final String newPath = thumbnailsContentDir + hRef;
				LOGGER.info("hRef is: '" + hRef + "'");
				LOGGER.info("oldPath is: '" + oldPath + "'");
				LOGGER.info("newPath is: '" + newPath + "'");
				// An href that resolves outside either folder, such as one with "..", is skipped;
				// its link has already been removed.
				if (!isInsideFolder(contentDir, oldPath) || !isInsideFolder(thumbnailsContentDir, newPath)) {
					LOGGER.error("Thumbnail link '" + hRef + "' points outside its folder and is ignored.");
					continue;
				}
				try {
					inputStream = new FileInputStream(oldPath);
					LOGGER.info("Transferring '" + oldPath + "'  to '" + newPath);
					final IFileUploader uploader = FileFactory.getUploaderInstance();
					uploader.upload(newPath, inputStream);					
				} catch (final IOException e) {
					LOGGER.error("Transfer fails for thumbnail link '" + thumbLink.getHref() + "'.", e);
					continue;
				} catch (PersistenceException e) {
					LOGGER.error("Transfer fails for thumbnail link '" + thumbLink.getHref() + "'.", e);
					continue;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {}
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {}
					}
				}
				// The cached file is deleted and the new source recorded only after a successful
				// upload.
				LOGGER.info("File transfered '" + oldPath + "'  to '" + newPath);
				try {
					FileUtil.deleteFile(oldPath);
				} catch (Exception e) {
					LOGGER.error("file deletion failed: '" + oldPath + "'.", e);
				}
				LOGGER.info("Deleting'" + oldPath + "'");
				//Create new source.
				final String newLocation = String.format("%1$s%2$s%3$s",
						URLUtil.addHostedToURI(PropertiesManager.getProperties().getProperty("thumbnails.content.dir")),
						localFolder,
						hRef);
				thumbnailDWGSources.add(newLocation);
			}
			// Deferred until after the loop because the loop iterates over this same collection.
			if (!thumbnailsToRemove.isEmpty()) thumbnails.removeAll(thumbnailsToRemove);
		}
		return thumbnailDWGSources;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links; the appended separator keeps base "/a/b"
	 * from matching "/a/bc", and the folder itself is not counted as inside.
	 */
	private static boolean isInsideFolder(final String folder, final String path) throws IOException {
		final String base = new File(folder).getCanonicalPath();
		final String target = new File(path).getCanonicalPath();
		final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	/**
	 * Maps native log levels: 1 is logged as fatal, 2 as error, 3 and 4 are dropped, and any other
	 * level is ignored.
	 */
	private static class InnerLog implements Log {

		public void messageLog(final int level, final String message, final int parserStatus) {
			if (level == 4 || level == 3) {
				//Lower level messages are ignored.
			} else if (level == 2) {
				LOGGER.error(message
						+ ". ErrorStatus is: '" + parserStatus + "'.");
			} else if (level == 1) {
				LOGGER.fatal(message
						+ ". ErrorStatus is: '" + parserStatus + "'.");
			}			
		}		
	}
	
}
