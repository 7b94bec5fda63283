package com.evrinex.seek.common.util;

import com.evrinex.framework.Constants;
import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.app.reporting.AbstractMessage;
import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.app.reporting.SynchronizedMessages;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.exception.PropertyException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.persistence.IFileUtility;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Item;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.Link.Relationship;
import com.evrinex.seek.common.entry.Link.ThumbSize;
import com.evrinex.seek.common.entry.Product;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Static helpers for entries: building feed-scoped ids, loading stored entries, merging an
 * original entry with its generated one, and deleting an entry's files through asynchronous
 * actions.
 */
public class EntryUtil {

    private static final String FEED_ID_ENTRY_ID_SEPARATOR = ":";
    private static final Logger LOGGER = Logger.getLogger(EntryUtil.class);
    private static final String DELETE_ENTRY_FILE_PREFIX = "deletedEntry";
	/**
	 * Read once when the class loads, so later property changes are not seen. Prefixed to an entry
	 * path when the default uploader persistence is not LOCAL.
	 */
	private static final String AMAZON_URL = PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url.protocol")+ PropertiesManager.getProperties().getProperty("com.evrinex.bucket")+"."+PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url");

    /**
     * Size given to the action manager that runs the delete and marker actions; 5 when the
     * property is absent.
     */
    private static final int THREAD_COUNT = PropertiesManager.getProperties().getIntProperty(
            "com.evrinex.share.ajaxhandlers.deleteentrieshandler.threadcount", 5);
    
	//associating a unique strings with the feedid as a prefix to the entry
    public static String getUniqueEntryID(String entryID, String feedID){
    	if(StringUtil.isEmpty(feedID)) return entryID;
    	if(StringUtil.isEmpty(entryID)) return feedID;
    	if(entryID.startsWith(feedID+FEED_ID_ENTRY_ID_SEPARATOR)) return entryID; 
    	return feedID+FEED_ID_ENTRY_ID_SEPARATOR+entryID;
    }

    /**
     * Null entries are ignored. The id is replaced in place, and a second call leaves it
     * unchanged.
     */
    public static void setUniqueEntryID(Entry entry){
    	if(entry == null) return;	
    	entry.setId(getUniqueEntryID(entry.getId(), entry.getFeedId()));
    }
    
    /**
     * Retrieves the entry stored at the given filename; returns null if it
     * could not be retrieved.
     * @param filename
     * @return
     */
    public static Entry retrieveEntry(String filename) throws FileNotFoundException, PersistenceException {
        // Every failure is caught inside the action, so this returns null rather than throwing.
        // Callers must check for null.
        InnerEntryAction originalEntryAction = new InnerEntryAction(filename, "entry for filename: '" + filename + "' cannot be found.");
		
		try{
			originalEntryAction.execute(null);
		}catch(Exception e){
			LOGGER.error("entry for filename: '" + filename + "' cannot be found.", e);
		}
		
        return originalEntryAction.getEntry();
    }
    
    /**
     * Used only when the default uploader persistence is LOCAL; the path goes to the downloader
     * unchanged.
     */
    private static Entry retrieveEntryUsingDownloader(String filename) throws FileNotFoundException, PersistenceException, IOException {
        byte[] entry = null;
        IFileDownloader downloader = FileFactory.getDownloaderInstance();
        
        entry = downloader.download(filename);
        
        return parseEntry(entry);
    }

    /**
     * This method will create an Entry instance from the provided xml bytes
     * representing the entry.
     * @param bytes
     * @return
     * @throws IOException
     */
    public static Entry parseEntry(byte[] bytes) throws IOException {
    	Entry entry = null;
        XMLEntryReader reader = null;
        ByteArrayInputStream stream = null;
        
        try {
        	stream = new ByteArrayInputStream(bytes);

            reader = new XMLEntryReader(new InputStreamReader(stream, "UTF-8"));
            entry = reader.readEntry();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return entry;
    }



    /**
     * This method merges the links found in the original entry with
     * the values specified in the generated entry, matched by href.
     * Specifically the links size, type, thumbnail, author, boundingbox,
     * title, product and product version.  If any of these are not set
     * in the original entry and are set in the generated entry the value
     * is taken from the generated entry.  Child links of the generated
     * link replace those of the original link.
     * 
     * @param original is the original entry passed in during the importer
     * @param generated is the entry generated during generate phase
     * @return
     */
    public static Entry mergeEntry(Entry original, Entry generated) {
        HashMap<String, Link> linkMap = new HashMap<String, Link>();
        for (Link link : original.getLinks()) {
            linkMap.put(link.getHref(), link);
        }
        
        if (generated.getLinks() != null) {
            for (Link link : generated.getLinks()) {    
                Link origLink = linkMap.get(link.getHref());
                
                if (origLink != null) {
                    if (origLink.getSize() == 0 && link.getSize() > 0) {
                        origLink.setSize(link.getSize());
                    }
                    if (origLink.getType() == null && link.getType() != null) {
                        origLink.setType(link.getType());
                    }
                    if (origLink.getThumbnailFile() == null && link.getThumbnailFile() != null) {
                        // Unlike the other fields, the thumbnail file is rewritten through
                        // getCloudfrontURL before it is stored.
                        origLink.setThumbnailFile(HttpUtils.getCloudfrontURL(link.getThumbnailFile()));
                    }
                    if (origLink.getAuthor() == null && link.getAuthor() != null) {
                        origLink.setAuthor(link.getAuthor());
                    }
                    if (origLink.getBoundingBox() == null && link.getBoundingBox() != null) {
                        origLink.setBoundingBox(link.getBoundingBox());
                    }
                    if (origLink.getTitle() == null && link.getTitle() != null) {
                        origLink.setTitle(link.getTitle());
                    }
                    if (origLink.getProduct() == null && link.getProduct() != null) {
                        origLink.setProduct(link.getProduct());
                    }
                    if (origLink.getProductVersion() == null && link.getProductVersion() != null) {
                        origLink.setProductVersion(link.getProductVersion());
                    }
                    
					//proxy the link associated with the thumbnail images
                    if (link.getLinks() != null && !link.getLinks().isEmpty()) {
                    	// Original's children are replaced only when the generated link has
                    	// children; otherwise they are kept.
                    	if (origLink.getLinks() != null)
                    		origLink.getLinks().clear();
						for (Link childLink : link.getLinks()) {
							// The generated entry's own child objects are rewritten and moved, so
							// generated changes too.
							childLink.setHref(HttpUtils.getCloudfrontURL(childLink.getHref()));
							origLink.addLink(childLink);
						}
                    }
                }
            }
        }
        
        return original;
    }
    
    /**
     * The display URL is converted first, and the result is taken as relative to the data path.
     */
    public static Entry getEnrichedEntry(String path) {
    	return getEnrichedEntry(ProductUtils.convertDisplayToActualProductlURL(path), true);
    }
    
	/**
	 * When isRelative is false, path must start with the data path, which is cut off by length. If
	 * the data path cannot be read, dataPath stays "" and path is used unchanged.
	 */
	public static Entry getEnrichedEntry(String path, boolean isRelative) {
    	String dataPath = "";
    	try {
    		dataPath = PathUtil.getDataPath();
    		
    		if (!isRelative)
    			path = path.substring(dataPath.length());
    	} catch (PropertyException e) {
    		LOGGER.error (e);
    	}
    	    	
		Entry origEntry = null;
		
    	try {
    		//original entry was submitted in the data folder
    		origEntry = retrieveEntry(dataPath + path+ "/" +"partatom.xml");
    	} catch (Exception e){
    		LOGGER.error("Original submitted entry could not be retrieved", e);
		}
		//the generated entry is uploaded along side the content data for that specific detailed
		//product page view.

		InnerEntryAction generatedEntryAction = new InnerEntryAction(dataPath + getContentPathFromEntryPath(path)+"/"+"generate-entry.xml", null, true);
		
		try{
			generatedEntryAction.execute(null);
		}catch(Exception e){
			LOGGER.error("Original submitted entry could not be retrieved", e);
		}
		
		// Without the original nothing is returned, even when a generated entry was loaded.
		if (origEntry == null) return null;
		  
		Entry genEntry = generatedEntryAction.getEntry();
		
		// No generated entry means the original is returned unmerged.
		if (genEntry == null) return origEntry;
		  
		return mergeEntry(origEntry, genEntry);
    }

    /**
     * this method will get the content path from the entry path values.
     *  The first path segment is kept and followed by "/content", the next
     *  two segments are dropped and the remaining segments are appended, so
     *    /product/entry/batch/category/subcategory/id
     *  will return:
     *    /product/content/category/subcategory/id
     * @param path
     * @return
     */
    public static String getContentPathFromEntryPath(String path) {
        if (StringUtil.isEmpty(path)) {
            return "";
        }
        
        try {
            StringTokenizer tokens = new StringTokenizer(path, "/");
            
            StringBuffer productPath = new StringBuffer();
            
            productPath.append("/");
            productPath.append(tokens.nextToken());
            productPath.append("/content");
            tokens.nextToken();
            tokens.nextToken();

            while (tokens.hasMoreTokens()) {
                productPath.append("/");
                productPath.append(tokens.nextToken());
            }
            
            return productPath.toString();

        } catch (NoSuchElementException e) {
            LOGGER.error("Could not tokenize input product page path " + path,
                      e);
            return "";
        }
    }


    /**
     * This method will get a thumbnail image URL for the provided entry.
     * Use the size to define which of the generated sized you want.  For
     * example if size is small(16x16) and you requested a generated thumbnail
     * that size will be returned.
     * 
     * @param entry
     * @param size
     * @return
     */
    public static String getThumbnailURL(Entry entry, ThumbSize size) {
        return getGeneratedThumbURL(entry, Relationship.THUMB, size);
    }
    
	/**
     * This method will get a manufacturer logo URL for the provided entry.
     * Use the size to define which of the generated sized you want.  For
     * example if size is small(16x16) and you requested a generated thumbnail
     * that size will be returned.
     * 
     * @param entry
     * @param size
     * @return
     */
    public static String getManufacturerLogoURL(Entry entry, ThumbSize size) {
        return getGeneratedThumbURL(entry, Relationship.MANUFLOGO, size);
    }
    
    
    /**
     * This method will get a generated URL for the provided entry.
     * Use the size to define which of the generated sized you want.  For
     * example if size is small(16x16) and you requested a generated thumbnail
     * that size will be returned. Next the relatioship specifies what are
     * type of documents we want to retrieve. Thumbnail, manufacturer logo etc 
     * @param entry
     * @param relType
     * @param size
     * @return
     */
	static String getGeneratedThumbURL(Entry entry, Relationship relType, ThumbSize size) {
		String URL = null;
		try {
			for (Link link : entry.getLinks()) {
				if (link.getRelationship().equals(relType)) {
					if (size != null)
						URL = link.getThumbnailURL(size, false, false);
					else
						URL = link.getHref();
					if (URL == null)
						URL = link.getHref();
					break;
				}
			}
		} catch (Exception exc) {
			LOGGER.warn(exc);
		}
		return URL;
	}
	
    public static Messages deleteEntry(String productURL) throws PersistenceException{
		List<String> productURLs = new ArrayList<String>(1);
		productURLs.add(productURL);
		return deleteEntries(productURLs);
    }
    
    /**
     * Messages are returned, not thrown. Anything that goes wrong here, or in the queued actions,
     * is recorded and sets the status to ERROR.
     */
    public static Messages deleteEntries(List<String> productURLs) throws PersistenceException{
    	// Shared with every queued action, so several threads may add to it.
    	Messages messages = new SynchronizedMessages("de", "delete entries", null);
    	
    	try {
    		if(productURLs != null && !productURLs.isEmpty()){
    			AsynchronousActionManager fileActionManager = new AsynchronousActionManager(THREAD_COUNT);
    			
                for (String productUrl : productURLs) {
                    if (!StringUtil.isEmpty(productUrl)) {
                        // Normalizes each URL before use. With data path "/data",
                        // "product\entry\x" becomes "/data/product/entry/x". A URL that already
                        // starts with the data path is left as is.
                        productUrl = productUrl.replace("\\", "/");
                        
                        if (!productUrl.startsWith("/")) {
                            productUrl = "/" + productUrl;
                        }
                        
                        // Read for each URL. An exception here or below skips the remaining URLs
                        // and the wait, and is reported only as one general error.
                        String dataPath = PathUtil.getDataPath();
                        
                        if (!productUrl.startsWith(dataPath)) {
                            productUrl = dataPath + productUrl;
                        }
                        
                        deleteEntryRelatedFiles(productUrl, fileActionManager, messages);
                    }
                }
                
                // The returned messages include every queued action's result only after this
                // returns.
                fileActionManager.waitUntilExecuted();
    		}
    	} catch (Exception e) {
    		messages.addMessage(new Message("de", "Error occurred while deleteting files",
    				null, AbstractMessage.Status.ERROR, e));
    		messages.setStatus(AbstractMessage.Status.ERROR);
    	}	
    	
    	return messages;
    }

    
    
    /**
     * If the item is a Product with a non-empty manufacturer, the manufacturer
     * is returned. The substitute will be applied in all other scenarios.
     * @param item
     * @param substitute
     * @return
     */
    public static String getManufacturer(Item item, String substitute) {
    	if (item != null && item instanceof Product) {
            return StringUtil.isEmpty(((Product)item).getManufacturer()) ? substitute : ((Product)item).getManufacturer();
        }    	  	
    	return substitute;
    }
    
    /**
     * If the item is a Product with a non-empty MFR part no, that part no
     * is returned. The substitute will be applied in all other scenarios.
     * @param item
     * @param substitute
     * @return
     */
    public static String getManufPartNo(Item item, String substitute) {
    	if (item != null && item instanceof Product) {
            return StringUtil.isEmpty(((Product)item).getManufPartNo()) ? substitute : ((Product)item).getManufPartNo();
        }    	  	
    	return substitute;
    }
    /**
     * If the item is a Product with a non-empty Agg part no, that part no
     * is returned. The substitute will be applied in all other scenarios.
     * @param item
     * @param substitute
     * @return
     */
    public static String getAggPartNo(Item item, String substitute) {
    	if (item != null && item instanceof Product) {
            return StringUtil.isEmpty(((Product)item).getAggPartNo()) ? substitute : ((Product)item).getAggPartNo();
        }    	  	
    	return substitute;
    }
    /**
     * If the item is a Product with a non-empty part no, that part no
     * is returned. The substitute will be applied in all other scenarios.
     * @param item
     * @param substitute
     * @return
     */
    public static String getPartNo(Item item, String substitute) {
    	if (item != null && item instanceof Product) {
            return StringUtil.isEmpty(((Product)item).getPartNo()) ? substitute : ((Product)item).getPartNo();
        }    	  	
    	return substitute;
    }
    
    /**
     * If the item is a Product with a non-empty SUPPLIERPARTNO, that part no
     * is returned. The substitute will be applied in all other scenarios.
     * @param item
     * @param substitute
     * @return
     */
    public static String getSupplierPartNo(Item item, String substitute) {
    	if (item != null && item instanceof Product) {
            return StringUtil.isEmpty(((Product)item).getSupplierPartNo()) ? substitute : ((Product)item).getSupplierPartNo();
        }    	  	
    	return substitute;
    }    
    
    /**
     * If the item is a Product with a non-empty type, the type is returned.
     * The substitute will be applied in all other scenarios.
     * @param item
     * @param substitute
     * @return
     */
    public static String getType(Item item, String substitute) {
    	if (item != null && item instanceof Product) {
            return StringUtil.isEmpty(((Product)item).getType()) ? substitute : ((Product)item).getType();
        }    	  	
    	return substitute;
    }

	/**
	 * Four separate actions: the entry file itself, the title and content directories recursively,
	 * then the marker file. A failure to queue one does not stop the others from being queued.
	 */
	private static void deleteEntryRelatedFiles(String productUrl,
			AsynchronousActionManager fileActionManager, Messages messages) {
		
        deleteFileAsynchronously(productUrl, fileActionManager,
                messages, false);
        deleteFileAsynchronously(ProductUtils.getTitleFileDir(productUrl),
                fileActionManager, messages, true);
        deleteFileAsynchronously(ProductUtils.getContentFilesDir(productUrl),
                fileActionManager, messages, true);
            
        createEntryDeleteFileAsynchronously(productUrl, fileActionManager, messages);
	}
		

	/**
	 * A queuing failure is recorded in messages and not rethrown, so the loop over URLs goes on.
	 */
	private static void deleteFileAsynchronously(String fileToBeDeleted, AsynchronousActionManager fileActionManager, Messages messages, boolean isDir){
		try {
			fileActionManager.execute(new DeleteFileAction(), new DeleteFileActionParameters(fileToBeDeleted, messages, isDir));
		} catch (ActionException e) {
			messages.addMessage(new Message("de", "Error occurred while deleteting "+fileToBeDeleted,
					null, AbstractMessage.Status.ERROR, e));
			messages.setStatus(AbstractMessage.Status.ERROR);
		}		
	}
	
	private static void createEntryDeleteFileAsynchronously(String productUrl, AsynchronousActionManager fileActionManager, Messages messages){
		try {
			fileActionManager.execute(new CreateFileAction(), new CreateFileActionParameters(productUrl, messages));
		} catch (ActionException e) {
			messages.addMessage(new Message("de", "Error occurred while creating delete entry file",
					null, AbstractMessage.Status.ERROR, e));
			messages.setStatus(AbstractMessage.Status.ERROR);
		}		
	}
	
	/**
	 * On failure it both records an error in the shared messages and rethrows, so the outcome
	 * shows in the returned messages.
	 */
	private static class DeleteFileAction extends Action{
		@Override
		public Object execute(ActionParameters params) throws ActionException {
			String fileToBeDeleted = ((DeleteFileActionParameters)params).fileToBeDeleted;
			IFileUtility fileUtility = null;
			
			try {
				fileUtility = FileFactory.getFileUtilityInstance();
				
				if(((DeleteFileActionParameters)params).isDir)
					fileUtility.deleteFileRecursive(fileToBeDeleted);
				else
					fileUtility.deleteFile(fileToBeDeleted);
				
				return null;
			} catch (Exception e) {
				((DeleteFileActionParameters)params).messages.addMessage(new Message("de", "Error occurred while deleteting "+fileToBeDeleted,
						null, AbstractMessage.Status.ERROR, e));
				((DeleteFileActionParameters)params).messages.setStatus(AbstractMessage.Status.ERROR);
				
				throw (new ActionException(e));
			}					
		}		
	}

	private static class DeleteFileActionParameters implements ActionParameters {
		String fileToBeDeleted = null;
		Messages messages = null;
		boolean isDir = false;
		
		DeleteFileActionParameters(String fileToBeDeleted, Messages messages,
				boolean isDir) {
			this.fileToBeDeleted = fileToBeDeleted;
			this.messages = messages;						
			this.isDir = isDir;
		}
	}
	
	private static class CreateFileAction extends Action{
		@Override
		public Object execute(ActionParameters params) throws ActionException {
			try {
				String productUrl = ((CreateFileActionParameters)params).originalProductUrl;
				// Every URL was given a leading "/" before it was queued, so lastIndexOf never
				// returns -1. Example: "/data/p/entry/b/c/1/partatom.xml" gives folder
				// "/data/p/entry/b/c/1".
				String entryFolderPath = productUrl.substring(0, productUrl.lastIndexOf("/"));

				//marker file named deletedEntry_<date> placed in the entry folder
		    	String deleteEntryFilePath = entryFolderPath + "/" + DELETE_ENTRY_FILE_PREFIX + "_" + new Date().toString().replace(":", "-").replace(" ", "_");
				
				IFileUploader fileUploader = null;
				fileUploader = FileFactory.getUploaderInstance();
				// Zero bytes: the file's presence is the marker.
				byte[] emptyData = {};
				fileUploader.upload(deleteEntryFilePath, emptyData);
				
				return null;
			} catch (Exception e) {
				((CreateFileActionParameters)params).messages.addMessage(new Message("de", "Error occurred while creating delete entry ",
						null, AbstractMessage.Status.ERROR, e));
				((CreateFileActionParameters)params).messages.setStatus(AbstractMessage.Status.ERROR);
				
				throw (new ActionException(e));
			}					
		}		
	}

	private static class CreateFileActionParameters implements ActionParameters {
		String originalProductUrl = null;
		Messages messages = null;
		
		CreateFileActionParameters(String productUrl, Messages messages) {
			this.originalProductUrl = productUrl; 
			this.messages = messages;
		}
	}
    
    /**
     * Manual check that prints results; it needs the configured storage to be reachable.
     */
    public static void main(String[] argv) {
        try {
            System.out.println(getContentPathFromEntryPath("/product/entry/T-2008-20-11-14-28/agg/acme/Sample-Building-Co-SBC/1/"));
            
            Entry entry = getEnrichedEntry("/product/entry/T-2008-20-11-14-28/agg/acme/Sample-Building-Co-SBC/4");
            
            System.out.println(getThumbnailURL(entry, ThumbSize.Size_64_64));
            System.out.println(getManufacturerLogoURL(entry, ThumbSize.Size_64_64));
            
            for (Link l : entry.getLinks()) {
                System.out.println(l.getThumbnailURL(ThumbSize.Default, true));
            }
            
            String href = "http://content-stage.example/data/product/content/agg/acme/Sample-Building-Co-SBC/4/";
            String fn = "9942D3DF826E3F059082AF84A2929998_sample%20panel%20detail.dwg.png";
            System.out.println(href + URLEncoder.encode(fn, Constants.DEFAULT_ENCODING));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Loads one entry and keeps it for getEntry; execute always returns null. The entry stays null
	 * on any failure.
	 */
	private static class InnerEntryAction extends Action{

		private Entry entry = null;
		private String entryPath = null;
		private String exceptionMessage = null;
		private boolean useCloudfrontIfAvailable = false;

		private InnerEntryAction(String entryPath, String exceptionMessage) {
			this.entryPath = entryPath;
			this.exceptionMessage = exceptionMessage;
		}
		
		private InnerEntryAction(String entryPath, String exceptionMessage, boolean useCloudfrontIfAvailable) {
			this.entryPath = entryPath;
			this.exceptionMessage = exceptionMessage;
			this.useCloudfrontIfAvailable = useCloudfrontIfAvailable;
		}
		
		@Override
		public Object execute(ActionParameters params) throws ActionException {
			try{
				FileFactory.PersistenceType persistenceType = null;
				
				try {
					// If the type cannot be read it stays null, and the HTTP branch below is used.
					persistenceType = FileFactory.getDefaultPersitenceType(FileFactory.WayType.UPLOADER);
				}catch(PersistenceException e) {
					LOGGER.warn(e);
				}
				
				if (persistenceType != null && persistenceType.equals(FileFactory.PersistenceType.LOCAL)) {
					entry = retrieveEntryUsingDownloader(entryPath);
				} else {
		            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
 		            if (useCloudfrontIfAvailable)
		            	IOUtils.transfer (HttpUtils.getCloudfrontURL(AMAZON_URL + entryPath), byteBuffer);
		            else
		            	IOUtils.transfer (AMAZON_URL + entryPath, byteBuffer);
					entry = parseEntry(byteBuffer.toByteArray());
				}			
			}catch(Exception e){
				// With a null message, failures are dropped without logging.
				if(exceptionMessage != null)
					LOGGER.info(exceptionMessage, e);
			}
			
			return null;
		}
		
		public Entry getEntry(){
			return entry;
		}
	}
    
}
