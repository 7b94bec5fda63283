/*
 * Runs a product search scoped to a category taken from the request path. The path yields a
 * category name and an optional type, which queryReslover folds into the search query and
 * parseFilters adds as a category filter; the SEO title, description and keywords are built from
 * the same pair. Two static maps, filled once at class load from properties, translate between
 * category types and display names and are shared by every instance.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.util.SearchUtil;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CategorySearchResults extends SearchResults 
{
	private static final Logger LOGGER = Logger.getLogger(CategorySearchResults.class);
	
	private static final String CATEGORY_TYPES_PROPERTY = "category_types";
	
	/**
	 * Maps display name to type; if two types share a display name, the later one in the property
	 * list wins here.
	 */
	private static final Map<String, String> catDisplayName2TypeMapping;
	private static final Map<String, String> catType2DisplayNameMapping;
	/**
	 * Reads a semicolon-separated type list from category_types and, for each type, its display
	 * name from category_types_ plus the type made into a property key; a type with no such
	 * property maps to null.
	 */
	static
	{
		catDisplayName2TypeMapping = new HashMap<String, String>();
		catType2DisplayNameMapping = new HashMap<String, String>();
		String catTypes = PropertiesManager.getProperties().getProperty(CATEGORY_TYPES_PROPERTY);
		
		if (!StringUtil.isEmpty(catTypes))
		{
			for (String catType : catTypes.split(";"))
			{
				String catName = PropertiesManager.getProperties().getProperty(CATEGORY_TYPES_PROPERTY + "_" +
						StringUtil.prepareAsPropertyKey(catType));
				catDisplayName2TypeMapping.put(catName, catType);
				catType2DisplayNameMapping.put(catType, catName);			
			}
		}
	}
	
	public static final String CATEGORY_SEARCH_PATH = "/category/";
	public static final String CATEGORY_SEARCH_PREFIX = "category";
	
	/**
	 * Shared mutable set returned as-is by getRemovedFilters, so callers must not modify it.
	 */
	protected static final Set<String> HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_CATEGORY_SEARCH = new HashSet<String>();
	static {
		// those are filters that shouldn't show in filter panel
		HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_CATEGORY_SEARCH.add("cataloginternal");
		HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_CATEGORY_SEARCH.add("producttype");
		HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_CATEGORY_SEARCH.add("category");
		HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_CATEGORY_SEARCH.add("manufacturer");
	}
	
	public CategorySearchResults(String page, String pageName)
	{
	    super(page, pageName);
	}
	
    /**
     * Returns an empty query when the path is not a category path. Otherwise type and name are
     * each URL-encoded and joined as catName:type;name (or catName:name with no type), and the
     * whole parameter is encoded again before merging; e.g. type A B and name C give
     * catName:A+B;C, then catName%3AA%2BB%3BC.
     */
    @Override
    protected String queryReslover(HttpServletRequest request, boolean replaceGlobalDropdown) throws IOException
    {
        Pair<String, String> catPair = getCategoryKeyword(request);
        if(catPair == null) return "";
        String catName = catPair.getKey();
        String catType = catPair.getValue();
        
        String query = HttpUtils.getEncodedQueryParameter(request, "q");
        if (StringUtil.isEmpty(query))
        {
            query = "";
        }

        if (!StringUtil.isEmpty(catName))
        {
            String catParam = "catName:" + 
                            (!StringUtil.isEmpty(catType) ? URLEncoder.encode(catType, "UTF-8") + ";" : "") + 
                            URLEncoder.encode(catName, "UTF-8");
            query = mergeSearchQuery(URLEncoder.encode(catParam, "UTF-8"), URLEncoder.encode(query, "UTF-8"));
        }
        
        query = filterQueryString(query, request);
        
        return query;
        
    }
    
    /**
     * Returns null for a type not listed in category_types.
     */
    public static String getCatDisplayName(String catType)
    {
    	return catType2DisplayNameMapping.get(catType);
    }
 
    public static String getCatType(String displayName)
    {
    	return catDisplayName2TypeMapping.get(displayName);
    }    

    /**
     * The result is a live view of the shared map, not a copy; removing through it would change
     * lookups for all callers.
     */
    public static Collection<String> getCategoryDisplayNames()
    {
    	return catType2DisplayNameMapping.values();
    }
    /**
     * Adds a category filter holding the URL-decoded rest of the URI after /category/, e.g.
     * /category/Power%20Tools gives (category, Power Tools); further slashes stay inside that one
     * value. Nothing is added for other paths or an empty remainder.
     */
    @Override
    public List<Pair<String, String>> parseFilters(HttpServletRequest request)
    {
    	List<Pair<String, String>> filters = parseFiltersByQueryStr(HttpUtils.getEncodedQueryParameter(request, "q", "UTF-8"));
    	
    	if (request.getRequestURI().startsWith(CATEGORY_SEARCH_PATH))
    	{
	    	String catName = request.getRequestURI().substring((CATEGORY_SEARCH_PATH).length());
	    	
	    	if (!StringUtil.isEmpty(catName))
	    	{
		    	try
		    	{
		    		catName = URLDecoder.decode(catName, "utf-8");    		
		    	}
		    	catch (UnsupportedEncodingException e)
		    	{
		    		// Falls back to the platform-default charset decoder.
		    		catName = URLDecoder.decode(catName);
		    	}
		    	filters.add(new Pair<String, String>("category", catName));
	    	}
    	}    	
    	return filters;    
    }
   
    /**
     * groupBy=manufacturer hides only the four internal filters; any other value, or none, uses
     * HIDDEN_CATEGORY_FILTER.
     */
    @Override
    protected Set<String> getRemovedFilters(HttpServletRequest request)
	{
    	//for group by manufacturer case, only remove specific internal ones
		String groupBy = request.getParameter("groupBy");
		if (groupBy != null && groupBy.equals("manufacturer"))
			return HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_CATEGORY_SEARCH;

    	return HIDDEN_CATEGORY_FILTER;
	}
    
    /**
     * Category pages build no breadcrumb; callers receive null.
     */
    @Override
    public Breadcrumb buildBreadcrumb(HttpServletRequest request, SeekResponse response)
    {
		return null;
    }    
    
    /**
     * Returns (name, type) when the path has more than one segment or its only segment is category
     * in any case, else null. Two segments give the second as name with an empty type. Three give
     * the third as name and the second as type, which is swapped for its mapped type when it is a
     * known display name. Other sizes yield two empty strings.
     */
    protected static Pair<String, String> getCategoryKeyword(HttpServletRequest request) throws IOException
    {
        List<String> path = getRequestPath(request);
        if (path.size() > 1 || path.get(0).equalsIgnoreCase(
                CATEGORY_SEARCH_PREFIX))
        {
        	String catName = "";
        	String catType = "";
        	if (path.size() == 2)
        	{
        	    catName = URLDecoder.decode(path.get(1), "UTF-8");
        	}
        	else if (path.size() == 3)
        	{
            	catName = URLDecoder.decode(path.get(2), "UTF-8");
            	catType = URLDecoder.decode(path.get(1), "UTF-8");
            	catType = StringUtil.isEmpty(CategorySearchResults.getCatType(catType)) ? catType : CategorySearchResults.getCatType(catType);
        	}
	    	        	
            return new Pair<String,String>(catName, catType);
        }
        
        return null;
         
    }
    
    /**
     * Builds a space-prefixed fragment: the readable form of the type from SearchUtil, then the
     * name, each only when non-empty. Returns an empty string when the request is not a category
     * path.
     */
    protected String getSEOCategoryString(HttpServletRequest request) throws IOException {
        
        Pair<String, String> category = getCategoryKeyword(request);
        
        StringBuilder sb = new StringBuilder();
        if(category != null) {
            
            if(!StringUtil.isEmpty(category.getValue())) {
                sb.append(" ");
                sb.append(SearchUtil.getCategoryType(category.getValue()));
            }
            
            if(!StringUtil.isEmpty(category.getKey())) {
                sb.append(" ");
                sb.append(category.getKey());
            }            
        }
                
        return sb.toString();
    }
    
    /**
     * Casting a non-request argument throws before the try; any failure inside the try yields an
     * empty title. Category text and filter text follow SEO_PAGE_TITLE_PREFIX, the first after a
     * space and the second after a dash.
     */
    public String getTitle(Object o) {
        HttpServletRequest request = (HttpServletRequest) o;
        
        try {
            String category = getSEOCategoryString(request);
            String filters = getSEOFiltersString(request);
            
            StringBuilder sb = new StringBuilder();
            sb.append(SEO_PAGE_TITLE_PREFIX);
            
            if(!StringUtil.isEmpty(category)) {
                sb.append(" ");
                sb.append(category);
            }
            
            if(!StringUtil.isEmpty(filters)) {
                sb.append(" - "); //for title, use a different separator
                sb.append(filters);
            }
            
            return sb.toString();
        }
        catch(Exception ex) {
            return "";
        }
    }
    
    /**
     * Same structure as getTitle, but with SEO_META_DESCRIPTION_PREFIX and an ampersand before the
     * filter text.
     */
    public String getDescription(Object o) {
        
        HttpServletRequest request = (HttpServletRequest) o;
        
        try {
            String category = getSEOCategoryString(request);
            String filters = getSEOFiltersString(request);
            
            StringBuilder sb = new StringBuilder();
            sb.append(SEO_META_DESCRIPTION_PREFIX);
            
            if(!StringUtil.isEmpty(category)) {
                sb.append(" ");
                sb.append(category);
            }
            
            if(!StringUtil.isEmpty(filters)) {
                sb.append(" & ");
                sb.append(filters);
            }
            
            return sb.toString();
        }
        catch(Exception ex) {
            return "";
        }
    }
    
    /**
     * Gives the category text, a space, then SEO_META_KEYWORDS_SUBFIX; if building the category
     * text fails, neither is appended and the result is empty.
     */
    public String getKeywords(Object o) {
        HttpServletRequest request = (HttpServletRequest) o;
        
        StringBuilder sb = new StringBuilder();
        
        try {
            String category = getSEOCategoryString(request);
            
            if(!StringUtil.isEmpty(category)) {
                sb.append(category);
                sb.append(" ");
            }
            
            sb.append(SEO_META_KEYWORDS_SUBFIX);
        }
        catch(Exception ex) {}
                
        return sb.toString();
    }
}
