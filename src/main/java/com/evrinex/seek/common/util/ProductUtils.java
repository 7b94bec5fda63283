package com.evrinex.seek.common.util;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.exception.PropertyException;
import com.evrinex.framework.persistence.FileAction;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileActionFilter;
import com.evrinex.framework.persistence.IFileUploader;
import com.evrinex.framework.util.PathUtil;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.common.io.entry.XMLEntryReader;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.product.model.ProductInfo;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jets3t.service.model.S3Object;

/**
 * Static helpers that build and parse the storage paths of product pages: content, title and entry
 * (part atom) folders under the product base folder. All properties are read once when the class
 * loads.
 */
public class ProductUtils
{
    // Public Member Variables
    public static final String SUBMITTED_PART_ATOM_FILE_NAME = "partatom.xml";
    
    // Private Member Variables
    private static final String PRODUCT_DIR = PropertiesManager.getProperties().getProperty("com.evrinex.product.dir",
            "/product");
    /**
     * Joined once at class load from the data dir and the product dir, e.g. "/data" + "/product"
     * gives "/data/product". Later property changes are not seen.
     */
    private static final String PRODUCT_FULL_DIR = PropertiesManager.getProperties().getProperty(
            "com.evrinex.data.dir") + PRODUCT_DIR;
    private static final String ENTRY_DIR = PropertiesManager.getProperties().getProperty("com.evrinex.entry.dir",
            "/entry");
    private static final String EMPTY = "empty";
    
    private static final String UGC_DIR = "/ugc";
    
    private static final String AGGREGATOR_DIR = "/agg";
    
    private static final String TOP_TAX = "/latest";
    
    private static final String LOCALE_DIR = "/locale";
    
    private static final String CONTENT_DIR = "/content";
    
    private static final String TITLE_DIR = "/title";
    
    private static final String TITLE_FILE_EXTENSION = ".txt";
    
    /**
     * Pipe-separated list, default just "title". This order sets both the order segments are
     * written into a title file name and the positions they are read back from. Reordering it
     * misreads title files already stored.
     */
    private static final String[] SEGMENTS_IN_TITLE = StringUtil.stringToArray(PropertiesManager.getProperties()
            .getProperty("com.evrinex.seek.common.util.productutils.titlesegments", "title"), "|");
    
    private static final String TITLE_SEGMENT_TITLE = "title";
    
    private static final String TITLE_SEGMENT_MANUFACTURER = "manufacturer";
    
    private static final Logger LOGGER = Logger.getLogger(ProductUtils.class);
    
    // Public Functions
    
    private static String getFeedName(Entry entry)
    {
        // The result can stay empty when no id is found; callers append it as is, leaving an empty
        // path segment.
        String feedName = "";
        // A feed object, when present, wins over getFeedId even if its id is empty. The source id
        // is tried only when the result so far is empty.
        if (entry.getFeed() != null)
        {
            feedName = entry.getFeed().getId();
        }
        else
        {
            feedName = entry.getFeedId();
        }
        if (StringUtil.isEmpty(feedName))
        {
            if (entry.getSource() != null)
            {
                feedName = entry.getSource().getId();
            }
        }
        if (!StringUtil.isEmpty(feedName))
        {
            // Colons become folder levels, e.g. "vendor:feed1" gives "vendor/feed1".
            feedName = feedName.replaceAll(":", "/");
        }
        return feedName;
    }
    
    /**
     * Gets the product content folder path
     * 
     * @param entry the entry pertaining to the product page
     * @param relative
     *            if true, return part atom path relative to products folder, else return full path
     * 
     * @return product folder path.
     */
    public static String getPathFromEntry(Entry entry, boolean relative)
    {
        return getPathFromEntry(null, entry, relative);
    }
    
    /**
     * Gets the product content folder path for a product from the specified user
     * 
     * @param userID the user who posted the product
     * @param entry the entry pertaining to the product page
     * @param relative
     *            if true, return part atom path relative to products folder, else return full path
     * 
     * @return product folder path.
     */
    public static String getPathFromEntry(String userID, Entry entry, boolean relative)
    {
        // Layout: base + "/content" + ("/" + feed name, or "/ugc/" + userID when a user is given)
        // + "/" + manufacturer or "empty" + "/" + cleaned entry id. The manufacturer level is
        // skipped entirely when the entry has no item. Example, relative with user "u1":
        // "/product/content/ugc/u1/acme/p1".
        StringBuffer buffer = new StringBuffer();
        buffer.append(getProductPagesBaseFolder(relative));
        buffer.append(CONTENT_DIR);
        if (userID == null)
        {
            buffer.append("/");
            buffer.append(getFeedName(entry));
        }
        else
        {
            buffer.append(UGC_DIR + "/");
            buffer.append(userID);
        }
        buffer.append("/");
        if (entry.getItem() != null)
        {
            String manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
            if (StringUtil.isEmpty(manufacturer))
            {
                buffer.append(EMPTY);
            }
            else
            {
                buffer.append(StringUtil.getCleanURLString(manufacturer));
            }
            buffer.append("/");
        }
        buffer.append(StringUtil.getCleanURLString(entry.getId()));
        return buffer.toString();
    }
    
