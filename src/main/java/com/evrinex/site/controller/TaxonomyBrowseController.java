/*
 * Controller for taxonomy browsing. handleRequest reads the category and full parameters and
 * fetches the pruned child categories from a local taxonomy API over HTTP. It stores the parsed
 * response and a top-level flag as request attributes for the view. The static helpers serve view
 * code: getTaxonomyBrowseUrl builds browse or search links for a category, and
 * getFlattenedChildrenList with sortCategoryList turns a pruned tree into a sorted flat list of
 * categories that have results.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.GetChildrenPrunedResponse;
import com.evrinex.seek.api.core.response.SeekResponseXMLSerializer;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.taxonomy.PrunedCategory;
import com.evrinex.seek.common.util.APIHttpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class TaxonomyBrowseController extends SeekBase
{
    /**
     * Request attribute names read by the view.
     */
    public static final String PRUNED_CHILDREN_RESPONSE = "PRUNED_CHILDREN_RESPONSE";
    public static final String IS_TOP_LEVEL = "IS_TOP_LEVEL";

    private static final Logger LOGGER = Logger.getLogger(TaxonomyBrowseController.class);
    
    /**
     * Path of the local API; the query string built in getChildrenPrunedResponse is passed
     * separately to APIHttpUtil.callAPI.
     */
    private static final String GET_PRUNED_CHILDREN_API = "/api/taxonomy/getChildrenPruned/v1/xml";

    private static final String TAX_BROWSE_PAGE = "/taxbrowse.htm";
    
    private static final String SEARCH_PAGE = "/category";
    
    public TaxonomyBrowseController(String page) 
    {
        super(page);
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {  
    	// Any exception, including one from the parent handling, is logged, and the page still
    	// renders, possibly without the attributes.
    	try
    	{
	        // The view returned by SeekBase is ignored, so a redirect it would choose does not
	        // apply here.
	        super.handleRequest(request, response);
	        
	        String category = request.getParameter("category");
	        // With no category, only a null response is stored, and IS_TOP_LEVEL is not set.
	        if (StringUtil.isEmpty(category))
	        {
	            // No category requested; will display all top level categories
	            request.setAttribute(PRUNED_CHILDREN_RESPONSE, null);
	        }
	        else
	        {
	            // Request parameters
	            String fullParam = request.getParameter("full");
	            
	            // full defaults to false; only "true" in any case sets it.
	            boolean full = false;
	            if (!StringUtil.isEmpty(fullParam))
	                full = Boolean.parseBoolean(fullParam);
	            
	            // A full-tree request is not top level, so full=true stores IS_TOP_LEVEL false.
	            request.setAttribute(IS_TOP_LEVEL, !full);
	            request.setAttribute(PRUNED_CHILDREN_RESPONSE, getChildrenPrunedResponse(request, category, full));
	        }
    	}
    	catch(Exception e)
    	{
    		LOGGER.error(e);
    	}

        return new ModelAndView(getPage(request));
    }
    
	/**
	 * Builds the full-tree taxonomy browse URL for a top level category, otherwise the category search URL
	 * with the file type filter reset.
	 * 
	 * Note that the returned URL does not reflect the global filter selections
	 * 
	 * @param category
	 * @param isTopLevel
	 */
	public static final String getTaxonomyBrowseUrl(Category category, boolean isTopLevel)
	{
		// Top-level example: id "a b" gives "/taxbrowse.htm?category=a+b&full=true".
		if (isTopLevel)
		{
		    try
		    {
		        return new StringBuilder(TAX_BROWSE_PAGE)
                    .append("?").append("category").append("=").append(URLEncoder.encode(category.getId(), Constants.DEFAULT_ENCODING)).append("&")
                    .append("full").append("=").append("true").toString();    
		    }
		    catch (UnsupportedEncodingException ignore)
		    {
	            // The fallback uses the platform default encoding when the configured one is
	            // unsupported.
	            return new StringBuilder(TAX_BROWSE_PAGE)
                    .append("?").append("category").append("=").append(URLEncoder.encode(category.getId())).append("&")
                    .append("full").append("=").append("true").toString();    
		    }
		}

        try
        {
            // Example: scheme "x" with no display name and label "Doors" gives
            // "/category/x/Doors?resetft=true", while scheme "std:oc1" drops the type segment,
            // giving "/category/Doors?resetft=true". resetft=true makes SeekBase reset the
            // file-type filter.
            return new StringBuilder(SEARCH_PAGE)
                .append("/").append(category.getScheme().equals("std:oc1") ? "" : URLEncoder.encode(getCategoryType(category.getScheme()), Constants.DEFAULT_ENCODING) + "/")
                .append(URLEncoder.encode(category.getLabel(), Constants.DEFAULT_ENCODING))
                .append("?")
                .append("resetft").append("=true").toString();
        }
        catch (UnsupportedEncodingException ignore)
        {
            return new StringBuilder(SEARCH_PAGE)
                .append("/").append(category.getScheme().equals("std:oc1") ? "" : URLEncoder.encode(getCategoryType(category.getScheme())) + "/")
                .append(URLEncoder.encode(category.getLabel()))
                .append("?")
                .append("resetft").append("=true").toString();
        }
	}
	
	public static String getCategoryType(String scheme)
	{
		// Uses the display name from CategorySearchResults when it is non-empty, and otherwise the
		// raw scheme.
		return StringUtil.isEmpty(CategorySearchResults.getCatDisplayName(scheme)) ? scheme : CategorySearchResults.getCatDisplayName(scheme);
	}
	
    /**
     * Given a pruned category and a list, will recursively traverse category children and add only the
     * ones with count > 0 to the list. 
     * 
     * <br><br>Note: list is sorted before a result is returned.
     * 
     * @param category
     * @param flattenedList
     */
    public static List<PrunedCategory> getFlattenedChildrenList(PrunedCategory category, List<PrunedCategory> flattenedList)
    {
        // A null category returns the list unchanged and unsorted.
        if (category == null) return flattenedList;

        List<PrunedCategory> children = category.getChildren();
        
        if ((children!=null) && (children.isEmpty() == false))
        {
            for (PrunedCategory childCategory: children)
            {
                if(childCategory == null) continue;
                
                int resultCount = childCategory.getCount();
                // Only children with a positive count are added, but every non-null child is
                // descended into, so the counted descendants of a zero-count node still appear.
                // Order is depth-first: a child, then its subtree.
                if (resultCount > 0)
                    flattenedList.add(childCategory);
                
                flattenedList = getFlattenedChildrenList(childCategory, flattenedList);
            }
        }

        // Sorting happens at every level of recursion, and the list the outermost call returns is
        // sorted by term.
        return sortCategoryList(flattenedList);
    }
    
    /**
     * Sorts the given list in place and returns it; a null list or a list of fewer than two items
     * is returned untouched.
     */
    public static List<PrunedCategory> sortCategoryList(List<PrunedCategory> inputList)
    {
        if ((inputList != null) && (inputList.size() > 1))
        {
            Collections.sort(inputList, new Comparator<PrunedCategory>() {

                public int compare(PrunedCategory cat1, PrunedCategory cat2) 
                {
                    // Null categories sort first, then categories with empty terms, then the rest
                    // by String.compareTo, which is case-sensitive, so "Zinc" sorts before
                    // "apple".
                    if ((cat1==null) && (cat2==null))
                        return 0;

                    if ((cat1==null) && (cat2!=null))
                        return -1;

                    if ((cat1!=null) && (cat2== null))
                        return 1;

                    String term1 = cat1.getTerm();
                    String term2 = cat2.getTerm();
                    
                    if (StringUtil.isEmpty(term1) && StringUtil.isEmpty(term2))
                        return 0;

                    if (StringUtil.isEmpty(term1) && !StringUtil.isEmpty(term2))
                        return -1;

                    if (!StringUtil.isEmpty(term1) && StringUtil.isEmpty(term2))
                        return 1;

                    return term1.compareTo(term2);
                }
            });
        }

        return inputList;
    }
	
    private GetChildrenPrunedResponse getChildrenPrunedResponse(HttpServletRequest request,  
            String categoryOrTaxonomyId, boolean full)
    {
        // All incoming headers are forwarded to the API except Accept-Encoding, so the request
        // does not ask for a compressed body. For repeated headers, only the first value is
        // copied.
        Enumeration<?> headerNames = request.getHeaderNames();
        HashMap<String, String> headers = new HashMap<String, String>();
       
        while (headerNames.hasMoreElements()) 
        {
            String name = (String) headerNames.nextElement();
            if(name.equalsIgnoreCase("accept-encoding")) continue;
            headers.put(name, request.getHeader(name));
        }   

        String hostName = APIHttpUtil.getLocalBaseURL(request);
        
        // Example: category "a b" with full false gives "category=a+b&full=false".
        String queryString = new StringBuilder()
            .append("category").append("=").append(encodeParameter(categoryOrTaxonomyId)).append("&") 
            .append("full").append("=").append(String.valueOf(full))
            .toString();
        
        byte[] results = null;
        try 
        {
            results = APIHttpUtil.callAPI(hostName, GET_PRUNED_CHILDREN_API, queryString, headers);
        } 
        catch (IOException e) 
        {
            // An I/O failure is logged and treated like an empty reply.
            results = null;
            LOGGER.error(e);
        }
        
        // A null or empty reply yields null, which reaches the view as the
        // PRUNED_CHILDREN_RESPONSE attribute.
        if ((results != null) && (results.length > 0))
            return  (GetChildrenPrunedResponse) SeekResponseXMLSerializer.fromBytes(results);

        return null;
    }

    /**
     * Encodes with the configured encoding, falling back to the platform default if that encoding
     * is unsupported.
     */
    private static String encodeParameter(String value)
    {
        try
        {
            return URLEncoder.encode(value, Constants.DEFAULT_ENCODING);
        }
        catch (UnsupportedEncodingException ignore)
        {
            return URLEncoder.encode(value);
        }
    }


}
