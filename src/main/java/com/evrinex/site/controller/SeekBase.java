/*
 * Base controller for the search pages that works out the product id and the file-type filter for
 * a request and keeps both in cookies. getProductID reads the prodid parameter and falls back to a
 * configured default or to the prodid cookie. It then sets the "filters" cookie from request
 * parameters, from the product-to-filter map or from the existing cookie.
 * shouldResetFileTypeFilter, assumeFromACAD and createFiltersCookie are its helpers, and the
 * static configuration read at class load is shared with subclasses. handleRequest short-circuits
 * to a redirect view when the Host header matches the configured redirect server.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class SeekBase extends BaseController {
    static final String CONTENT_UUID_COOKIE = "autodesk.cs.uuid";
    
    public static final String CONTENT_SEARCH_PROD_ID = "prodid";

    static final String CONTENT_SEARCH_DEFAULT_PROD_ID = "com.evrinex.site.default.prod.id";

    /**
     * Read once at class load and trimmed; handleRequest compares it to the Host header ignoring
     * case.
     */
    static final String CONTENT_SEARCH_SITE_REDIRECT_FROM_SERVER = PropertiesManager.getProperties().getProperty(
        "com.evrinex.site.redirect.from.server", "").trim();

    /**
     * Shared random source, used by SeekMain.getRandomImage to pick a banner.
     */
    static Random random = new Random();

    public static final String DEFAULT_QUERY_STR = "DEFAULT_QUERY_STR";
    
    /**
     * Lifetime in seconds of the filters cookie, 1800, applied by createFiltersCookie.
     */
    public static final int COOKIE_AUTODESK_FILTERS_MAX_AGE = 30 * 60; // 30 minutes
    
    /**
     * Maps a product id substring to a filter value, and getProductID uses the first key found
     * inside the lowercased product id. It is built from one property by StringUtil.stringToMap
     * with "|" and ";" as separators.
     */
    public final static Map<String, String> productToFilter = StringUtil.stringToMap(PropertiesManager.getProperties().getProperty("com.evrinex.site.prodid.to.filter", ""), "|", ";");


    public SeekBase(String page) {
        super(page);
    }

    public SeekBase(String page, String pageName) {
        super(page, pageName);
    }

    String getProductID(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	Cookie contentSearchProdCookie = getCookie(request, "autodesk.contentsearch.prodid");
    	
        String prodId = request.getParameter(CONTENT_SEARCH_PROD_ID);
        // The configured default product applies only when neither the parameter nor the prodid
        // cookie supplies a value and the referer points at the configured host.
        if(StringUtil.isEmpty(prodId) && (contentSearchProdCookie == null || StringUtil.isEmpty(contentSearchProdCookie.getValue()))
        	&& assumeFromACAD(request)){
        	prodId = PropertiesManager.getProperties().getProperty(CONTENT_SEARCH_DEFAULT_PROD_ID);
        }
        
        if (!StringUtil.isEmpty(prodId)) {
            // A value from the parameter or the default is written back URL-encoded, so later
            // requests without prodid reuse it; unlike the filters cookie, this one sets no path
            // or max age.
            response.addCookie(new Cookie("autodesk.contentsearch.prodid", URLEncoder.encode(prodId, "UTF-8")));
        }    
        else if (contentSearchProdCookie != null && !StringUtil.isEmpty(contentSearchProdCookie.getValue())) {
        	// Cookie values were URL-encoded when set, so they are decoded before use.
        	prodId = URLDecoder.decode(contentSearchProdCookie.getValue(), "UTF-8");
        }
                
        Cookie filtersCookie = getCookie(request, "filters");
		
        String fileFormat = request.getParameter("ftCombo");
        boolean showSourceFormat = false;  
        // ftCombo counts as true only for the string "true" in any case; any other or absent value
        // keeps the normal filter logic.
        showSourceFormat = (!StringUtil.isEmpty(fileFormat) && Boolean.parseBoolean(fileFormat))? true: false;
		
		if (!showSourceFormat) {
			if (!StringUtil.isEmpty(prodId)) {
			    // The returned id is lowercased only on this path; with ftCombo true it comes back
			    // as given.
			    prodId = prodId.toLowerCase();
			    String globaldd = request.getParameter("globaldd");
			    
			    // resetft=true replaces any globaldd value with option a.
			    if(shouldResetFileTypeFilter(request)){
			    	globaldd = "globaldropdown.option.a";
			    }
			    
				if (StringUtil.isEmpty(globaldd)) {
					// A mapped filter applies only when the request carries no filters cookie, so
					// an earlier choice wins. Example: with map {abc=opt}, prodid "ABC2010"
					// lowercases to "abc2010", which contains "abc", so the cookie becomes "opt"
					// and the loop stops at that first match.
					if (productToFilter != null && !productToFilter.isEmpty() && filtersCookie == null) {
						for (String id : productToFilter.keySet()) {
							if (prodId.contains(id)) {
								filtersCookie = createFiltersCookie(URLEncoder.encode(productToFilter.get(id), "UTF-8"));
								response.addCookie(filtersCookie);
								break;
							}
						}
					}
				}
				else {
					filtersCookie = createFiltersCookie(globaldd);
					response.addCookie(filtersCookie);
				}
			}
			else if (filtersCookie != null && !shouldResetFileTypeFilter(request)){
				filtersCookie = createFiltersCookie(filtersCookie.getValue());
				response.addCookie(filtersCookie);
			}
			else{
				// Default filter when there is no product id and either no cookie or a reset
				// request.
				filtersCookie = createFiltersCookie(URLEncoder.encode("globaldropdown.option.a", "UTF-8"));
				response.addCookie(filtersCookie);
			}
		}
        else{
        	// With ftCombo true, the filters cookie changes only when globaldd is supplied.
        	String globaldd = request.getParameter("globaldd");
        	if(!StringUtil.isEmpty(globaldd)){
        		filtersCookie = createFiltersCookie(globaldd);
        		response.addCookie(filtersCookie);
        	}
        }

        return prodId;
    }
    
    /**
     * True only when resetft is present and parses as true, case-insensitively; an absent or
     * different value gives false.
     */
    protected static boolean shouldResetFileTypeFilter(HttpServletRequest request){
    	String resetFt = request.getParameter("resetft");
    	if(!StringUtil.isEmpty(resetFt)){
    		return Boolean.parseBoolean(resetFt);
    	}
    	
    	return false;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String requestHostName = request.getHeader("host");
    	        
        // Requests for the redirect host get the redirect view at once and skip the base
        // controller's handling.
        if (SeekBase.CONTENT_SEARCH_SITE_REDIRECT_FROM_SERVER.equalsIgnoreCase(requestHostName)){
            return new ModelAndView("site/redirect" + getVersion(request));
        }

        super.handleRequest(request, response);
        return new ModelAndView(getPage(request));
    }
    
    /**
     * True when the lowercased referer contains the configured redirect host; a missing referer
     * gives false.
     */
    private boolean assumeFromACAD(HttpServletRequest request){
    	//default site logic
    	String referrerURL = request.getHeader("referer");
    	
        if (!StringUtil.isEmpty(referrerURL)) {
        	referrerURL = referrerURL.toLowerCase();

        	if (referrerURL.contains(PropertiesManager.getProperties().getProperty("com.evrinex.site.redirect.from.server", "contentsearch.example"))){
        		return true;
        	}
        } 

        return false;
    }
    
    /**
     * Path "/" makes the cookie visible to every page of the site.
     */
    private Cookie createFiltersCookie(String value){ 
    	Cookie cookie = new Cookie("filters", value);
    	cookie.setPath("/");
    	cookie.setMaxAge(COOKIE_AUTODESK_FILTERS_MAX_AGE);
    	
    	return cookie;
    }
    
}