    public static String createTitleFileForEntry(String userID, Entry entry, boolean relative)
    {
        // Same layout as getPathFromEntry but under "/title". It ends in a zero-byte file whose
        // name holds the URL-encoded title segments plus ".txt", e.g.
        // ".../title/ugc/u1/acme/p1/Chair.txt". The file has no content; getProductsInfoForUser
        // reads title and manufacturer back from its name.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getProductPagesBaseFolder(relative));
        buffer.append(TITLE_DIR);
        if (userID == null)
        {
            buffer.append("/");
            buffer.append(getFeedName(entry));
        }
        else
        {
            buffer.append(UGC_DIR + "/");
            buffer.append(userID);
        }
        buffer.append("/");
        if (entry.getItem() != null)
        {
            String manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
            if (StringUtil.isEmpty(manufacturer))
            {
                buffer.append(EMPTY);
            }
            else
            {
                buffer.append(StringUtil.getCleanURLString(manufacturer));
            }
            buffer.append("/");
        }
        buffer.append(StringUtil.getCleanURLString(entry.getId()));
        String titleFileName = getTitleFileName(entry);
        buffer.append("/");
        buffer.append(titleFileName);
        buffer.append(TITLE_FILE_EXTENSION);
        IFileUploader fileUploader = null;
        try
        {
            fileUploader = FileFactory.getUploaderInstance();
            byte[] emptyFile = new byte[0];
            // The uploader is given a full path, so a relative path is prefixed with the data dir
            // here, while the method still returns the relative form. Non-relative paths already
            // include the data dir.
            fileUploader.upload(relative ? PropertiesManager.getProperties().getProperty("com.evrinex.data.dir")
                    + buffer.toString() : buffer.toString(), emptyFile);
        }
        catch (PersistenceException e)
        {
            // An upload failure is only logged; the path is returned as if the file existed.
            LOGGER.warn(String.format("Could not create title file at %s", titleFileName), e);
        }
        return buffer.toString();
    }
    
    /**
     * Gets the S3 folder where the title file for the product specified by product url resides
     * 
     * @param productUrl
     * @return Title folder on S3 for the product specified by productUrl
     */
    public static String getTitleFileDir(String productUrl)
    {
        String titleFileDir = "";
        if (!StringUtil.isEmpty(productUrl))
        {
            // getProductInfoFromUrl expects ".../ugc/user/manufacturer/entry...". The result is
            // always a UGC path, and an empty URL yields "".
            ProductInfo productInfo = getProductInfoFromUrl(productUrl);
            if (productInfo != null)
            {
                titleFileDir = new StringBuilder().append(getTitleBaseDirectory()) // data/product/title
                        .append(UGC_DIR) // data/product/title/ugc
                        .append("/").append(productInfo.user) // data/product/title/ugc/user1
                        .append("/").append(productInfo.manufacturer) // data/product/title/ugc/user1/manufacturer1
                        .append("/").append(productInfo.entryId) // data/product/title/ugc/user1/manufacturer1/prod1
                        .toString();
            }
        }
        return titleFileDir;
    }
    
    /**
     * Gets the S3 folder where the files for the product specified by product url reside
     * 
     * @param productUrl
     * @return Content folder on S3 for the product specified by productUrl
     */
    public static String getContentFilesDir(String productUrl)
    {
        String contentFileDir = "";
        if (!StringUtil.isEmpty(productUrl))
        {
            ProductInfo productInfo = getProductInfoFromUrl(productUrl);
            if (productInfo != null)
            {
                contentFileDir = new StringBuilder().append(getProductPagesBaseFolder()) // data/product
                        .append(CONTENT_DIR) // data/product/content
                        .append(UGC_DIR) // data/product/content/ugc
                        .append("/").append(productInfo.user) // data/product/content/ugc/user1
                        .append("/").append(productInfo.manufacturer) // data/product/content/ugc/user1/manufacturer1
                        .append("/").append(productInfo.entryId) // data/product/content/ugc/user1/manufacturer1/prod1
                        .toString();
            }
        }
        return contentFileDir;
    }
    
    /**
     * Gets the product page URL for a UGC product
     * 
     * @param userId
     *            The user id
     * @param manufacturerName
     *            The manufacturer name
     * @param entryId
     *            The entry id
     * @return The product page URL
     */
    public static String getProductPageUrl(String userId, String manufacturerName, String entryId)
    {
        return getProductPageUrl(userId, manufacturerName, entryId, false);
    }
    
