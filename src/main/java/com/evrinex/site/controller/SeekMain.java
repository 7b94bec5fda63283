/*
 * Controller for the search home page. handleRequest runs the SeekBase handling and loads the
 * quick-links feed into the request. For certain request URLs and product ids it then sets library
 * locale data, updates the product and filter cookies and returns a redirect view. Otherwise it
 * records a home-page metric and renders the configured page. The static block fills
 * globalDropdownOptionsList from configuration at class load, getRandomImage picks a banner from a
 * feed for callers, and the SEO getters return fixed values.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.rss.RSSUtils;
import com.evrinex.framework.rss.xml.atom10.Atom10Entry;
import com.evrinex.framework.rss.xml.atom10.Atom10Feed;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.MetricType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class SeekMain extends SeekBase {
    /**
     * Fallback banner image and link, used by getRandomImage when reading the banner feed throws.
     */
    private static final String DEFAULT_BANNER_SRC = PropertiesManager.getProperties().getProperty(
        "com.evrinex.site.banner.default.src",
        "http://cdn.example/data/content/assets/banner/sample_banner.png");

    private static final String DEFAULT_BANNER_URL = PropertiesManager
        .getProperties()
        .getProperty(
            "com.evrinex.site.banner.default.url",
            "/search.htm#query=search%5Eupdate%5Equery%253Dsample%253BDmanufacturer%253Asample+vendor+inc%3Bsource%3DBANNER");

    private static final Logger LOGGER = Logger.getLogger(SeekMain.class);

    /**
     * Sorted by property name, and each value is the text before the first ";" of that property's
     * value; it is filled once by the static block.
     */
    public static final TreeMap globalDropdownOptionsList = new TreeMap();
    public static final String LOCALE_ATTRIBUTE = "locale";
    public static final String LIBRARY_TO_URL_SUFFIX_ATTRIBUTE = "libraryToURLSuffix";

    private static final String GLOBALDROPDOWN_PATTERN = "globaldropdown.option.";
    
    /**
     * Split on ";" from one property; getLibraryToURLSuffix needs a configured value for each
     * entry.
     */
    private static final String[] LIBRARY_CATEGORY_TYPES = StringUtil.stringToArray(PropertiesManager
                .getProperties().getProperty("com.evrinex.library.category.types"), ";");
    private static final String LIBRARY_LANDING_URL_BASE = PropertiesManager.getProperties().getProperty(
            "com.evrinex.library.landing", "/localeTaxBrowse.htm?category=");

    
    static {
    	// Any exception while reading properties is logged and leaves the map with the entries
    	// added so far.
    	try{
    		List<String> globalDropdownOptions = PropertiesManager.getProperties().getPropertyNames(GLOBALDROPDOWN_PATTERN);
    		if(globalDropdownOptions != null && !globalDropdownOptions.isEmpty()){
    			for(String strGlobalDropdownEntry: globalDropdownOptions){
    				// Example: a property globaldropdown.option.b with value "Images;x" adds key
    				// globaldropdown.option.b with value "Images".
    				if(!StringUtil.isEmpty(strGlobalDropdownEntry) && strGlobalDropdownEntry.startsWith(GLOBALDROPDOWN_PATTERN)){
    					String[] valueOption = PropertiesManager.getProperties().getProperty(strGlobalDropdownEntry).split(";");
    					if(valueOption != null){
    						globalDropdownOptionsList.put(strGlobalDropdownEntry, valueOption[0]);
    					}
    				}
    			}
   			}
    	}catch(Exception e){
    		LOGGER.error(e);
    	}
    }
    
    public SeekMain(String page) {
        super(page);
    }

    public SeekMain(String page, String pageName) {
        super(page, pageName);
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The view returned by SeekBase is discarded; only its side effects apply here.
        super.handleRequest(request, response);

        Atom10Feed quickLinkAtom10 = RSSUtils.getAtom10FeedObject("quicklinks/quicklinks.atom");
        request.setAttribute("quicklinks", quickLinkAtom10);

        // Requests to this host get the redirect view. setLibraryInformation and getProductID run
        // first, so the locale attributes and the product and filter cookies are in place for that
        // view, and no metric is recorded on this path.
        if (request.getRequestURL().indexOf("contentsearch.example") != -1) {
            setLibraryInformation(request);
            getProductID(request, response);
            return new ModelAndView("site/redirect" + getVersion(request));
        }
        else if (request.getRequestURL().indexOf("seek.example") != -1 && request.getParameter("prodid") != null 
                && request.getParameter("prodid").indexOf("2009") == -1) {
            if ((request.getParameter("prodid").toLowerCase().indexOf("acad") != -1) || (request.getParameter("prodid").toLowerCase().indexOf("revit") != -1)) {
                setLibraryInformation(request);
                getProductID(request, response);
                return new ModelAndView("site/redirect" + getVersion(request));
            }
        }

        //for unavailable page, should not be counted.
        if(!request.getRequestURI().startsWith("/unavailable.htm")){
        	recordMetrics(request, response);
        }

        return new ModelAndView(getPage(request));
    }

    void recordMetrics(HttpServletRequest request, HttpServletResponse response){

        // Browser prefetch requests, marked by the X-Moz header, are not recorded.
        String moz = request.getHeader("X-Moz");
        if (moz != null && moz.equals("prefetch")){
            return;
        }
        
        try {
            Metric metric = new Metric(MetricType.SEEK_HOME);
            
            WebContext wc = new WebContext(request);
            // getProductID also sets the product and filter cookies on the response, so this step
            // has effects beyond the metric.
            String prodid = getProductID(request, response);
            wc.setProdid(prodid);
            
            String uuid = wc.getUuid();
            // A visitor without a uuid gets a new random one, stored in a cookie so later visits
            // reuse it.
            if(StringUtil.isEmpty(uuid)){
            	uuid = UUID.randomUUID().toString();
            	wc.setUuid(uuid);
            	setNeverExpiredCookie(request, response, CONTENT_UUID_COOKIE, uuid);
            }
            
            String uid = wc.getUid(); 
            if(StringUtil.isEmpty(uid)){
            	// Falls back to the controller's own uid when the request context has none.
            	uid = this.getUid();
            	wc.setUid(uid);
            }            

            // record runs between the push and the pop, so it sees this request's context.
            MetricLogger.pushContext(wc);
            metric.record();
            MetricLogger.popContext();
            
        } catch (Exception e) {
            LOGGER.error(e);
        }

    }
    
    /**
     * Determines page locale and appropriate library landing URL suffix
     * @param request
     */
    private void setLibraryInformation(HttpServletRequest request)
    {
        String locale = null;
        Map libraryToURLSuffix = null;
        
        boolean initialized = false;
        
        // The servlet container takes this from Accept-Language, or uses its default locale.
        Locale pageLocale = request.getLocale();
        if( pageLocale != null )
        {
            initialized = true;
            
            // Example: Locale en_US gives "en-us", and a locale without a country gives "en-".
            locale = pageLocale.getLanguage() + "-" + pageLocale.getCountry().toLowerCase();
            libraryToURLSuffix = getLibraryToURLSuffix(locale);
            
            // Check if initialization had problems
            if( libraryToURLSuffix == null )
                initialized = false;
        }
        
        // A locale with any missing category mapping falls back to DEFAULT_LOCALE.
        if( !initialized )
        {
            // Setup to default locale
            locale = DEFAULT_LOCALE;
            libraryToURLSuffix = getLibraryToURLSuffix(locale);
        }
        
        // If the default locale also lacks mappings, neither attribute is set.
        if (libraryToURLSuffix != null) 
        {
            request.setAttribute(LOCALE_ATTRIBUTE, locale);
            request.setAttribute(LIBRARY_TO_URL_SUFFIX_ATTRIBUTE, libraryToURLSuffix);
        }
    }
    
    /**
     * Maps each category type to the landing base plus that locale's category value. It returns
     * null if no types are configured or if any one type has no value for this locale. Example:
     * with the default base and a value of "42", the entry becomes
     * "/localeTaxBrowse.htm?category=42".
     */
    private Map getLibraryToURLSuffix(String locale)
    {
        if( LIBRARY_CATEGORY_TYPES == null || LIBRARY_CATEGORY_TYPES.length <= 0 )
        {
            LOGGER.warn("Library category types are not set.");
            return null;
        }
        
        Map libraryToURLSuffix = new HashMap();
        for( int i = 0; i < LIBRARY_CATEGORY_TYPES.length; i++ )
        {
            String category = PropertiesManager.getProperties().getProperty(
                    "com.evrinex.library.category." + locale + "."
                            + StringUtil.prepareAsPropertyKey(LIBRARY_CATEGORY_TYPES[i]));
            if( StringUtil.isEmpty(category) )
                return null;
            
            libraryToURLSuffix.put(LIBRARY_CATEGORY_TYPES[i], LIBRARY_LANDING_URL_BASE + category);
        }
        
        return libraryToURLSuffix;
    }
    
    /**
     * Returns {image src, link href, index as text} for a random entry of the banner feed; if
     * loading or reading the feed throws, the configured default banner and index "0" are returned
     * instead.
     */
    public static String[] getRandomImage() {
        String[] url = new String[3];
        boolean isSuccessful = true;

        try {
            Atom10Feed bannerAtom10 = RSSUtils.getAtom10FeedObject("banners/banners.atom");

            List<Atom10Entry> banners = bannerAtom10.entries;
            int count = banners.size();
            if (count > 0) {
                // nextInt(count) gives 0 to count-1, so with 3 banners an index of 2 picks the
                // last one.
                int which = random.nextInt(count);
                Atom10Entry entry = banners.get(which);
                url[0] = entry.content.img.src;
                // Only the first link of the entry is used.
                url[1] = entry.links.get(0).href;
                url[2] = String.valueOf(which);
            }
        } catch (Exception e) {
            LOGGER.error(e);
            isSuccessful = false;
        }

        if (!isSuccessful) {
            url[0] = DEFAULT_BANNER_SRC;
            url[1] = DEFAULT_BANNER_URL;
            url[2] = String.valueOf(0);
        }

        return url;
    }
    
    /**
     * The SEO getters ignore their argument and return the shared constants.
     */
    @Override
    public String getTitle(Object object)
    {
        return SEO_PAGE_TITLE;
    }

    @Override
    public String getDescription(Object object)
    {
        return SEO_META_DESCRIPTION;
    }

    @Override
    public String getKeywords(Object object)
    {
        return SEO_META_KEYWORDS;
    }
}
