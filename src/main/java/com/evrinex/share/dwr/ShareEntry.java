/*
 * Serves the share service's remote calls for reading, previewing and submitting product entries.
 * Reads load an uploaded or submitted entry and adjust its parts, attributes, summary, category
 * and link URLs before returning it. Previews rewrite the part atom xml kept in an upload token
 * folder. Submits normalize the entry, give a new entry a content hash id, copy the uploaded files
 * into the product folder, upload partatom.xml and send a message on the
 * ParallelSchedulerDispatcher topic. The static settings are read once from PropertiesManager when
 * the class loads.
 */
package com.evrinex.share.dwr;

import com.evrinex.cv.extractor.dispatchers.ParallelSchedulerDispatcher;
import com.evrinex.framework.dwr.DwrAuthenticationException;
import com.evrinex.framework.dwr.SecuredDwrHandler;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.persistence.IFileUtility;
import com.evrinex.framework.queue.Message;
import com.evrinex.framework.security.User;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.search.common.io.entry.XMLEntryUtil;
import com.evrinex.seek.common.entry.Attribute;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Feed;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.NormalizedAttribute;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.PrimitiveAttribute;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;
import com.evrinex.share.common.ShareConstants;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class ShareEntry {
    private static Logger LOGGER = Logger.getLogger(ShareEntry.class);
    /**
     * Token folders live under data dir + hosted data dir + uploaded dir, joined with no
     * separator, so any slashes must already be part of the property values; getUploadedDirectory
     * appends "/" and the token.
     */
    private static final String UPLOADED_DIR = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir") + 
    PropertiesManager.getProperties().getProperty("hosted.data.dir") + PropertiesManager.getProperties().getProperty("com.evrinex.share.uploaded");
    /**
     * Base for public file URLs: protocol, then bucket, a dot, the S3 host and the data dir.
     * convertToHttpUrl and updateContentUrlsPostSubmit prepend it to relative paths.
     */
    private static final String AMAZON_URL = PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url.protocol") + 
									PropertiesManager.getProperties().getProperty("com.evrinex.bucket") + "." + 
									PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url") +
									PropertiesManager.getProperties().getProperty("com.evrinex.data.dir");
    private static final String LOCAL_URL = PropertiesManager.getProperties().getProperty("com.evrinex.data.dir");
    /**
     * Upper bound on the parts a family keeps after prunePartFamilies, 15 when the property is not
     * set.
     */
    private static final int MAX_PARTS = PropertiesManager.getProperties().getIntProperty("com.evrinex.share.entry.max.parts", 15);

    private static final String DEFAULT_CATEGORY_LABEL = PropertiesManager.getProperties().getProperty("com.evrinex.share.default.categorylabel");
    private static final String DEFAULT_CATEGORY_TERM = PropertiesManager.getProperties().getProperty("com.evrinex.share.default.categoryterm");
    private static final String DEFAULT_UNCATEGORIZED_TERM = PropertiesManager.getProperties().getProperty("com.evrinex.share.default.uncategorized");
    
    /**
     * Comma-separated extensions; a link whose lowercased type contains "/" + extension loses its
     * product and product version in updateProductVersion.
     */
    private static final String[] REMOVE_PRD_INFO_FOR_EXT = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty("com.evrinex.share.remove.prodinfo.for.exts"), ",");

    /**
     * Returns null for an empty id, when no .xml is found in the token folder, or when parsing
     * fails. filesInIDFolder is filled by retrieveEntry and reused by updateContentUrls, so the
     * folder is listed only once.
     */
    public Entry get(String id)
    {
        Entry entry = null;
        if (StringUtil.isEmpty(id))
        {
            return entry;
        }

        List<String> filesInIDFolder = new ArrayList<String>();
        byte[] bytes = retrieveEntry(getUploadedDirectory(id), filesInIDFolder);
        // parse the retrieve bytes into Entry object.
        if (bytes != null)
        {
            try
            {
                entry = parseEntry(bytes);
                // Pruning runs before updateAttributes, so only the kept parts get their
                // attributes marked as design file attributes.
                prunePartFamilies(entry);
                updateAttributes(entry);
                updateProductVersion(entry);
                updateProductDescription(entry);
                
                // tries to update category
                try {
                	// Any exception here, including from the search engine call or XML parsing, is
                	// swallowed and the entry keeps its category unchanged.
                	updateCategory(entry);
                } catch (Exception e) {
                	//can ignore this
                }
                // Runs last, after the entry has been read and adjusted, and rewrites link hrefs
                // to URLs under this token folder.
                updateContentUrls(id, entry, filesInIDFolder);
            }
            catch (IOException e)
            {
                // Only IOException from parsing lands here; the half-built entry is dropped so
                // callers get null.
                LOGGER.error("Unable to parse entry: " + e.getMessage());
                entry = null;
            }
        }
        return entry;
    }

    /**
     * prunes a family item to desired max parts.
     * 
     * @param entry
     */
    private void prunePartFamilies(Entry entry) {
    	// Only a Family is pruned; a Part or any other item is returned untouched.
    	if( entry.getItem() instanceof Family ) {
    		Collection<Part> parts = ((Family) entry.getItem()).getParts();
    		// With the default MAX_PARTS of 15, a family of 15 parts or fewer, or one with no part
    		// list, is left as it is.
    		if( ( parts == null ) || ( parts.size() <= MAX_PARTS ) ) {
        		return;
        	} else {
        		// prune family and get title attributes
        		HashMap<String, Part> partMap = new HashMap<String, Part>();
        		ArrayList<String> titles = new ArrayList<String>();
        		// Each part contributes at most one title, from its first primitive attribute
        		// named "title" ignoring case and spaces. Parts with no such attribute are not in
        		// titles or partMap. Two parts with the same title share one map key, so the later
        		// part wins.
        		for( Part p : parts ) {
        			Collection<PrimitiveAttribute> pas = p.getPrimitiveAttributes();
        			for( PrimitiveAttribute pa : pas ) {
        				String name = pa.getName();
        				if ( name.trim().equalsIgnoreCase("title") ) {
        					partMap.put(pa.getStringValue(), p);
        					titles.add(pa.getStringValue());
        					break;
        				}
        			}
        		}
    			// 	2. Sort ascending		
        		if( titles.size() > MAX_PARTS ) {
        			Collections.sort(titles);
        			//	3. Pick from front of collection
        			Collection<Part> sortedClampedParts = new HashSet<Part>();
        			
        			// The result is a HashSet, so the sorted order is not kept in the stored
        			// collection.
        			for( int i = 0; i < MAX_PARTS; i++) {
        				sortedClampedParts.add(partMap.get(titles.get(i)));
        			}
        			((Family) entry.getItem()).setParts(sortedClampedParts);
        			return;
        		}
        		// Fallback when 15 or fewer parts have titles, e.g. 20 parts of which 10 are
        		// titled. The first MAX_PARTS parts in the collection's own iteration order are
        		// kept, whether or not they have titles.
        		parts = ((Family) entry.getItem()).getParts();
        		if (parts != null && parts.size() > MAX_PARTS)
        		{
        		    Collection<Part> prunedParts = new HashSet<Part>();
                    int index = 0;
        		    for (Part part : parts)
                    {
                        // index is tested before adding, so exactly MAX_PARTS parts are collected.
                        if(index++ >= MAX_PARTS) {
                            break;
                        }
        		        prunedParts.add(part);
                    }
        		    ((Family) entry.getItem()).setParts(prunedParts);
                    return;
        		}
        	}
    	}
    }

    /**
     * Looks for the category whose scheme equals DEFAULT_CATEGORY_TERM and the one whose scheme is
     * the grouping literal. When the grouping category exists, it is replaced by the category the
     * search engine returns for the incoming category's term. Only id, label and term are copied,
     * and the scheme stays as it was.
     */
    private void updateCategory(Entry entry) {
    	if (entry.getCategories() != null) {
    		Category incomingCat = null;
    		Category revitCategory = null;
    		for (Category cat : entry.getCategories().values()) {
    			// Matching compares the scheme, not the term, with DEFAULT_CATEGORY_TERM, and the
    			// first match wins.
    			if (cat.getScheme().equalsIgnoreCase(DEFAULT_CATEGORY_TERM)) {
    				incomingCat = cat;
    				break;
    			}
    		}
    		
    		for (Category cat : entry.getCategories().values()) {
    			if (cat.getScheme().equalsIgnoreCase("adsk:revit:grouping")) {
    				revitCategory = cat;
    				break;
    			}
    		}
    		
    		// Nothing changes unless a grouping category exists. The lookup then reads
    		// incomingCat's term, and any exception this raises is swallowed by get().
    		if (revitCategory != null) {
    		    String[] params = new String[2];
                params[0] = DEFAULT_CATEGORY_TERM;
                params[1] = incomingCat.getTerm();
                // The search engine answers with XML bytes that XStream turns back into a
                // Category. params are the scheme term and the term to look up.
                String catStr = new String(com.evrinex.search.engine.SearchEngineClient.getCategoryByTerm(true, com.evrinex.search.engine.SearchEngineClient.createCommandParams(params)));
    		    
                Category fixedCategory = (Category) XStream.fromXML(catStr);
    			
    			if (fixedCategory != null) {
    				revitCategory.setId(fixedCategory.getId());
    				revitCategory.setLabel(fixedCategory.getLabel());
    				revitCategory.setTerm(fixedCategory.getTerm());
    			}
    			
    		}
    	}    		
    }
    
    /**
     * Clears product and product version on links whose MIME-like type names one of the configured
     * extensions. Example: with "pdf" configured, type "application/PDF" is lowercased to
     * "application/pdf", contains "/pdf" and is cleared.
     */
    private void updateProductVersion(Entry entry)
    {
        if (entry.getLinks() != null)
        {
            for (Link link : entry.getLinks())
            {
                if (!StringUtil.isEmpty(link.getType()))
                {
                    String type = link.getType().toLowerCase();
                    for (String ext : REMOVE_PRD_INFO_FOR_EXT)
                    {
                        // The break stops at the first matching extension, since one match already
                        // clears both fields.
                        if (type.contains("/" + ext))
                        {
                            link.setProduct(null);
                            link.setProductVersion(null);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills an empty summary from a part's description attribute. For a family, the first part in
     * iteration order with a non-empty description supplies it. A summary that is already set is
     * never replaced.
     */
    private void updateProductDescription(Entry entry)
    {
        if (StringUtil.isEmpty(entry.getSummary()))
        {
            Item item = entry.getItem();
            if (item == null)
            {
                return;
            }
            
            if (item instanceof Family)
            {
                Collection<Part> parts = ((Family) item).getParts();

                if (parts != null)
                {
                    if (!parts.isEmpty())
                    {
                        // Parts without a description are skipped, so a family whose first part
                        // has none can still get a summary from a later part.
                        for (Part p : parts)
                        {
                            String description = getDescription(p);
                            if (!StringUtil.isEmpty(description))
                            {
                                entry.setSummary(description);
                                break;
                            }
                        }
                    }
                }
            }
            else if (item instanceof Part)
            {
                Part p = (Part) item;
                
                String description = getDescription(p);
                if (!StringUtil.isEmpty(description))
                {
                    entry.setSummary(description);
                }
            }
        }
    }

   

    /**
     * Returns the trimmed value of the first attribute called "description", ignoring case and
     * surrounding spaces, or null. The display name is checked first and the name is used only
     * when the display name is empty.
     */
    private String getDescription(Part part)
    {
        String description = null;
        
        Collection<PrimitiveAttribute> partAttributes = part.getPrimitiveAttributes();
        if (partAttributes == null || partAttributes.isEmpty())
        {
            return description;
        }

        for (PrimitiveAttribute pa : part.getPrimitiveAttributes())
        {
            // Example: display name " Description " with name "desc" matches, because the display
            // name is preferred and trimmed before comparison.
            String name = pa.getDisplayName();
            if (StringUtil.isEmpty(name))
            {
                name = pa.getName();
            }

            if (!StringUtil.isEmpty(name))
            {
                if (name.trim().equalsIgnoreCase("description"))
                {
                    String value = pa.getStringValue();
                    if (!StringUtil.isEmpty(value))
                    {
                        description = pa.getStringValue().trim();
                    }
                    // The search stops at the first description attribute even when its value is
                    // empty, so a later one is never used and the result is null.
                    break;
                }
            }
        }
        
        return description;
    }
    
    /**
     * Retrieves an entry from the given product page url. 
     * This method performs the following actions - 
     * 1. returns null if the url contains no user name
     * 2. retrieves user from the session (throws if no user is logged in)
     * 3. compares the user name in the url to the user name retrieved from the session
     * 4. if the user name matches, returns the entry found at url, throws otherwise.
     * 
     * @param productPageUrl
     * @return entry object
     * @throws DwrAuthenticationException
     */
    public Entry getSubmittedEntryFromProductPageUrl(String productPageUrl) throws DwrAuthenticationException {
        // The user name is taken from the URL before authentication, so a URL without one returns
        // null without requiring a session.
        String userNameInUrl = ProductUtils.getUserNameFromProductPageUrl(productPageUrl);
        
        // get the user name from the product page url
        if (StringUtil.isEmpty(userNameInUrl))
        {
            // no user name in the url, just return null
            return null;
        }
        
        User user = SecuredDwrHandler.handleDwrRequest();
        if (user == null) {
            throw new DwrAuthenticationException("Error: User is not logged in");
        }
        
        // compareTo is an exact, case-sensitive comparison, so "Alice" in the URL does not match a
        // session user "alice".
        if (userNameInUrl.compareTo(user.getUserName()) != 0)
        {
            throw new DwrAuthenticationException("Error: User name in url does not match the authenticated user name");
        }
        
        // A ".." segment anywhere in the URL is refused, so the path cannot leave the matched
        // user's folder.
        if (hasParentSegment(productPageUrl))
        {
            LOGGER.warn("Product page url must not contain parent folder segments");
            return null;
        }
        
        // Drops the last segment to get the entry folder, e.g. ".../alice/chair/page.html" becomes
        // ".../alice/chair". A URL with no "/" would make lastIndexOf return -1, which substring
        // rejects with an exception.
        return getEntryFromCompletePath(productPageUrl.substring(0, productPageUrl.lastIndexOf("/")));
    }
    
    
    /**
     * Retrieves an entry from the given relative path. 
     * This method performs the following actions - 
     * 1. retrieves user from the session (throws if no user is logged in)
     * 2. formulates the complete path of the entry from the user name.
     * 3. returns the entry found at the complete path.
     * 
     * @param relativePathForEntry
     * @return entry object
     * @throws DwrAuthenticationException
     */
    public Entry getSubmittedEntry(String relativePathForEntry) throws DwrAuthenticationException
    {
        // The session user, not the caller, decides the user folder, so the relative path is
        // always resolved inside that user's folder.
        User user = SecuredDwrHandler.handleDwrRequest();

        if (user == null)
        {
            throw new DwrAuthenticationException("Error: User is not logged in");
        }

        // A null path or one containing a ".." segment returns null before any path is built.
        if (relativePathForEntry == null || hasParentSegment(relativePathForEntry))
        {
            LOGGER.warn("Relative entry path must stay inside the user folder");
            return null;
        }

        String entryPath = ProductUtils.getPartAtomUgcFolder(true);
        entryPath = entryPath + "/" + user.getUserName();
        // A leading slash is added only when missing, so "chair/v1" and "/chair/v1" both become
        // folder + "/alice/chair/v1".
        entryPath = entryPath + (relativePathForEntry.startsWith("/") ? relativePathForEntry : "/" + relativePathForEntry);
        
        return getEntryFromCompletePath(entryPath);
    }


    /**
     * This is the base dwr service method called
     * for submit 
     * @param token
     * @param entry
     * @param category
     * @return
     * @throws DwrAuthenticationException 
     */
    public String submit(String token, Entry entry, Category category) throws DwrAuthenticationException
    {
        // A non-empty id on the incoming entry means a resubmit. The static submit then deletes
        // the stored entry instead of hashing a new id, and skips the link rewrite and file copy.
        boolean reSubmit = !StringUtil.isEmpty(entry.getId());
        
        User user = SecuredDwrHandler.handleDwrRequest();
        // A null user from the handler is passed on and rejected by the static submit with
        // DwrAuthenticationException.
        return submit(token, entry, category, user, reSubmit);
    }
    
    
    /**
     * Actual implementation of the submit method
     * 
     * @param token
     * @param entry
     * @param category
     * @param user
     * @return relative path within user folder
     * @throws DwrAuthenticationException
     */
    public static String submit(String token, Entry entry, Category category, User user, boolean reSubmit ) 
	throws DwrAuthenticationException 
    {
        String relativePathForEntry = null;

        // Authentication is checked before any work, so nothing is changed or deleted for a
        // missing user.
        if (user == null)
        {
            throw new DwrAuthenticationException("Error: User is not logged in");
        }

        LOGGER.info("Begin submit entry request");

        InputStream entryXmlInStream = null;

        try
        {
        	// Normalization comes first so the category, attributes and feed data are final before
        	// the id hash is computed from the serialized XML.
        	normalizeEntry(entry, category, reSubmit);
            updateEntryWithFeedInformation(user.getUserName(), entry);
            // A new entry gets a content hash id; a resubmit keeps its id and deletes the stored
            // entry at its current path first. If a later step fails with PersistenceException,
            // that old entry is gone and an IllegalStateException reports it.
            if (!reSubmit)
            {
                updateEntryID(entry);
            }
            else
            {
                String productURL = ProductUtils.getPathFromEntry(entry, true);
                EntryUtil.deleteEntry(productURL);
            }

            // Both folders are derived from the user name and the entry, whose id is already final
            // at this point, so they name the id-specific product location.
            String destinationFolderForEntry = ProductUtils.getEntryPathFromEntry(user.getUserName(), entry, false);
            String destinationFolderForContent = ProductUtils.getPathFromEntry(user.getUserName(), entry, false);
            
            // The title file is created before the XML upload, so it exists even when a later step
            // fails.
            ProductUtils.createTitleFileForEntry(user.getUserName(), entry, false);

            if (!reSubmit)
            {
                // Link hrefs are rewritten to the submit folder before serialization, so the
                // uploaded XML already holds the final URLs.
                updateContentUrlsPostSubmit(entry, destinationFolderForContent);
            }
            LOGGER.info(entry.getId());
        	// The XML is encoded as UTF-8 bytes, matching parseEntry, which reads back as UTF-8.
        	String xml = XMLEntryUtil.entryToXML(entry);
            entryXmlInStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            IFileUploader uploader = FileFactory.getUploaderInstance();
            
            
			// Move product files from upload to product folder
            if (!reSubmit)
            {
                // Files are copied from the token folder before partatom.xml is uploaded. If
                // copying fails, the IllegalStateException skips the upload and submit returns
                // null.
                moveProductFilesToSubmitLocation(token, destinationFolderForContent);
            }
            
            //Save /write entry to product folder
            String filename = destinationFolderForEntry + "/" + "partatom.xml";
    		// The relative path is what follows the last occurrence of the user name. Example:
    		// "products/ugc/alice/chair/abc" with user "alice" gives "/chair/abc".
    		uploader.upload(filename, entryXmlInStream);
    		
    		// path of the entry relative to the user folder
    		relativePathForEntry = destinationFolderForEntry.substring(destinationFolderForEntry.lastIndexOf(user.getUserName()) + user.getUserName().length());
    		
            

            // Starts processing of the uploaded partatom.xml: file path, start 0, shard capacity
            // (default 500) and the bucket. A JMSException here is only logged, so submit still
            // returns the relative path.
            ParallelSchedulerDispatcher.MsgParallelScheduler  msg = new ParallelSchedulerDispatcher.MsgParallelScheduler(
                    filename,
                    0,
                    PropertiesManager.getProperties().getIntProperty("com.evrinex.precrawler.shard.maxcapacity", 500),
                    true,
                    PropertiesManager.getProperties().getProperty("com.evrinex.bucket")
                    );
            Message message = new Message(ParallelSchedulerDispatcher.Topic, msg.toXML());
            message.send();
        }
        catch (PersistenceException e)
        {
            LOGGER.error("Error submittting entry request: " + e.getMessage());
            // Only a resubmit turns a persistence failure into an exception. For a new entry it is
            // logged and submit returns whatever relative path had been set, usually null.
            if (reSubmit)
            {
                // the old entry is deleted already: the caller must learn that the new one was not saved
                throw new IllegalStateException("Unable to save the resubmitted entry " + entry.getId(), e);
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Error parsing entry request: " + e.getMessage());
        }
        catch (JMSException e) {
        	LOGGER.error("Error while sending message for conversion service "+e.getMessage());
        }
        catch (IllegalStateException e)
        {
            // Catches the IllegalStateException from moveProductFilesToSubmitLocation. The one
            // thrown by the PersistenceException handler above is not caught here and propagates
            // to the caller.
            LOGGER.error("Error copying product files for entry request: " + e.getMessage());
        }
        finally
        {
            // The XML stream is closed on every path, including when an exception propagates.
            IOUtils.close(entryXmlInStream);
        }

        LOGGER.info("End submit entry request");
        // Null means the entry was not saved, unless only the message send failed after the
        // upload.
        return relativePathForEntry;
    }
    
    /**
     * Saves the entry in the token store. This should be equivalent
     * to performing a submit to the "ugc/token" location. 
     * 
     * @param token
     * @param entry
     * @param category
     * @return path of the saved part atom xml, or null
     */
    public String savePreview(String token, Entry entry, Category category)
    {
        String savePath = null;
        // A null entry or empty token returns null without touching storage.
        if (entry != null && !StringUtil.isEmpty(token))
        {
            
            // get the token folder and the name of the part atom xml in it.
            String uploadDir = getUploadedDirectory(token);
            if (!StringUtil.isEmpty(uploadDir))
            {
                
                IFileDownloader downloader = null;
                ByteArrayInputStream entryXmlInStream = null;

                try
                {
                    downloader = FileFactory.getDownloaderInstance();
                    
                    // An empty or missing listing is treated as an unknown token and only logged.
                    List<String> fileList = downloader.getFileIdentifiers(uploadDir);
                    if (fileList != null && fileList.size() > 0) 
                    {
                        String partAtomXmlName = null;
                        
                        // The first identifier ending in ".xml" is taken as the part atom. Only
                        // its bare file name is kept, with backslashes turned into "/" first.
                        for (String fileName : fileList)
                        {
                            if (fileName.endsWith(".xml"))
                            {
                                fileName = fileName.replace("\\", "/");
                                partAtomXmlName = fileName.substring(fileName.lastIndexOf("/") + 1);
                                break;
                            }
                        }
                        
                        if(StringUtil.isEmpty(partAtomXmlName))
                        {
                            LOGGER.info("Could not find a part atom xml in the token folder " + uploadDir);
                        }
                        else 
                        {
                            // With no category given, the uncategorized category is fetched from
                            // the search engine, the same fallback normalizeEntry uses.
                            if(category == null){
                            	String[] params = new String[2];
        	                	params[0] = DEFAULT_CATEGORY_TERM;
        	                	params[1] = DEFAULT_UNCATEGORIZED_TERM;
        	                	String catStr = new String(com.evrinex.search.engine.SearchEngineClient.getCategoryByTerm(true, com.evrinex.search.engine.SearchEngineClient.createCommandParams(params)));
        	        			
        	                	category = (Category) XStream.fromXML(catStr);
        	                }
                            // The category is stored under its term and existing categories are
                            // kept, unlike submit, which clears them first.
                            entry.addCategory(category.getTerm(), category);
                            String xml = XMLEntryUtil.entryToXML(entry);
                            entryXmlInStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                            IFileUploader uploader = null;
                            uploader = FileFactory.getUploaderInstance();
                            // Overwrites the token's existing part atom in place, so a later
                            // get(token) reads the preview content.
                            uploader.upload(uploadDir + "/" + partAtomXmlName, entryXmlInStream);
                            savePath = uploadDir + "/" + partAtomXmlName;
                        }
                    }
                    else
                    {
                    	LOGGER.info("A non-existent token " + token + "entered in savePreview");
                    }
                }
                catch (PersistenceException e)
                {
                    LOGGER.error("Exception occurred while saving preview file. Token = " + token, e);
                }
                catch (FileNotFoundException e)
                {
                    LOGGER.error("Exception occurred while saving preview file. Token = " + token, e);
                }
                catch (UnsupportedEncodingException e)
                {
                    LOGGER.error("Exception occurred while saving preview file. Token = " + token, e);
                }
                catch (IOException e)
                {
                    LOGGER.error("Exception occurred while saving preview file. Token = " + token, e);
                }
                finally
                {
                    IOUtils.close(entryXmlInStream);
                }
            }
        }
        return savePath;
    }
    
    /**
     * helper method to get the entry from complete path
     * 
     * @param completePath
     * @return
     */
    private Entry getEntryFromCompletePath(String completePath)
    {
        Entry entry = null;
        try
        {
            // Any exception while loading is logged and turned into a null result.
            entry = EntryUtil.getEnrichedEntry(completePath);
        } catch (Exception e)
        {
            LOGGER.error("Exception caught while retrieving enriched entry", e);
        }
        return entry;
    }

    private static void moveProductFilesToSubmitLocation(String token, String submitLocation)
    {
        try
        {
            IFileDownloader downloader = null;
            downloader = FileFactory.getDownloaderInstance();
            String dir = null;
            // getUploadedDirectory returns null only for a token with a ".." segment.
            dir = getUploadedDirectory(token);
            if (dir == null)
            {
                LOGGER.warn("token '" + token + "' does not denote a folder under the uploaded directory.");
                return;
            }
            List<String> tempFiles = downloader.getFileIdentifiers(dir);
            if (tempFiles == null || tempFiles.isEmpty())
            {
                LOGGER.warn("no files found under dir '" + dir + "'.");
                return;
            }
            IFileUtility fileUtil = FileFactory.getFileUtilityInstance();
            
            // normalize the separators and make sure the location ends with a slash
            submitLocation = submitLocation.replace("\\", "/");
            // Normalized to forward slashes with one trailing slash so the file name can be
            // appended directly.
            submitLocation = (submitLocation.endsWith("/") ? submitLocation : submitLocation + "/");
            
            for (String sourceLocation : tempFiles)
            {
                // Part atom (.xml) and metadata (.meta) files stay behind; all other files are
                // copied under their bare names, and the token folder itself is not emptied.
                if (!sourceLocation.endsWith(".xml") && !sourceLocation.endsWith(".meta"))
                {
                    String tempLocation = sourceLocation.replace("\\", "/");
                    String fileName = tempLocation.substring(tempLocation.lastIndexOf("/") + 1);
                    // fileUtil.copy gets the original identifier as its source, while only the
                    // name is taken from the slash-normalized form.
                    fileUtil.copy(sourceLocation, submitLocation + fileName);
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Exception caught while moving files to product folder", e);
            // Rethrown as IllegalStateException so submit stops before uploading partatom.xml. A
            // PersistenceException below only logs and lets submit continue.
            throw new IllegalStateException("Unable to copy product files to " + submitLocation, e);
        }
        catch (PersistenceException e)
        {
            LOGGER.error("Exception caught while moving files to product folder", e);
        }
    }
    
    private static void updateEntryID(Entry entry)
    {
        // The id is cleared first so the hash depends only on content. The same content always
        // yields the same id, and a failed serialization or encoding leaves the id null.
        entry.setId(null);
                
        String xmlEntry = null;
        try
        {
            xmlEntry = XMLEntryUtil.entryToXML(entry);
        }
        catch(IOException e)
        {
            LOGGER.error("Cannot read xml entry");
        }
        
        if (StringUtil.isEmpty(xmlEntry))
        {
            return;
        }
        
        String entryID=null;
        try
        {
            // Hashes the whole serialized entry, including the feed data set just before, with the
            // FNV1A32 option of EncodingUtil.
            entryID = EncodingUtil.encode(xmlEntry, EncodingUtil.ALGO.FNV1A32);
        }
        catch (EncodingException e)
        {
            LOGGER.error("Exception thrown while encoding entry");
        }
        
        if (!StringUtil.isEmpty(entryID))
        {
            entry.setId(entryID);
        }
       
    }

    private static void updateEntryWithFeedInformation(String userid, Entry entry)
    {
        // Example: user "alice" gives feed id "ugc:alice" on both the entry and the feed, with
        // feed title "alice".
        String feedID = "ugc:" + userid;
        entry.setFeedId(feedID);
        Feed feed = entry.getFeed();
        if(feed == null){
        	feed = new Feed();
        }
        feed.setId(feedID);
        feed.setTitle(userid);
        // Each call adds a category with the default label and term to the feed. Calls are keyed
        // by that label, so an existing feed already holding one gets it under the same key.
        Category feedTaxonomy = new Category();
        feedTaxonomy.setLabel(DEFAULT_CATEGORY_LABEL);
        feedTaxonomy.setTerm(DEFAULT_CATEGORY_TERM);
        feed.addCategory(DEFAULT_CATEGORY_LABEL, feedTaxonomy);
        entry.setFeed(feed);
    }

    private static void normalizeEntry(Entry entry, Category category, boolean reSubmit)
    {
    	//Keep design file attributes
    	List<PrimitiveAttribute> designFileAttributes = new ArrayList<PrimitiveAttribute>();
    	// keep parts if existed.
    	Collection<Part> parts = null;
    	
        // Everything that touches attributes is skipped when the entry has no item, but the
        // category steps below still run.
        if (entry.getItem() != null)
        {
	        if (entry.getItem().getNormalizedAttributes() != null)
	        {
	            // On resubmit the normalized attributes are cleared before conversion, so none of
	            // them become primitive attributes.
	            if (reSubmit)
	            {
	                entry.getItem().getNormalizedAttributes().clear();
	            }

                // convert the normalized into primitive attribute.
	            for (NormalizedAttribute normilizedAttribute : entry.getItem().getNormalizedAttributes())
	            {
	                // Skip the normalized without value
	            	if (!StringUtil.isEmpty(normilizedAttribute.getStringValue()))
	            	{
		            	// Only the name, value and display name are carried over; other fields of
		            	// the normalized attribute are not copied.
		            	PrimitiveAttribute primitiveAttribute = new PrimitiveAttribute();
		            	primitiveAttribute.setName(normilizedAttribute.getName());
		            	primitiveAttribute.setStringValue(normilizedAttribute.getStringValue());
		            	primitiveAttribute.setDisplayName(normilizedAttribute.getDisplayName());
		            	
		                entry.getItem().addPrimitiveAttribute(primitiveAttribute);

	            	}
	            }

	            entry.getItem().getNormalizedAttributes().clear();
	        }

	        if (entry.getItem().getPrimitiveAttributes() != null)
	        {
	            // fix up empty names and cleanup names
	            for (PrimitiveAttribute primitiveAttribute : entry.getItem().getPrimitiveAttributes())
	            {
	                // Names are filled from the display name, then spaces become "_" and "/"
	                // becomes "or", e.g. "Width / Depth" becomes "Width_or_Depth". Every attribute
	                // is set to the Single form.
	                if (StringUtil.isEmpty(primitiveAttribute.getName()))
	                {
	                	// fix up name with display name.
	                	primitiveAttribute.setName(primitiveAttribute.getDisplayName());
	                }
	                //if name is still empty, we won't do anything.
                	if (!StringUtil.isEmpty(primitiveAttribute.getName()))
                	{
                		// replace all spaces with _ for the attribute name.
                		primitiveAttribute.setName(primitiveAttribute.getName().replace(" ", "_").replace("/", "or"));
                	}
	            	//We will treat attributes as Single right now.
                    primitiveAttribute.setType(Attribute.Form.Single);
	            }

	            // The pair loop works on a copy because it removes attributes from the item's own
	            // collection while iterating.
	            List<PrimitiveAttribute> list = new ArrayList<PrimitiveAttribute>();
                list.addAll(entry.getItem().getPrimitiveAttributes());

                // get unique primitive attribute
                for (int i = 0; i < list.size() - 1; i++)
                {
                    for (int j = i + 1; j < list.size(); j++)
                    {
                        // For any pair i < j with equal names ignoring case, or both names null,
                        // the earlier attribute is removed whatever its value. Example: "Width"=2
                        // then "width"=empty leaves only the empty "width". With three equal
                        // names, only the last survives.
                        if (list.get(i).getName() == null && list.get(j).getName() == null)
                        {
                            if (StringUtil.isEmpty(list.get(i).getStringValue()))
                            {
                                entry.getItem().getPrimitiveAttributes().remove(list.get(i));
                            }
                            else
                            {
                                entry.getItem().getPrimitiveAttributes().remove(list.get(i));
                            }
                        }
                        else if (list.get(i).getName() != null && list.get(j).getName() != null)
                        {
                            if (list.get(i).getName().equalsIgnoreCase(list.get(j).getName()))
                            {
                                if (StringUtil.isEmpty(list.get(i).getStringValue()))
                                {
                                    entry.getItem().getPrimitiveAttributes().remove(list.get(i));
                                }
                                else
                                {
                                    entry.getItem().getPrimitiveAttributes().remove(list.get(i));
                                }
                            }
                        }
                    }
                }
                
                
                //Here we have to preserve the design file attributes.
                for (PrimitiveAttribute primitiveAttribute : entry.getItem().getPrimitiveAttributes())
                {
                	// Attributes marked by updateAttributesOnItem are set aside here, kept out of
                	// the category and cleanup steps, and added back at the end of the method.
                	if (Attribute.Source.DESIGN_FILE_ATTRIBUTE.equals(primitiveAttribute.getSource()))
                	{
                		designFileAttributes.add(primitiveAttribute);
                	}
                }
                
                //remove all the design file attributes.
                if (!designFileAttributes.isEmpty())
                {
                	entry.getItem().getPrimitiveAttributes().removeAll(designFileAttributes);
                }

                // remove Part if sub item is a family.
                if (entry.getItem() instanceof Family && ((Family)entry.getItem()).getParts() != null)
                {
                	// Family parts are detached and restored at the end, so the later clearing of
                	// normalized attributes leaves the detached parts untouched.
                	parts = ((Family)entry.getItem()).getParts();
                	((Family)entry.getItem()).setParts(null);
                }
	        }
        }
        
        if (entry.getCategories() != null) 
        {
            // Existing categories are always discarded, so the entry ends with exactly one
            // category, the normalized one added below.
            entry.getCategories().clear();
        }
        // fall back to the uncategorized category.
        
        if (category == null)
        {
        	// The uncategorized category is fetched from the search engine as XML and decoded with
        	// XStream when the caller gives no category.
        	String[] params = new String[2];
        	params[0] = DEFAULT_CATEGORY_TERM;
        	params[1] = DEFAULT_UNCATEGORIZED_TERM;
        	String catStr = new String(com.evrinex.search.engine.SearchEngineClient.getCategoryByTerm(true, com.evrinex.search.engine.SearchEngineClient.createCommandParams(params)));
			
        	category = (Category) XStream.fromXML(catStr);
        }
        
        // The search engine normalizes from id, label, scheme and term. The result is stored under
        // the term of the category passed in, not the normalized one.
        String[] normalizeParams = new String[4];
        normalizeParams[0] = category.getId();
        normalizeParams[1] = category.getLabel();
        normalizeParams[2] = category.getScheme();
        normalizeParams[3] = category.getTerm();
        String normalizedCategoryStr = new String (com.evrinex.search.engine.SearchEngineClient.normalizeCategory(true, com.evrinex.search.engine.SearchEngineClient.createCommandParams(normalizeParams)));
        
        Category normalizedCategory = (Category) XStream.fromXML(normalizedCategoryStr);
        entry.addCategory(category.getTerm(), normalizedCategory);

        // cleanup normalized attributes from item and children
        removeNormalizedAttributesFromItem(entry.getItem());
        
        //add back design file attributes
        if (!designFileAttributes.isEmpty())
        {
        	// designFileAttributes is non-empty only when the item exists, so getItem() is not
        	// null here.
        	entry.getItem().getPrimitiveAttributes().addAll(designFileAttributes);
        }
        
        //add back parts
        if (parts != null)
        {
        	((Family)entry.getItem()).setParts(parts);
        }
    }

    /**
     * Clears normalized attributes on the item and, for a family, on every part still attached,
     * recursively; a null item is ignored.
     */
    private static void removeNormalizedAttributesFromItem(Item item)
    {
    	if (item == null)
    	{
    		return;
    	}
    	
        if(item.getNormalizedAttributes() != null){
        	item.getNormalizedAttributes().clear();
        }
        if(item instanceof Family){
        	Collection<Part> parts = ((Family) item).getParts();
        	if(parts != null && !parts.isEmpty()){
        		for (Part part : parts)
                {
        			removeNormalizedAttributesFromItem(part);
                }
        	}
        }
    }

    /**
     * updates content urls based on where the files are, and how files are accessed.
     * @param entry
     * @param submitFolder
     */
    private static void updateContentUrlsPostSubmit(Entry entry, String submitFolder)
    {
        
        // Example, local storage with product dir "products": "C:\data\products\alice\x" becomes
        // "products/alice/x/". Otherwise it becomes AMAZON_URL + "products/alice/x/". The folder
        // must contain the product dir, or indexOf returns -1 and substring throws.
        submitFolder = submitFolder.replace("\\", "/");
        submitFolder = (submitFolder.endsWith("/") ? submitFolder : submitFolder + "/");
        String productFolder = PropertiesManager.getProperties().getProperty("com.evrinex.product.dir");
        FileFactory.PersistenceType persistenceType = null;
        try
        {
        	 persistenceType = FileFactory.getDefaultPersitenceType(FileFactory.WayType.UPLOADER);
        }
        catch(PersistenceException e)
        {
        	LOGGER.warn(e);
        }

        
        // When the persistence type cannot be read it stays null and the remote URL form is used.
        if (persistenceType != null && persistenceType.equals(FileFactory.PersistenceType.LOCAL))
        {
            submitFolder = submitFolder.substring(submitFolder.indexOf(productFolder));
        }
        else
        {
            submitFolder = AMAZON_URL + submitFolder.substring(submitFolder.indexOf(productFolder));
        }
        
        // Each link, including inner links, keeps only its file name under the new folder.
        // getLinks() must not be null here.
        for(Link link: entry.getLinks())
        {
            changeLinkPath(link, submitFolder);
        }
    }
    
    /**
     * updates URLs for the content which is under uploads folder.
     * Additionaly it merges the metadata entries into the main product entry.
     * 
     * @param id
     * @param entry
     * @param filesInIDFolder
     */
    private void updateContentUrls(String id, Entry entry, List<String> filesInIDFolder)
    {
    	// Relative location for the token folder: hosted data dir + uploaded dir, then "/", the id
    	// and a trailing "/". Example: "hosted/" + "uploaded" + "/abc/" gives
    	// "hosted/uploaded/abc/".
    	String relativeLocation = String.format("%1$s%2$s/%3$s/", PropertiesManager.getProperties().getProperty("hosted.data.dir"), PropertiesManager.getProperties().getProperty("com.evrinex.share.uploaded"), id);
    	
    	// Allowed design file extensions are split on "|". A file matches by endsWith, so entries
    	// are compared to the end of the name.
    	String[] allowedDesignFileExtensions = StringUtil.stringToArray(PropertiesManager.getProperties().getProperty("com.evrinex.share.allowed.designfile.extensions"), "|");
  
        String designFileName = null;
        String designFileExt = null;
        String metadataFile = null;
        
    	// The first .meta file ends the scan and sets the extension to ".zip". Otherwise the first
    	// file with an allowed design extension ends it, and .xml files are skipped.
    	for( String fileName : filesInIDFolder)
    	{
    		if( fileName.endsWith("xml")) ;
    		else if( fileName.endsWith(".meta")) 
    		{
    			metadataFile = fileName;
    			designFileExt = ".zip";
    			break;
    		}
    		else 
    		{
                for( String allowedDesignFileExt : allowedDesignFileExtensions )
    			{
    				//design file and thumbnail file should be same except extension.
    				if( fileName.endsWith(allowedDesignFileExt)  )
    				{
	                    // Example: "up\abc\chair.rfa" with allowed "rfa" gives designFileName
	                    // "chair" and designFileExt "rfa". updateLinkPaths later rebuilds
	                    // "chair.rfa" by joining them with ".".
	                    fileName = fileName.replace("\\", "/");
	                    designFileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
                        designFileExt = allowedDesignFileExt;
	                    break;
    				}
    			}
    			if(designFileName != null) 
    			{
    				break;
    			}
    		}
    	}
    	// The thumbnail stem comes from the design file name when present, otherwise from the
    	// metadata file; with neither, links are not touched.
    	String thumbnailFileNameWithoutExtn = !StringUtil.isEmpty(designFileName) ? designFileName : !StringUtil.isEmpty(metadataFile) ? metadataFile : null;
    	if( !StringUtil.isEmpty(thumbnailFileNameWithoutExtn)) 
    	{   
    	    thumbnailFileNameWithoutExtn = thumbnailFileNameWithoutExtn.replace("\\", "/");
    	    // A metadata path such as "up/abc/chair.meta" becomes "chair". A bare "chair.meta"
    	    // with no design file also becomes "chair" through the branch below.
    	    if( thumbnailFileNameWithoutExtn.contains("/") )
            {
                thumbnailFileNameWithoutExtn = thumbnailFileNameWithoutExtn.substring(thumbnailFileNameWithoutExtn.lastIndexOf("/") + 1, thumbnailFileNameWithoutExtn.lastIndexOf("."));
            }
            else if(StringUtil.isEmpty(designFileName) && thumbnailFileNameWithoutExtn.contains("."))
            {
                thumbnailFileNameWithoutExtn = thumbnailFileNameWithoutExtn.substring(0, thumbnailFileNameWithoutExtn.lastIndexOf("."));
            }
    		// The thumbnail is a file whose name contains the stem. It is resolved before
    		// updateLinkPaths so THUMB links can be matched by exact name.
    		String thumbnailFileName = getThumbnailFileName(filesInIDFolder, thumbnailFileNameWithoutExtn, designFileExt );
    	    updateLinkPaths(entry, relativeLocation, filesInIDFolder, thumbnailFileName, designFileName, designFileExt);
    	}
    	else 
    	{
    		LOGGER.warn("Couldn't find thumbnail file or design file in the uploaded package");
    	}
    	// Metadata merging runs after the link update, so it can read the updated thumbnail and
    	// design links.
    	if( !StringUtil.isEmpty(metadataFile)) 
    	{
    		mergeEntry(entry, relativeLocation, metadataFile);
    	}
    	
    }

    
    /**
     * updates content paths for all files under the uploads directory.
     * show design file as DESIGN; thumbnail file as THUMB,
     * unknown file types will be shown as UNKNOWN
     * 
     * @param entry
     * @param relativeLocation
     * @param filesInIDFolder
     * @param thumbnailFileName
     * @param designFileName
     * @param designFileExt
     */
    private void updateLinkPaths (Entry entry, String relativeLocation, List<String> filesInIDFolder, String thumbnailFileName, String designFileName, String designFileExt) {
    
    	// Files are matched against links already in the entry and their hrefs rewritten.
    	// Unmatched files, other than those ending in "zip", become new links.
    	Collection<Link> entryLinks = entry.getLinks();
    	List<String> linksToBeAdded = new ArrayList<String>();
        // Updates existing or add links.
        for (String filePath : filesInIDFolder)
        {
            //Skip metadata link. later we read from metadata and copy contents to main entry
            if ( filePath.endsWith("xml") || filePath.endsWith(".meta"));
            else
            {
            	// Links are matched by bare file name, so files with the same name in different
            	// subfolders match the same link.
            	filePath = filePath.replace("\\", "/");
            	String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            	boolean linkFound = false;
            	//match filepath with links that are already in entry -> update all links that are found.
            	if(entryLinks != null) 
            	{
	            	for (Link link : entryLinks)
		        	{
		            	// A link matches when its href contains the file name, when it is the
		            	// THUMB link and the file is the thumbnail, or when it is a design link
		            	// and the file is name + "." + ext. Only the first matching link per file
		            	// is updated.
		            	if (link.getHref().contains(fileName))
		            	{
		            		linkFound = true;
		            		//return correct S3 URLs
		            		try 
                            {
                                // The name is URL-encoded with URLEncoder, so "my chair.png"
                                // becomes "my+chair.png" in the href.
                                link.setHref(convertToHttpUrl(relativeLocation + URLEncoder.encode(fileName, "UTF-8")));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                               LOGGER.error(e.toString());
                            }
		            		break;
		            	}
		            	else if(!StringUtil.isEmpty(thumbnailFileName) && fileName.equals(thumbnailFileName) && link.getRelationship().equals(Link.Relationship.THUMB))
		            	{
		            		// Reached only when the href does not already contain the file name,
		            		// so a THUMB link with an unrelated href is pointed at the thumbnail
		            		// file.
		            		linkFound = true;
		            		//return correct S3 URLs
		            		try 
                            {
                                link.setHref(convertToHttpUrl(relativeLocation + URLEncoder.encode(fileName, "UTF-8")));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                               LOGGER.error(e.toString());
                            }
		            		break;
		            			
		            	}
		            	else if ( (link.getRelationship().equals(Link.Relationship.DESIGN) || link.getRelationship().equals(Link.Relationship.DESIGN2D) || link.getRelationship().equals(Link.Relationship.DESIGN3D)) 
		            				&& !StringUtil.isEmpty(designFileExt) && !StringUtil.isEmpty(designFileName) && fileName.equals(designFileName + "." + designFileExt) )
		            	{
		            		// Any of the three design relationships is matched, and it is pointed
		            		// at the design file.
		            		linkFound = true;
		            		//return correct S3 URLs
		            		try 
                            {
                                link.setHref(convertToHttpUrl(relativeLocation + URLEncoder.encode(fileName, "UTF-8")));
                            }
                            catch (UnsupportedEncodingException e)
                            {
                               LOGGER.error(e.toString());
                            }
		            		break;
		            	}
		        	}
            	}
            	// doesn't handle the zip link.
            	if( !linkFound && !fileName.endsWith("zip") ) 
            	{
            		// Files ending in "zip" get no new link here; metadata merging supplies the
            		// zip link.
            		linksToBeAdded.add(fileName);
            	}
            }
        }
        // add new links that are not already present in the entry
        for( String fileName: linksToBeAdded ) 
        {
        	// If encoding fails the link is still added, with a null href.
        	Link link = new Link();
        	try 
            {
                link.setHref(convertToHttpUrl(relativeLocation + URLEncoder.encode(fileName, "UTF-8")));
            }
            catch (UnsupportedEncodingException e)
            {
               LOGGER.error(e);
            }

            // New links are labelled DESIGN for the design file, THUMB for the thumbnail and
            // UNKNOWN for anything else.
            if ( !StringUtil.isEmpty(designFileName) && !StringUtil.isEmpty(designFileExt) && fileName.equals(designFileName + "." + designFileExt) )
        	{
                link.setRelationship(Link.Relationship.DESIGN);
        	}
        	else if (!StringUtil.isEmpty(thumbnailFileName) && fileName.equals(thumbnailFileName))
        	{
                link.setRelationship(Link.Relationship.THUMB);
        	}
        	else 
        	{
        	    link.setRelationship(Link.Relationship.UNKNOWN);
        	}
        	entry.addLink(link);
        }
    }
    
    /**
     * Forms the S3 path with bucket details and returns http URL
     * @param encodedS3FilePath
     * @return http url
     */
    private static String convertToHttpUrl(String encodedS3FilePath)
    {
        // Plain concatenation: the path must already be relative to the data dir and encoded.
        return AMAZON_URL + encodedS3FilePath;
    }
    
    /**
     * given a file, finds the corresponding thumbnail file
     * for now, assumes that the filename contains the design filename
     * and the extension is one of the allowed types.
     * 
     * skips part-atoms, metadata atoms and design file.
     * @param filesInIDFolder
     * @param thumbnailFileNameWithoutExtn
     * @param designFileExt
     * @return thumbnail file name
     */
    private String getThumbnailFileName(List<String> filesInIDFolder, String thumbnailFileNameWithoutExtn, String designFileExt)
    {
    	// Returns the bare name of the first non-.xml, non-.meta file that contains the stem and
    	// does not end with the design extension. Its text after the last "." must be in
    	// ALLOWED_THUMB_EXTN_SET, otherwise the result is null. Example: stem "chair", ext "rfa",
    	// files "chair.rfa" and "chair.png" give "chair.png" if "png" is allowed.
    	String thumbnailFileName = null;
    	
    	if(!StringUtil.isEmpty(thumbnailFileNameWithoutExtn)) 
    	{
	    	// Files are checked in listing order, so with several candidate images the first
	    	// listed wins.
	    	for(String fileName: filesInIDFolder) 
	    	{
				if(fileName.endsWith("xml") || fileName.endsWith(".meta")) 
				{
					;
				}
				else 
				{
			    	//if has similar name then treat as thumbnail file 
					// and check if extensions match
			    	if(fileName.contains(thumbnailFileNameWithoutExtn) && !StringUtil.isEmpty(designFileExt) && ! fileName.endsWith(designFileExt) &&
			    			 ShareConstants.ALLOWED_THUMB_EXTN_SET.contains(fileName.substring(fileName.lastIndexOf(".") + 1 ) )
			    	)
			    	{
	                    // Backslashes are normalized before the bare name is cut, so Windows-style
	                    // identifiers work too.
	                    fileName = fileName.replace("\\", "/");
	                    thumbnailFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
	                    return thumbnailFileName;
			    	}
			    	else if( thumbnailFileName != null) 
			    	{
                        return thumbnailFileName;
			    	}
				}
			}
    	}
    	return thumbnailFileName;
    }
    
    /**
     * Adds metadata entries to the main product entry which will be used by 
     * JS client
     * 
     * @param entry
     * @param relativeLocation
     * @param metadataFile
     */
    private void mergeEntry(Entry entry, String relativeLocation, String metadataFile) {
    	// Replaces the entry's links with those read from the .meta files in the metadata file's
    	// folder plus the entry's THUMB and THUMBHOSTED links. Any other existing links, such as
    	// design links, are dropped.
    	XMLEntryReader entryReader = null;
    	Entry metadataEntry = null;
    	Entry mergedEntry = new Entry();
    	
		try {
	    	metadataFile = metadataFile.replace("\\", "/");
			// The reader gets the folder, not the file, with ".meta" as its filter, so every
			// metadata entry in that folder is merged.
			entryReader = new XMLEntryReader(metadataFile.substring(0, metadataFile.lastIndexOf("/")), ".meta", true);
			
			while ((metadataEntry = entryReader.readEntry()) != null)
			{
				for(Link metadataLink: metadataEntry.getLinks()) 
				{
					// Metadata hrefs are reduced to file names under relativeLocation, without the
					// AMAZON_URL prefix. The design link's details are copied in before the link
					// is collected.
					changeLinkPath(metadataLink,relativeLocation);
					copyDesignLinkInfoToZipLink(metadataLink, entry);
					mergedEntry.addLink(metadataLink);
				}
			}
			//add upload thumbs to merged entry
			for(Link link: entry.getLinks()) 
			{
				// Thumbnails are added after the metadata links, and on IOException the entry's
				// links stay unchanged.
				if(link.getRelationship() == Link.Relationship.THUMB || link.getRelationship() == Link.Relationship.THUMBHOSTED)
				{
					mergedEntry.addLink(link);
				}
			}
			//update main entry with the merged links
			entry.setLinks(mergedEntry.getLinks());
		}
		catch (IOException e) 
		{
			LOGGER.error(String.format("Exception caught while reading metadata file %s", metadataFile), e);
		}

		finally 
		{
			try
			{
				if( entryReader != null ) 
				{
					entryReader.close();
				}
			}
			catch (IOException e) 
			{
				//ignore
			}
		}
    }

    /**
     * copies non path entries of design file link to zip link.
     * @param zipLink
     * @param entry
     */
    private void copyDesignLinkInfoToZipLink(Link zipLink, Entry entry)
    {
		//Get Design Link
		for(Link link: entry.getLinks()) 
		{
			// The first link with any design relationship supplies the values. Its href and inner
			// links are not copied, so the zip link keeps its own path.
			if(link.getRelationship() == Link.Relationship.DESIGN || 
				link.getRelationship() == Link.Relationship.DESIGN2D ||
				link.getRelationship() == Link.Relationship.DESIGN3D)
			{
				// The zip link takes on the design relationship, so afterwards it is treated as
				// the design link.
				zipLink.setRelationship(link.getRelationship());
				zipLink.setAuthor(link.getAuthor());
				zipLink.setBoundingBox(link.getBoundingBox());
				zipLink.setDisplay(link.isDisplayable());
				zipLink.setLanguage(link.getLanguage());
				zipLink.setOrder(link.getOrder());
				zipLink.setPrimaryUnit(link.getPrimaryUnit());
				zipLink.setProduct(link.getProduct());
				zipLink.setProductVersion(link.getProductVersion());
				zipLink.setPublished(link.getPublished());
				zipLink.setRevision(link.getRevision());
				zipLink.setScale(link.getScale());
				zipLink.setSize(link.getSize());
				zipLink.setTitle(link.getTitle());
				zipLink.setType(link.getType());
				zipLink.setUpdated(link.getUpdated());
				zipLink.setUpdatedString(link.getUpdatedString());
				break;
			}
		}
    }
    
    /**
     * helper to change the path of a link and all its inner links
     * @param link
     * @param relativeLocation
     */
    private static void changeLinkPath(Link link, String relativeLocation)
    {
    	String href = link.getHref();
		href = href.replace("\\", "/");
		String fileName= href.substring(href.lastIndexOf("/") + 1);
		link.setHref(relativeLocation + fileName);
        // Inner links are rewritten recursively with the same location.
        if(link.getLinks() != null ){
            for(Link innerLink: link.getLinks())
            {
                changeLinkPath(innerLink,relativeLocation);
            }
        }
    }
    
    
    
    /**
     * Parse the data from byte array into entry
     * 
     * @param bytes
     * @return entry
     * @throws IOException
     */
    private Entry parseEntry(byte[] bytes) throws IOException
    {
	    Entry entry = null;
	
	    XMLEntryReader reader = null;
	    ByteArrayInputStream stream = null;
	    try
	    {
            stream = new ByteArrayInputStream(bytes);
            // Bytes are decoded as UTF-8 and only the first entry in the document is read.
            reader = new XMLEntryReader(new InputStreamReader(stream, "UTF-8"));
            // Closing the reader on every path also releases the wrapped byte stream.
            entry = reader.readEntry();
	    }
	    finally
	    {
	        if (reader != null)
	        {
	            reader.close();
	        }
	    }
	    return entry;
    }

    public static String getUploadedDirectory(String key)
    {
	    String dir = null;
	    // Returns null for a key with a ".." segment. Otherwise it returns UPLOADED_DIR + "/" +
	    // key, where a null key is formatted as the text "null".
	    if (key != null && hasParentSegment(key))
	    {
	        return dir;
	    }
	    // transient resource gets resided in the uploaded folder.
        dir = String.format("%1$s/%2$s", UPLOADED_DIR, key);
	    return dir;
    }

    private static boolean hasParentSegment(String path)
    {
        // Splits on "/" after turning backslashes into "/". A segment counts only when it is
        // exactly ".." after trimming, so "a/../b" and "a\ ..\b" match but "a/..b" does not.
        for (String segment : path.replace("\\", "/").split("/"))
        {
            if ("..".equals(segment.trim()))
            {
                return true;
            }
        }
        return false;
    }

    public static byte[] retrieveEntry(String dir, List<String> filesInIDFolder) 
    {
        byte[] entry = null;
        try
        {
            // The downloader is obtained before the null check, so a PersistenceException is
            // logged even for a null dir.
            IFileDownloader downloader = FileFactory.getDownloaderInstance();
            if (dir == null)
            {
                return entry;
            }

            List<String> fileList = downloader.getFileIdentifiers(dir);
            if (fileList != null && fileList.size() > 0)
            {
                if (filesInIDFolder != null)
                {
                    // All identifiers are handed back to the caller, including ones that are not
                    // .xml.
                    filesInIDFolder.addAll(fileList);
                }

                for (String filename : fileList)
                {
                    // Every .xml file is downloaded and each one overwrites the last, so the last
                    // .xml in listing order is returned.
                    if (filename.endsWith(".xml"))
                    {
                        entry = downloader.download(filename);
                    }
                }
            }
            else
            {
                LOGGER.warn("could not retrieve entry because no files found under " + dir);
                entry = null;
            }
        }
        catch (FileNotFoundException e)
        {
            LOGGER.error("Unable to find associated key file[" + dir + "] " + e.getMessage());
            entry = null;
        } 
        catch (PersistenceException e)
        {
            LOGGER.error("Unable to retrieve persister instance: " + e.getMessage());
            entry = null;
        } 
        return entry;
    }
    
    private void updateAttributes(Entry entry)
    {
        // Family parts are handled first, then the item itself, so all of them get the same
        // treatment.
        if (entry != null && entry.getItem() != null)
        {
            Item item = entry.getItem();
            Item innerItem;
            if (item instanceof Family && ((Family)item).getParts()!= null)
            {
                
                Iterator<Part> partIterator = ((Family)item).getParts().iterator();
                while (partIterator.hasNext())
                {
                    innerItem = partIterator.next();
                    updateAttributesOnItem(innerItem);
                }
            }
            
            updateAttributesOnItem(item);
        }
    }
    
    /**
     * Sets the display name and marks primitive attributes as design file attributes
     * @param item
     */
    private void updateAttributesOnItem(Item item)
    {
        if (item != null && item.getPrimitiveAttributes() != null)
        {
            for (PrimitiveAttribute attribute : item.getPrimitiveAttributes())
            {
                // The display name is taken from getDisplay, and the source mark lets
                // normalizeEntry set these attributes aside on a later submit.
                attribute.setDisplayName(attribute.getDisplay());
                attribute.setSource(Attribute.Source.DESIGN_FILE_ATTRIBUTE);
            }
        }
    }
}