    /**
     * Gets the product page URL for a UGC product
     * 
     * @param userId
     *            The user id
     * @param manufacturerName
     *            The manufacturer name
     * @param entryId
     *            The entry id
     * @param isRelative
     *            if true, return product page URL in a relative path
     * @return The product page URL
     */
    public static String getProductPageUrl(String userId, String manufacturerName, String entryId, boolean isRelative)
    {
        String productPageUrl = "";
        // All three parts are required, else "" is returned. They are appended as given, not
        // cleaned as getEntryPathFromEntry does, so callers must pass the folder names already
        // stored. Example, relative: "/product/entry/3/ugc/u1/acme/p1/partatom.xml".
        if (!StringUtil.isEmpty(userId) && !StringUtil.isEmpty(entryId) && !StringUtil.isEmpty(manufacturerName))
        {
            productPageUrl = getPartAtomUgcFolder(isRelative);
            productPageUrl += "/" + userId + "/";
            productPageUrl += manufacturerName + "/";
            productPageUrl += entryId + "/";
            productPageUrl += SUBMITTED_PART_ATOM_FILE_NAME;
        }
        return productPageUrl;
    }
    
    /**
     * Gets the manufacturer name from the product page url
     * 
     * @param productPageUrl
     *            The product page URL
     * @return The manufacturer name
     */
    public static String getManufacturerNameFromProductPageUrl(String productPageUrl)
    {
        // aggregatorDir/manufacturer/...
        String manufacturerName = null;
        if (!StringUtil.isEmpty(productPageUrl))
        {
            // We need to convert any windows separator to non-windows separators
            productPageUrl = productPageUrl.replace("\\", "/");
            // Products ingested through the product ingestion framework are described by the following path pattern
            // entryDir/taxonomyVersion/agg/aggregatorDir/manufacturer/...
            if (productPageUrl.contains(AGGREGATOR_DIR))
            {
                // now this contains aggregatorName/manufacturer/...
                String relativeUrl = productPageUrl.substring(productPageUrl.indexOf(AGGREGATOR_DIR)
                        + AGGREGATOR_DIR.length() + 1);
                // The first segment after "/agg/" is the aggregator and the second is the
                // manufacturer. Example: ".../agg/sweets/acme/p1/partatom.xml" gives "acme".
                int firstSeparatorIndex = relativeUrl.indexOf("/");
                int secondSeparatorIndex = relativeUrl.indexOf("/", firstSeparatorIndex + 1);
                // Also rejects an empty manufacturer segment, as in "sweets//p1"; such URLs return
                // null.
                if (firstSeparatorIndex == -1 || secondSeparatorIndex == -1
                        || secondSeparatorIndex <= firstSeparatorIndex + 1)
                {
                    // Product page url does not conform to product ingestion framework pattern
                    return manufacturerName;
                }
                
                // now the string between firstSeparatorIndex and secondSeparatorIndex should be the manufacturer name of
                // this product
                manufacturerName = relativeUrl.substring(firstSeparatorIndex + 1, secondSeparatorIndex);
            }
        }
        return manufacturerName;
    }
    
    /**
     * Gets the list of product page urls for the specified aggregator only. Looks up all product page urls under
     * root/&lt;version&gt;/agg/aggregator/....
     * 
     * @param aggregator
     *            The aggregator name
     * @param forDisplay
     *            Return product page URLs in display format, rather than actual file format
     * @param isRelative
     *            Return product page URL in a relative path if true
     * @return The list of product page URLs, null if there is an error
     */
    public static List<String> getProductPageUrlsForAggregator(String aggregator, boolean forDisplay, boolean isRelative)
    {
        return getProductPageUrlsForAggregator(aggregator, null, forDisplay, isRelative);
    }

    /**
     * Gets the list of product page urls for the specified manufacturer only. Looks up all product page urls under manuf/ &lt;manufacturer&gt;/...
     * 
     * @param manufacturer      The manufacturer name
     * @param forDisplay        Return product page URLs in display format, rather than actual file format
     * @param isRelative        Return product page URL in a relative path if true
     * @return   The list of product page URLs, null if there is an error
     */
  public static List<String> getProductPageUrlsForManufacturer(String manufacturer, boolean forDisplay, boolean isRelative) {
      if (StringUtil.isEmpty(manufacturer)) {
          return null;
      }
      // Listed under "/manuf/<manufacturer>" of the latest taxonomy version; an empty name gives
      // null.
      return getProductPageUrlsInFolder("/manuf/"+manufacturer, forDisplay, isRelative);
  }

    /**
     * Gets the list of product page urls for the specified aggregator and manufacturer combination. 
     * Looks up all product page urls under root/&lt;version&gt;/agg/aggregator/manufacturer/...
     * 
     * @param aggregator
     *            The aggregator name
     * @param manufacturer
     *            The manufacturer name
     * @param forDisplay
     *            Return product page URLs in display format, rather than actual file format
     * @param isRelative
     *            Return product page URL in a relative path if true
     * @return The list of product page URLs, null if there is an error
     */
    public static List<String> getProductPageUrlsForAggregator(String aggregator, String manufacturer,
            boolean forDisplay, boolean isRelative)
    {
        if (StringUtil.isEmpty(aggregator))
        {
            return null;
        }
        // Without a manufacturer the whole aggregator folder is listed.
        String manufString = !StringUtil.isEmpty(manufacturer) ? "/" + manufacturer : "";
        return getProductPageUrlsInFolder(AGGREGATOR_DIR + "/" + aggregator + manufString,
                forDisplay, isRelative);
    }
    
