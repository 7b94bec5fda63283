/*
 * Resolves per-manufacturer branding for product pages: a logo path, a CSS sheet built from a
 * shared template, a custom script, and display settings read from each manufacturer's
 * assets.properties. Each public method first turns the product page URL into that manufacturer's
 * assets directory. It then reads a property or downloads a file through the default download
 * persistence, which is local or a bucket. Property files are loaded once per path into a timed
 * cache shared by all callers. Download failures are logged and turn into empty strings or default
 * values.
 */
package com.evrinex.seek.common.util;

import com.evrinex.framework.cache.CacheFactory;
import com.evrinex.framework.cache.CacheHashtableTimer;
import com.evrinex.framework.cache.CacheReplacementNONE;
import com.evrinex.framework.cache.ICache;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.FileFactory;
import com.evrinex.framework.persistence.IFileDownloader;
import com.evrinex.framework.util.IOUtils;
import com.evrinex.framework.util.Properties;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AssetManager
{
    //below sections are used to choose display order in product page
    public static final String THUMBNAIL_SECTION = "thumb";
    /**
     * Section names that may appear in the comma-separated list returned by getSectionsToDisplay.
     */
    public static final String PROVIDED_BY_SECTION = "providedBy";
    public static final String ATTRIBUTE_SECTION = "attributes";
    public static final String DOWNLOADPANE_SECTION = "downloadPane";
    public static final String ALL_SECTIONS = "all";

    private static final String AUTODESK_COMMON = "Autodesk-Common";
    
    private static final String LOGO_PROPERTY = "com.evrinex.asset.logo";
    private static final String CSS_TEMPLATE = "customproduct.css";
    
    private static final String POWERED_BY_SEEK_VISIBLE_PROPERTY = "com.evrinex.asset.poweredBySeek.visible";
    private static final String PRODUCT_CATEGORY_VISIBLE_PROPERTY = "com.evrinex.asset.productCategory.visible";
    private static final String PRODUCT_MANUFLINK_VISIBLE_PROPERTY = "com.evrinex.asset.manufLink.visible";
    private static final String PRODUCT_SOURCELOGO_VISIBLE_PROPERTY = "com.evrinex.asset.sourceLogo.visible";
    
    private static final String VIEWER_TOP_GRADIENT = "com.evrinex.asset.seekviewer.gradient.top.color";
    private static final String VIEWER_BOTTOM_GRADIENT = "com.evrinex.asset.seekviewer.gradient.bottom.color";
    
    private static final String SECTION_TO_DISPLAY = "com.evrinex.asset.sectionToDisplay";
    private static final String SHOW_POPUPS_ON_DOWNLOADPANE = "com.evrinex.asset.downloadpane.showPopups";
    
    // the assets folder sits below the content dir
    private static final String ASSETS_DIR_NAME = "/assets";
    /**
     * With the default content dir this is "/content/assets"; the data dir is prepended later only
     * for absolute paths.
     */
    private static final String ASSETS_DIR_COMPLETE_PATH = PropertiesManager.getProperties().getProperty("com.evrinex.content.dir", "/content") + ASSETS_DIR_NAME;
    private static final String ASSETS_PROPERTIES_FILE_NAME = "assets.properties";
    private static final String CUSTOM_JAVASCRIPT_FILE_NAME = "custom.js";
    
    /**
     * Bucket handed to every downloader and used to build the remote file host in
     * getDownloadFileHost.
     */
    private static final String ASSETS_BUCKET_NAME = PropertiesManager.getProperties().getProperty("com.evrinex.seek.common.util.asset.bucket", "autodesk-content-maufacturer-assets");
    /**
     * The leading dot lets the value be appended straight after the bucket name, giving
     * "<bucket>.s3.amazonaws.com" with the default.
     */
    private static final String AMAZON_S3_DOMAIN = "." + PropertiesManager.getProperties().getProperty("com.evrinex.aws.s3.url", "s3.amazonaws.com");
    
    private static final Logger LOGGER = Logger.getLogger(AssetManager.class);
    private static ICache assetPropertiesCache = null;
    /**
     * The property is in minutes; with the default of 60 this is 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long ASSET_PROPERTIES_CACHE_EXPIRY_PERIOD_IN_MILLISECONDS = PropertiesManager.getProperties().getLongProperty("com.evrinex.seek.common.util.asset.cache.expiry.min", 60) * 60 * 1000;
    
    static
    {
        try
        {
            // Entries expire after the period above, so edits to a manufacturer's
            // assets.properties are picked up once the cached copy times out.
            assetPropertiesCache = CacheFactory.create(new CacheReplacementNONE(), 100, "HashtableTimer", new CacheHashtableTimer.TimerCacheCreationArgs (ASSET_PROPERTIES_CACHE_EXPIRY_PERIOD_IN_MILLISECONDS, 0));
        }
        catch (Exception e)
        {
            LOGGER.warn("Could not create timer based cache. So asset properties for manufacturers won't be cached ", e);
            // A null cache makes getAssetProperties download the property file on every call.
            assetPropertiesCache = null;
        }
    }
    
    /**
     * Get's manufacturers logo for the given product.
     * @param prodPageUrl eg: /product/latest/agg/acme/Acme-Industries/1000
     * @return file host + manufacturer assets dir + logo file name, or an empty string
     */
    public static String getLogo(String prodPageUrl)
    {
        // Figure out the file persistence name for the default installation method (i.e. where the files are stored
        // like S3 or filesystem)
        String fileHost = getDownloadFileHost();
        
        String manufAssetDir = getManufacturerAssetsDirectory(prodPageUrl, StringUtil.isEmpty(fileHost));
        String logo = getAssetPropertyFromProductPage(prodPageUrl, LOGO_PROPERTY);
        
        // Both a manufacturer and a logo property are required; otherwise the caller gets ""
        // rather than a partial URL.
        if (!StringUtil.isEmpty(manufAssetDir) && !StringUtil.isEmpty(logo))
        {
            return fileHost + manufAssetDir + "/" + logo;
        }
        else
        {
            return "";
        }
    }
    
    public static String getCss(String prodPageUrl)
    {
        // Fills the shared CSS template by replacing each "com.evrinex.asset." property name found
        // in the text with its value. The manufacturer's value is used when it defines the key,
        // otherwise the global default.
        String manufacturerAssetsDir = getManufacturerAssetsDirectory(prodPageUrl, false);
        String cssTemplate = getCommonTextAsset(CSS_TEMPLATE);

        String manufacturerAssetPropertiesFilePath = manufacturerAssetsDir + "/" + ASSETS_PROPERTIES_FILE_NAME;
        
        Properties manufAssetProps = getAssetProperties(manufacturerAssetPropertiesFilePath);
        Properties defaultAssetProps = PropertiesManager.getProperties();
        
        List<String> manufAssetPropertyNames = manufAssetProps.getPropertyNames("com.evrinex.asset.");
        List<String> defAssetPropertyNames = defaultAssetProps.getPropertyNames("com.evrinex.asset.");

        // Only keys defined in the global properties are substituted; a key set only by the
        // manufacturer never reaches the template.
        for (String key : defAssetPropertyNames)
        {
            String value = defaultAssetProps.getProperty(key);
            
            if (manufAssetPropertyNames.contains(key))
            {
                value = manufAssetProps.getProperty(key);
            }
                
            // replace reads the key as literal text, so each '.' matches only a dot.
            // It reads the value as literal text, so '$' and '\' in a value are not special.
            cssTemplate = cssTemplate.replace(key, value);
        }
        
        return cssTemplate;
    }
    
    public static String getJavaScript(String prodPageUrl)
    {
        String manufacturerAssetsDir = getManufacturerAssetsDirectory(prodPageUrl, false);
        byte[] data = null;
        
        try
        {
            // Downloads the manufacturer's custom.js from the default store and returns it as
            // text.
            IFileDownloader downloader = FileFactory.getDownloaderInstance(FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER), ASSETS_BUCKET_NAME);
            data = downloader.download(manufacturerAssetsDir + "/" + CUSTOM_JAVASCRIPT_FILE_NAME);
        } 
        catch (FileNotFoundException fne)
        {
            // A missing custom.js is an expected case, so it is logged at info level and yields
            // "".
            LOGGER.info("Custom javascript is not defined", fne);
            return "";
        }
        catch (PersistenceException pe)
        {
            LOGGER.warn("Could not download custom js file", pe);
            return "";
        }
        
        if (data != null && data.length > 0)
        {
            String jsStr="";

            try
            {
                // Decoded as UTF-8, unlike getCommonTextAsset, which uses the platform default
                // charset.
                jsStr = new String(data, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                jsStr = new String(data);
            }
            
            return jsStr;
        }
        else
        {
            LOGGER.info("Custom javascript file is empty. Assets dir = " + manufacturerAssetsDir);
            return "";
        }
    }
    
    public static boolean getIsPoweredBySeekVisible(String prodPageUrl)
    {
        // Visible unless the manufacturer sets the property. Boolean.parseBoolean is true only for
        // "true" in any case, so a value such as "yes" hides the element.
        boolean isPBSVisible = true;
        String isVisible = getAssetPropertyFromProductPage(prodPageUrl, POWERED_BY_SEEK_VISIBLE_PROPERTY);
        
        if (!StringUtil.isEmpty(isVisible))
        {
            isPBSVisible = Boolean.parseBoolean(isVisible);
        }
        
        return isPBSVisible;
    }
    
    public static boolean getIsProductCategoryVisible(String prodPageUrl)
    {
        // Defaults to visible; any non-empty value other than "true" (any case) hides the
        // category.
        boolean isProdCatVisible = true;
        String isVisible = getAssetPropertyFromProductPage(prodPageUrl, PRODUCT_CATEGORY_VISIBLE_PROPERTY);
        
        if (!StringUtil.isEmpty(isVisible))
        {
            isProdCatVisible = Boolean.parseBoolean(isVisible);
        }
        
        return isProdCatVisible;
    }
    
    public static boolean getIsManufLinkVisible(String prodPageUrl)
    {
        // Defaults to visible; any non-empty value other than "true" (any case) hides the
        // manufacturer link.
        boolean isManufLinkVisible = true;
        String isVisible = getAssetPropertyFromProductPage(prodPageUrl, PRODUCT_MANUFLINK_VISIBLE_PROPERTY);
        
        if (!StringUtil.isEmpty(isVisible))
        {
            isManufLinkVisible = Boolean.parseBoolean(isVisible);
        }
        
        return isManufLinkVisible;
    }
    
    public static boolean getIsSourceLogoVisible(String prodPageUrl)
    {
        // Defaults to visible; any non-empty value other than "true" (any case) hides the source
        // logo.
        boolean isSourceLogoVisible = true;
        String isVisible = getAssetPropertyFromProductPage(prodPageUrl, PRODUCT_SOURCELOGO_VISIBLE_PROPERTY);
        
        if (!StringUtil.isEmpty(isVisible))
        {
            isSourceLogoVisible = Boolean.parseBoolean(isVisible);
        }
        
        return isSourceLogoVisible;
    }
    
    /**
     * Gets a Map containing top and bottom gradient colors 
     * @param prodPageUrl
     * @return Map <String, String> - key( TopColor / BottomColor ) value (Hex color)
     */
    public static Map<String, String> getViewerProperties(String prodPageUrl)
    {
        Map<String, String> viewerProperties = new HashMap<String, String>();
        String gradientTopColor = getAssetPropertyFromProductPage(prodPageUrl, VIEWER_TOP_GRADIENT);
        String gradientBottomColor = getAssetPropertyFromProductPage(prodPageUrl, VIEWER_BOTTOM_GRADIENT);
        
        // Both colors must be set; if only one is, the map stays empty, so callers never get half
        // a gradient.
        if (!StringUtil.isEmpty(gradientTopColor) && !StringUtil.isEmpty(gradientBottomColor))
        {
            viewerProperties.put("TopColor", gradientTopColor);
            viewerProperties.put("BottomColor", gradientBottomColor);
        }
        
        return viewerProperties;
    }
    
    /**
     * Can be used to hide / change display order of product page tab sections including 'Downloads'
     * @param prodPageUrl
     * @return String - comma separated string representing section order, sections are represented as specified above
     */
    public static String getSectionsToDisplay(String prodPageUrl)
    {
        // Returns the raw property text unparsed, or "" when there is no manufacturer or URL.
        return getAssetPropertyFromProductPage(prodPageUrl, SECTION_TO_DISPLAY);
    }
    
    /**
     * Whether all the popups (e.g Prerequisites, contextualLabel) should be shown on the download pane
     * @param prodPageUrl
     * @return boolean
     */
    public static boolean canShowPopupsOnDownloadPane(String prodPageUrl)
    {
        // Unlike the visibility flags, this defaults to false, so popups appear only when the
        // property is "true".
        boolean showPopups = false;
        String isVisible = getAssetPropertyFromProductPage(prodPageUrl, SHOW_POPUPS_ON_DOWNLOADPANE);
        
        if (!StringUtil.isEmpty(isVisible))
        {
            showPopups = Boolean.parseBoolean(isVisible);
        }
        
        return showPopups;
    }
    
    private static String getDownloadFileHost()
    {
        String fileHost = "";
        // Starts at LOCAL so a failure to read the configured type still yields a usable, empty
        // host.
        FileFactory.PersistenceType persistenceType = FileFactory.PersistenceType.LOCAL;
        
        try
        {
            persistenceType = FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER);
        }
        catch (PersistenceException pe)
        {
            LOGGER.warn("Exception caught while getting default persistence type. Defaulting to LOCAL", pe);
        }
        
        switch (persistenceType)
        {
        case LOCAL:
            fileHost = "";
        break;
        default:
            // All other persistence types like the Amazon S3
            fileHost = "http://" + ASSETS_BUCKET_NAME + AMAZON_S3_DOMAIN;
        }
        
        return fileHost;
    }
    
    /**
     * Looks up one property in the manufacturer's assets.properties. It returns "" when the URL or
     * name is empty or the URL yields no manufacturer.
     */
    private static String getAssetPropertyFromProductPage(String prodPageUrl, String assetPropertyName) 
    {
        String assetProperty = "";
        
        if(!StringUtil.isEmpty(prodPageUrl) && !StringUtil.isEmpty(assetPropertyName))
        {
            String assetPropertyFilePath = null;
            String manufacturerAssetsDir = null;
            
            //this will return something like <data dir><content dir>/assets/<manufacturer>
            manufacturerAssetsDir = getManufacturerAssetsDirectory(prodPageUrl, false);
            
            if (!StringUtil.isEmpty(manufacturerAssetsDir))
            {
                assetPropertyFilePath = manufacturerAssetsDir + "/" + ASSETS_PROPERTIES_FILE_NAME;
                assetProperty = getAssetProperty(assetPropertyFilePath, assetPropertyName);
            }
        }
        
        return assetProperty;
    }
    
    /**
     * Returns the property set for a path, from the cache when present, otherwise by downloading
     * and parsing the file.
     */
    private static Properties getAssetProperties(String assetPropertyFilePath)
    {
        Properties assetProperties = null;
        
        if(!StringUtil.isEmpty(assetPropertyFilePath))
        {
            if (assetPropertiesCache != null)
            {
                //properties would be available in cache only if download is successful, so no danger of handling a zero byte properties file.
                assetProperties = (Properties)assetPropertiesCache.get(assetPropertyFilePath);
            }
            
            if (assetProperties == null) 
            {
                IFileDownloader downloader = null;
                // The empty set is created before the download, so a failed read returns it, or
                // whatever loaded before the error, instead of null.
                assetProperties = new Properties();
                InputStream propertyStream = null;
                
                try
                {
                    downloader = FileFactory.getDownloaderInstance(FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER), 
                            ASSETS_BUCKET_NAME);
                    
                    propertyStream = downloader.downloadAsStream(assetPropertyFilePath);
                    assetProperties.load(propertyStream);
                    
                    // Caching happens only after load succeeds, so a failed read is retried on the
                    // next call instead of being pinned for the expiry period.
                    if (assetPropertiesCache != null)
                    {
                        synchronized (AssetManager.class)
                        {
                            assetPropertiesCache.set(assetPropertyFilePath, assetProperties);
                        }
                    }
                }
                catch (PersistenceException pe)
                {
                    LOGGER.error("Exception caught while reading asset properties at " + assetPropertyFilePath, pe);
                }
                catch(IOException ioe)
                {
                    LOGGER.error("Exception caught while reading asset properties at " + assetPropertyFilePath, ioe);
                }
                finally
                {
                    // Runs on success and failure alike, so the downloaded stream is released
                    // either way.
                    IOUtils.close(propertyStream);
                }
            }
            
        }
        
        return assetProperties;
    }
    
    private static String getAssetProperty(String assetPropertyFilePath, String assetPropertyName) 
    {
        String assetProperty = "";
        
        if(!StringUtil.isEmpty(assetPropertyFilePath) && !StringUtil.isEmpty(assetPropertyName))
        {
            Properties assetProperties = getAssetProperties(assetPropertyFilePath);
        
            if (assetProperties != null)
            {
                assetProperty = assetProperties.getProperty(assetPropertyName);
            }
            else
            {
                LOGGER.warn("No properties found at " + assetPropertyFilePath);
            }
        }
        
        return assetProperty;
    }
    
    private static String getCommonAssetsDirectory()
    {
        String commonAssetsDir = "";
        // With defaults this yields "/data/content/assets/" followed by the shared common folder
        // name.
        commonAssetsDir += PropertiesManager.getProperties().getProperty("com.evrinex.data.dir", "/data");
        
        commonAssetsDir += ASSETS_DIR_COMPLETE_PATH + "/" + AUTODESK_COMMON;
        
        return commonAssetsDir;
    }
    
    private static String getCommonTextAsset(String assetFilePath)
    {
        String data= "";
        
        if (!StringUtil.isEmpty(assetFilePath))
        {
            IFileDownloader downloader = null;
            
            try
            {
                downloader = FileFactory.getDownloaderInstance(FileFactory.getDefaultPersitenceType(FileFactory.WayType.DOWNLOADER), 
                        ASSETS_BUCKET_NAME);
                // Bytes are decoded with the platform default charset.
                data = new String(downloader.download(getCommonAssetsDirectory() + "/" + assetFilePath));
                
            }
            catch (PersistenceException pe)
            {
                // Errors are logged and the method returns "", so getCss then has an empty
                // template to fill.
                LOGGER.error("Exception caught while reading asset properties at " + assetFilePath, pe);
            }
            catch(IOException ioe)
            {
                LOGGER.error("Exception caught while reading asset properties at " + assetFilePath, ioe);
            }
        }
        
        return data;
    }
    
    /**
     * 
     * @param prodPageUrl eg: /product/latest/agg/acme/Acme-Industries/1000
     * @return the manufacturer's assets directory, below the data dir unless relative; empty if no manufacturer is found
     */
    private static String getManufacturerAssetsDirectory(String prodPageUrl, boolean relative)
    {
        String manufAssetsDir = "";
        // The manufacturer folder name comes from the URL; without one, every caller gets "" and
        // treats the asset as absent.
        String mnfrDirName = ProductUtils.getManufacturerNameFromProductPageUrl(prodPageUrl);

        if (StringUtil.isEmpty(mnfrDirName))
        {
            return manufAssetsDir;
        }
        
        if (!relative)
        {
            // Absolute paths get the data dir in front: "/data/content/assets/<manufacturer>" with
            // defaults, against "/content/assets/<manufacturer>" when relative.
            manufAssetsDir += PropertiesManager.getProperties().getProperty("com.evrinex.data.dir", "/data");
        }
        manufAssetsDir = manufAssetsDir + ASSETS_DIR_COMPLETE_PATH + "/" + mnfrDirName;
        
        return manufAssetsDir;
    }

    /**
     * Runs the lookups for two sample product URLs and discards their results; only "done" is
     * printed.
     */
    public static void main(String[] args) 
    {
        getLogo("/product/latest/agg/acme/Acme-Industries/1000");
        getCss("/product/latest/agg/acme/Acme-Industries/1000");
        getManufacturerAssetsDirectory("/product/latest/agg/acme/Acme-Industries/1000", false);
        getCommonAssetsDirectory();
        getCommonTextAsset(CSS_TEMPLATE);

        getCss("/product/latest/agg/globex/Globex/10189");
        System.out.println("done");
    }
}