    /**
     * Gets the list of product page urls for the specified user only. Looks up all product page urls under
     * data/product/entry/&lt;version&gt;/ugc/user/....
     * 
     * @param user
     *            The user id
     * @param forDisplay
     *            Return product page URLs in display format, rather than actual file format
     * @param isRelative
     *            Return product page URL in a relative path if true
     * @return The list of product page URLs, null if there is an error
     */
    public static List<String> getProductPageUrlsForUser(String user, boolean forDisplay, boolean isRelative)
    {
        if (StringUtil.isEmpty(user))
        {
            return null;
        }
        // Only the "empty" manufacturer folder is listed, so only a user's products without a
        // manufacturer are returned.
        return getProductPageUrlsInFolder(UGC_DIR + "/" + user + "/" + EMPTY, forDisplay, isRelative);
    }
    
    /**
     * Checks whether the specified product page belongs to a UGC product
     * 
     * @param productPageUrl
     *            The product page URL to check
     * @return True if the product page URL corresponds to a UGC product
     */
    public static boolean isUgcProduct(String productPageUrl)
    {
        // The check is against the display form "/latest/ugc". An actual entry path such as
        // ".../entry/3/ugc/..." does not match.
        boolean isUgcProduct = false;
        if (!StringUtil.isEmpty(productPageUrl))
        {
            // It's hard to define the structure for UGC products that are directly uploaded by users through the UGC
            // framework, so we'll just stick with /latest/ugc for the time being
            isUgcProduct = productPageUrl.contains(TOP_TAX + UGC_DIR);
        }
        return isUgcProduct;
    }
    
    // Private Functions
    private static List<String> getProductPageUrlsInFolder(String folderName, boolean forDisplay, final boolean isRelative)
    {
        // An empty folder name gives null; every other outcome is a list.
        if (StringUtil.isEmpty(folderName))
        {
            return null;
        }
        
        // This method returns a list of all product page URLs under the specified partAtom folder
        final List<String> productPageUrlList = new ArrayList<String>();
        
        // The partAtom/entry folder in data is structured by taxonomy version. Therefore we prepend the
        // current taxonomy version to the requested folder name
        String completeFolderPath = null;
        // The folder is always resolved under the full part atom base. isRelative only affects how
        // each found key is trimmed below.
        completeFolderPath = getPartAtomBaseDirectory(false) + "/" + TaxonomyUtil.getLatestTaxonomyVersion() + folderName;
        
        try
        {
            FileFactory.getDownloaderInstance().getFileInfo(completeFolderPath, new FileAction(new IFileActionFilter()
            {
                public S3Object filter(S3Object s3Object)
                {
                    // Only keys ending in "partatom.xml" reach execute; all other files under the
                    // folder are skipped.
                    if (!StringUtil.isEmpty(s3Object.getKey()))
                    {
                        return (s3Object.getKey().endsWith(SUBMITTED_PART_ATOM_FILE_NAME)) ? s3Object : null;
                    }
                    return null;
                }
            })
            {
                @Override
                public void execute(S3Object s3Object)
                {
                    String partAtomPath = s3Object.getKey();
                    partAtomPath = partAtomPath.replace("\\", "/");
                    String urlToBeAdded = null;
                    if (forDisplay)
                    {
                        // The file name is cut off, so the display URL names the product folder.
                        urlToBeAdded = convertActualToDisplayProductURL(partAtomPath.substring(0, partAtomPath.lastIndexOf("/")));
                    }
                    else
                    {
                        String dataDir = null;
                        try
                        {
                            dataDir = PathUtil.getDataPath();
                            // Drops the leading character of the data path, e.g. "/data" becomes
                            // "data", so it matches the start of a key such as "data/product/...".
                            dataDir = dataDir.substring(1);
                        }
                        catch (PropertyException e)
                        {
                            dataDir = "data";
                        }
                        // replaceFirst treats dataDir as a regular expression. Example:
                        // "data/product/entry/3/ugc/u1/acme/p1/partatom.xml" becomes
                        // "/product/entry/3/ugc/u1/acme/p1/partatom.xml".
                        urlToBeAdded = isRelative?partAtomPath.replaceFirst(dataDir, ""):partAtomPath;
                    }
                    productPageUrlList.add(urlToBeAdded);
                }
            });
        }
        catch (PersistenceException e)
        {
            LOGGER.error("Exception occurred while iterating through product page URLS under " + folderName, e);
            // Any failure discards partial results, so callers get an empty list rather than null.
            // Null is returned only for an empty folder name.
            productPageUrlList.clear();
        }
        catch (Exception e)
        {
            LOGGER.error("Exception occurred while iterating through product page URLS under " + folderName, e);
            productPageUrlList.clear();
        }
        return productPageUrlList;
    }
    
    /**
     * Gets the ProductInfo object for the given product URL. It doesn't create a title file for the product. Instead it
     * assumes that the product 'manufacturer' is present in the product URL.
     * 
     * @param productUrl
     * @return ProductInfo object for the given product URL
     */
    private static ProductInfo getProductInfoFromUrl(String productUrl)
    {
        ProductInfo productInfo = null;
        if (!StringUtil.isEmpty(productUrl))
        {
            productUrl = productUrl.replace("\\", "/");
            // The first "/ugc" is used here, unlike getUserNameFromProductPageUrl, which takes the
            // last. The URL must contain "/ugc/" followed by at least three segments, or the
            // indexing below throws.
            int ugcIndex = productUrl.indexOf(UGC_DIR) + UGC_DIR.length() + 1; // adding 1 for '/'
            String relativeUrl = productUrl.substring(ugcIndex);
            // After the substring it should of the form
            // user1/manufacturer1/prod1/prod1.xml
            String[] infoStrings = relativeUrl.split("/");
            // After the split infoStrings should be an array of strings of below form :
            // infoStrings[0] : user1
            // infoStrings[1] : manufacturer1
            // infoStrings[2] : prod1
            // infoStrings[3] : prod1.xml
            productInfo = new ProductInfo();
            // Example: ".../ugc/u1/acme/p1/partatom.xml" gives user "u1", manufacturer "acme" and
            // entry "p1"; a trailing file name is ignored.
            productInfo.user = infoStrings[0];
            productInfo.manufacturer = infoStrings[1];
            productInfo.entryId = infoStrings[2];
        }
        return productInfo;
    }
    
    /**
     * Creates a file name from the specified properties of the entry (title, manufacturer etc.). URL encodes the file
     * name before returning the name to the caller
     * 
     * @param entry
     *            The entry to use for creating the file name
     * @return The file name.
     */
    private static String getTitleFileName(Entry entry)
    {
        // Segments are joined with "|". A missing title or manufacturer becomes "empty", and an
        // unknown segment name adds an empty value. Example with segments "title|manufacturer",
        // title "Oak Chair" and manufacturer "Acme": "Oak Chair|Acme", encoded as
        // "Oak+Chair%7CAcme".
        String title = "";
        // properties are pipe separated in the title file name
        for (String titleSegment : SEGMENTS_IN_TITLE)
        {
            if (titleSegment.equalsIgnoreCase(TITLE_SEGMENT_TITLE))
            {
                // Set the title into the title segment
                if (StringUtil.isEmpty(entry.getTitle()))
                {
                    title += EMPTY;
                }
                else
                {
                    title += entry.getTitle();
                }
            }
            else if (titleSegment.equalsIgnoreCase(TITLE_SEGMENT_MANUFACTURER))
            {
                // Set the manufacturer into the title segment
                if (entry.getItem() != null)
                {
                    String manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
                    if (!StringUtil.isEmpty(manufacturer))
                    {
                        title += manufacturer;
                    }
                    else
                    {
                        title += EMPTY;
                    }
                }
                else
                {
                    title += EMPTY;
                }
            }
            title += "|";
        }
        // Needs at least one configured segment; with none the string is empty and this substring
        // throws.
        title = title.substring(0, title.length() - 1); // remove the last '|'
        try
        {
            title = URLEncoder.encode(title, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LOGGER.warn(String.format("Exception caught while encoding title file name %s", title), e);
            title = StringUtil.getCleanURLString(title);
        }
        return title;
    }
    
    /**
     * Gets the ProductInfo object from the given title path. The function expects the title should be presented as a
     * file ending with the title extension. It should be url-encoded with each segment separated by pipe
     * 
     * @param titlePath
     * @return ProductInfo object for the given title path
     */
    private static ProductInfo getProductInfoFromTitlePath(String titlePath)
    {
        // The title is structured in one or more segments inside the title file name.
        // And these segments are pipe separated. Each segment can be one of several title related
        // entities currently title and manufacturer
        if (StringUtil.isEmpty(titlePath))
        {
            return null;
        }
        ProductInfo productInfo = new ProductInfo();
        titlePath = titlePath.replace("\\", "/");
        String titleFileName = titlePath.substring(titlePath.lastIndexOf("/") + 1);
        try
        {
            // Decoding happens before the split, so a "|" inside a title value is taken as a
            // separator. The decoded name must contain a "." or the extension strip below throws.
            titleFileName = URLDecoder.decode(titleFileName, "UTF-8");
            // Remove the title extension as well
            titleFileName = titleFileName.substring(0, titleFileName.lastIndexOf("."));
        }
        catch (UnsupportedEncodingException e)
        {
            LOGGER.warn(String.format(
                    "Exception caught while decoding title file name %s. Cannot extract product info", titleFileName), e);
            return null;
        }
        String[] titleSegments = StringUtil.stringToArray(titleFileName, "|");
        // Segments are matched by position to SEGMENTS_IN_TITLE. Extra ones are ignored and
        // missing ones leave fields null. A stored "empty" is kept as the literal text.
        for (int i = 0; i < SEGMENTS_IN_TITLE.length && i < titleSegments.length; i++)
        {
            String segmentName = SEGMENTS_IN_TITLE[i];
            if (segmentName.equalsIgnoreCase(TITLE_SEGMENT_TITLE))
            {
                productInfo.title = titleSegments[i];
            }
            else if (segmentName.equalsIgnoreCase(TITLE_SEGMENT_MANUFACTURER))
            {
                productInfo.manufacturer = titleSegments[i];
            }
        }
        return productInfo;
    }
    
    public static List<ProductInfo> getProductsInfoForUser(String userid)
    {
        return getProductsInfoForUser(userid, false, false);
    }
    
    /**
     * Gets the list of ProductInfo objects corresponding to all the products submitted by the specified user. The list
     * can optionally sorted by last modified date
     * 
     * @param userid
     *            The user whose products are needed
     * @param sort
     *            Whether to sort based on last modified date or not. If false, the products are listed in an
     *            unpredictable order.
     * @param ascending
     *            The direction of sort (ascending or descending). Ignored if sort is not true
     */
    public static List<ProductInfo> getProductsInfoForUser(String userid, boolean sort, boolean ascending)
    {
        if (StringUtil.isEmpty(userid))
        {
            LOGGER.warn("Product info query for empty user id");
            return null;
        }
        
        final List<ProductInfo> productInfoList = new ArrayList<ProductInfo>();
        
        // userid is used as the folder under title/ugc
        final String titleFolderForUser = new StringBuilder().append(getTitleBaseDirectory()).append(UGC_DIR)
                .append("/").append(userid).toString();
        try
        {
            // Every key under the user's title folder is parsed as a title file; no filter is
            // applied.
            FileFactory.getDownloaderInstance().getFileInfo(titleFolderForUser, new FileAction()
            {
                @Override
                public void execute(S3Object s3Object)
                {
                    String titleFilePath = s3Object.getKey();
                    titleFilePath = titleFilePath.replace("\\", "/");
                    ProductInfo productInfo = getProductInfoFromTitlePath(titleFilePath);
                    if (productInfo != null)
                    {
                        String titleFolder = titleFilePath.substring(0, titleFilePath.lastIndexOf("/") + 1);
                        // The entry folder is the folder holding the title file, and the
                        // manufacturer folder is the one above it. Example:
                        // ".../ugc/u1/acme/p1/" gives "acme" and "p1".
                        int pathIndex = titleFolder.lastIndexOf("/");
                        int manufIndex = titleFolder.lastIndexOf("/", pathIndex - 1) + 1;
                        String entryFolderName = titleFolder.substring(manufIndex, pathIndex);
                        String manufacturerFolder = titleFolder.substring(
                                titleFolder.lastIndexOf("/", manufIndex - 2) + 1, manufIndex - 1);
                        // reconstruct the product base url for the product
                        String ugcFolder = getPartAtomUgcFolder(true);
                        // A relative part atom folder without the file name, e.g.
                        // "/product/entry/3/ugc/u1/acme/p1".
                        String productUrl = ugcFolder + "/" + userid + "/" + manufacturerFolder + "/" + entryFolderName;
                        
                        productInfo.entryId = entryFolderName;
                        productInfo.productUrl = productUrl;
                        productInfo.user = userid;
                        productInfo.lastModifiedDate = s3Object.getLastModifiedDate();
                        productInfoList.add(productInfo);
                    }
                }
            });
            // Sorting runs only when the whole listing succeeded. On failure the partial list is
            // returned unsorted and is not cleared.
            if (sort)
            {
                Collections.sort(productInfoList, ProductInfo.getComparator(ProductInfo.ComparatorType.COMPARISON_BY_DATE,
                        ascending));
            }
        }
        catch (PersistenceException e)
        {
            LOGGER.error(String.format("Exception caught while fetching product info for user %s", userid), e);
        }
        return productInfoList;
    }
    
    /**
     * Gets the display URL for the specified entry
     * 
     * @param entry
     * @return display URL of the entry
     */
    public static String getDisplayURLFromEntry(Entry entry)
    {
        return getDisplayURLFromEntry(TOP_TAX, entry);
    }
    
    /**
     * Gets the locale display URL for the specified entry
     * 
     * @param entry
     * @return locale display URL of the entry
     */
    public static String getLocaleDisplayURLFromEntry(Entry entry)
    {
        return getDisplayURLFromEntry(LOCALE_DIR, entry);
    }
    
    private static String getDisplayURLFromEntry(String prefix, Entry entry)
    {
        // Display layout: relative base + "/latest" or "/locale" + feed name + manufacturer or
        // "empty" + cleaned entry id, e.g. "/product/latest/feed1/acme/p1". There is no UGC
        // branch.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getProductPagesBaseFolder(true));
        buffer.append(prefix);
        buffer.append("/");
        buffer.append(getFeedName(entry));
        buffer.append("/");
        if (entry.getItem() != null)
        {
            String manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
            if (StringUtil.isEmpty(manufacturer))
            {
                buffer.append(EMPTY);
            }
            else
            {
                buffer.append(StringUtil.getCleanURLString(manufacturer));
            }
            buffer.append("/");
        }
        buffer.append(StringUtil.getCleanURLString(entry.getId()));
        return buffer.toString();
    }
    
    /**
     * Converts the display product url to the actual product part atom file URL
     * 
     * @param displayURL
     *            The display part atom URL
     * @return The path of the actual part atom file
     */
    public static String convertDisplayToActualProductlURL(String displayURL)
    {
        // displayURL must be non-null. Only "/latest" and "/locale" display URLs are rewritten;
        // others come back unchanged.
        String prefix = getProductPagesBaseFolder(true);
        String topDir = null;
        if (displayURL.startsWith(prefix + TOP_TAX))
        {
            topDir = TOP_TAX;
        }
        else if (displayURL.startsWith(prefix + LOCALE_DIR))
        {
            topDir = LOCALE_DIR;
        }
        else
        {
            // do nothing, as it is neither entryURL or localeURL
            return displayURL;
        }
        
        StringBuffer target = new StringBuffer();
        StringBuffer replacer = new StringBuffer();
        
        target.append(topDir).append("/");
        replacer.append(ENTRY_DIR).append("/").append(TaxonomyUtil.getLatestTaxonomyVersion()).append("/");
        // Example: "/product/latest/feed1/acme/p1" becomes "/product/entry/3/feed1/acme/p1".
        // replaceFirst takes a regex and hits the first match, which is the one right after the
        // prefix.
        return displayURL.replaceFirst(target.toString(), replacer.toString());
    }
    
    /**
     * Converts the product part atom file path into its corresponding display URL
     * 
     * @param actualURL
     *            The part atom file path
     * @return The display URL of the part atom file
     */
    public static String convertActualToDisplayProductURL(String actualURL)
    {
        String displayURL = null;
        
        // Inverse of convertDisplayToActualProductlURL, followed by stripping the data path.
        // Example: "/data/product/entry/3/f/acme/p1" gives "/data/product/latest/f/acme/p1", then
        // "/product/latest/f/acme/p1". Both steps use regex replaceFirst.
        displayURL = actualURL.replaceFirst(ENTRY_DIR + "/" + TaxonomyUtil.getLatestTaxonomyVersion(), TOP_TAX);
        try
        {
            displayURL = displayURL.replaceFirst(PathUtil.getDataPath(), "");
        }
        catch (PropertyException e)
        {
            // This fallback takes the data path to be "/data".
            displayURL = displayURL.replaceFirst("/data", "");
        }
        
        return displayURL;
    }
    
    /**
     * Gets the entry URL for a product from a certain user
     * 
     * @param userID
     *            the user who posted the product
     * @param entry
     *            the entry pertaining to the product page
     * @param relative
     *            if true, return part atom path relative to products folder, else return full path
     * @return entry url.
     */
    public static String getEntryPathFromEntry(String userID, Entry entry, boolean relative)
    {
        StringBuffer buffer = new StringBuffer();
        // Same layout as getPathFromEntry but under "/entry/<version>". With cleaned names it
        // matches the folder used by getProductPageUrl, e.g. "/product/entry/3/ugc/u1/acme/p1".
        buffer.append(getProductPagesBaseFolder(relative));
        buffer.append(ENTRY_DIR);
        buffer.append("/");
        buffer.append(TaxonomyUtil.getLatestTaxonomyVersion());
        
        if (userID == null)
        {
            buffer.append("/");
            buffer.append(getFeedName(entry));
        }
        else
        {
            buffer.append(UGC_DIR + "/");
            buffer.append(userID);
        }
        buffer.append("/");
        if (entry.getItem() != null)
        {
            String manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
            if (StringUtil.isEmpty(manufacturer))
            {
                buffer.append(EMPTY);
            }
            else
            {
                buffer.append(StringUtil.getCleanURLString(manufacturer));
            }
            buffer.append("/");
        }
        buffer.append(StringUtil.getCleanURLString(entry.getId()));
        return buffer.toString();
    }
    
    /**
     * @return the product pages base folder
     */
    public static String getProductPagesBaseFolder()
    {
        return getProductPagesBaseFolder(false);
    }
    
    /**
     * @param isRelative
     *            if true, return the relative products folder name
     * @return the product pages base folder
     */
    public static String getProductPagesBaseFolder(boolean isRelative)
    {
        // Relative gives the product dir alone, e.g. "/product"; otherwise the path carries the
        // data dir prefix, e.g. "/data/product".
        return isRelative ? PRODUCT_DIR : PRODUCT_FULL_DIR;
    }
    
    /**
     * @return the path leading to the part atom directory
     */
    public static String getPartAtomBaseDirectory()
    {
        return getPartAtomBaseDirectory(false);
    }
    
    /**
     * @param isRelative
     *            if true, return part atom path relative to products folder, else return full path
     * @return the path leading to the part atom directory
     */
    public static String getPartAtomBaseDirectory(boolean isRelative)
    {
        return getProductPagesBaseFolder(isRelative) + ENTRY_DIR;
    }
    
    /**
     * @param isRelative
     *            if true, return the base directory containing the part atom files along with the current taxonomy
     *            version
     * @return the path leading to the part atom directory
     * @throws PersistenceException
     * @throws FileNotFoundException 
     */
    public static String getPartAtomBaseDirectoryWithTaxonomy(boolean isRelative)
            throws PersistenceException, FileNotFoundException
    {
        // Reads the version from a file and can throw, unlike getPartAtomUgcFolder, which uses
        // getLatestTaxonomyVersion.
        return getPartAtomBaseDirectory(isRelative) + "/"
                + TaxonomyUtil.getLatestTaxonomyVersionFromFile();
    }
    
    /**
     * @return the path leading to the product content directory
     */
    public static String getProductContentBaseDirectory()
    {
        return getProductContentBaseDirectory(false);
    }
    
    /**
     * @param isRelative
     *            if true, return part atom path relative to products folder, else return full path
     * @return the path leading to the product content directory
     */
    public static String getProductContentBaseDirectory(boolean isRelative)
    {
        return getProductPagesBaseFolder(isRelative) + CONTENT_DIR;
    }
    
    /**
     * @return the folder that contains UGC (User-Generated Content) for the latest taxonomy
     */
    public static String getPartAtomUgcFolder()
    {
        return getPartAtomUgcFolder(false);
    }
    
    /**
     * @param isRelative
     *            if true, return part atom path relative to products folder, else return full path
     * @return the base folder that contains UGC (User-Generated Content) for the latest taxonomy
     */
    public static String getPartAtomUgcFolder(boolean isRelative)
    {
        // Example, relative: "/product/entry/3/ugc".
        return getPartAtomBaseDirectory(isRelative) + "/" + TaxonomyUtil.getLatestTaxonomyVersion() + UGC_DIR;
    }
    
    /**
     * Gets the user name from the product page URL
     * 
     * @param productPageUrl
     *            The product page URL
     * @return The user name
     */
    public static String getUserNameFromProductPageUrl(String productPageUrl)
    {
        // We need to convert any windows separator to non-windows separators
        productPageUrl = productPageUrl.replace("\\", "/");
        // The separator swap above runs first, so a null URL throws before this check. Callers
        // must pass a non-null value.
        if (StringUtil.isEmpty(productPageUrl))
        {
            return null;
        }
        // This function assumes that the username is the folder after /ugc. i.e. the product page path
        // is entryDir/taxonomyVersion/ugc/userName/....
        String userName = null;
        // here we have to look for the last index of the ugc folder because when we build the absolute
        // path we use the base folder and this can also contain the string ugc
        int ugcIndex = productPageUrl.lastIndexOf(UGC_DIR);
        if (ugcIndex == -1)
        {
            // Product page url does not conform to the expected pattern
            return userName;
        }
        String relativeUgcPath = productPageUrl.substring(ugcIndex + UGC_DIR.length() + 1);
        // here we are at userName/....
        if (StringUtil.isEmpty(relativeUgcPath) || relativeUgcPath.indexOf("/") == -1)
        {
            // Product page url does not conform to the expected pattern
            return userName;
        }
        // Example: "/product/entry/3/ugc/u1/acme/p1" gives "u1". A URL with nothing after the user
        // folder returns null.
        userName = relativeUgcPath.substring(0, relativeUgcPath.indexOf("/"));
        return userName;
    }
    
    /**
     * @return the title folder prefix on S3
     */
    private static String getTitleBaseDirectory()
    {
        // Always the full path, so title results carry the data dir prefix.
        return getProductPagesBaseFolder() + TITLE_DIR;
    }
    
    /**
     * Manual check only. It prints display URLs for entries in a local part atom file, then the
     * title-derived products of one sample user.
     */
    public static void main(String[] argv)
    {
        try
        {
            String partatom[] = new String[] { "c:/data/partatom/initial/agg_sweets_050908.xml" };
            for (int i = 0; i < partatom.length; ++i)
            {
                XMLEntryReader reader = new XMLEntryReader(partatom[i]);
                
                Entry entry = null;
                
                HashMap<String, String> map = new HashMap<String, String>();
                long totalCount = 0;
                int dupCount = 0;
                while ((entry = reader.readEntry()) != null)
                {
                    String path = getPathFromEntry(entry, true);
                    String p = getDisplayURLFromEntry(entry);
                    if (map.get(path) == null)
                    {
                    }
                    System.out.println(p);
                    ++totalCount;
                }
                System.out.println("##### Total: " + totalCount);
            }
            List<ProductInfo> infoList = ProductUtils.getProductsInfoForUser("testuser");
            for (ProductInfo info : infoList)
            {
                System.out.println(String.format("Time = %s Title = %s  Manufacturer = %s Product URL = %s  Entry ID = %s", info.lastModifiedDate.toString(), info.title, info.manufacturer, info.productUrl,info.entryId));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
}
