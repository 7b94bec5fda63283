/*
 * Handles taxonomy browse pages in a locale mode or a plain mode, fixed per instance.
 * handleRequest reads the category parameter and, in locale mode, sets display attributes. It then
 * fetches the category's pruned children by calling the local getChildrenPruned XML API over HTTP,
 * forwarding the incoming headers, and stores the deserialized response plus, in locale mode, a
 * breadcrumb. IS_TOP_LEVEL is written to the request here and read back by the static
 * getTaxonomyBrowseUrl when links are built. getFlattenedChildrenList and sortCategoryList turn a
 * pruned tree into one list of categories with results, ordered by term.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.GetChildrenPrunedResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.core.response.SeekResponseXMLSerializer;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.taxonomy.PrunedCategory;
import com.evrinex.seek.common.util.APIHttpUtil;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;
import com.evrinex.site.widgets.breadcrumb.UILink;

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

public class LocaleTaxonomyBrowseController extends AbstractBreadcrumbController
{
	private static final Logger LOGGER = Logger.getLogger(LocaleTaxonomyBrowseController.class);

	/**
	 * Request attribute holding the GetChildrenPrunedResponse; it is null when no category is
	 * given or no bytes come back.
	 */
	public static final String PRUNED_CHILDREN_RESPONSE = "PRUNED_CHILDREN_RESPONSE";
	
	/**
	 * Request attribute that is true when only the top level was fetched; getTaxonomyBrowseUrl
	 * reads it to choose the link form.
	 */
	public static final String IS_TOP_LEVEL = "IS_TOP_LEVEL";

	private static final String GET_PRUNED_CHILDREN_API = "/api/taxonomy/getChildrenPruned/v1/xml";
	
	private static final String TAX_BROWSE_PAGE_DEFAULT = "/taxbrowse.htm";
	public static final String LOCALE_TAX_BROWSE_PAGE_DEFAULT = "/localeTaxBrowse.htm";
	
	private static final String CATEGORY_SERP_PAGE = "/category";
	private static final String LOCALE_CATEGORY_SERP_PAGE = "/category/locale";
	
	/**
	 * Read once when the class loads, with en-us used when the property is absent.
	 */
	public static final String DEFAULT_LOCALE = PropertiesManager.getProperties().getProperty("com.evrinex.engine.default.locale", "en-us");
	
	/**
	 * When true, the full tree is always fetched, and locale attributes and a breadcrumb are
	 * added.
	 */
	public final boolean isLocalePage;

	public LocaleTaxonomyBrowseController(String page, boolean isLocalePage)
	{
		super(page);
		
		this.isLocalePage = isLocalePage;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			// The parent handling and getProductID run before the category check, so they also
			// apply to requests without a category.
			super.handleRequest(request, response);
			getProductID(request, response);
			
			String categoryOrTaxonomyId = request.getParameter("category");

			// Without a category, the page renders with an explicit null response and no API call
			// is made.
			if (StringUtil.isEmpty(categoryOrTaxonomyId))
			{
				request.setAttribute(PRUNED_CHILDREN_RESPONSE, null);
				return new ModelAndView(getPage(request));
			}
			
			boolean getFullTree = false;
			
			if (isLocalePage)
			{
				// Locale pages always fetch the full tree and ignore the full parameter.
				getFullTree = true;
				
				request.setAttribute("autodesk.page.locale", LocalePageUtil.getLocaleParameter(request));

				request.setAttribute("prodStyle", LocalePageUtil.getProductStyleFromTaxonomy(categoryOrTaxonomyId));
				request.setAttribute("LOCALE_PRODUCT_DISPLAY_NAME", LocalePageUtil.getDisplayNameForLibrary(categoryOrTaxonomyId));
				request.setAttribute("LOCALE_TAXBROSWER_DISPLAY_NAME", LocalePageUtil.getTaxBrowserDisplayNameForLibrary(categoryOrTaxonomyId));
				
				String locale = LocalePageUtil.getLocaleParameter(request);
				request.setAttribute("LOCALE_COUNTRY_DISPLAY_NAME", LocalePageUtil.getCountryDisplayName(locale));
			}
			else
			{
				String fullTreeParam = request.getParameter("full");
				if (!StringUtil.isEmpty(fullTreeParam))
				{
					// Any value other than a case-insensitive true, such as yes, parses to false.
					getFullTree = Boolean.parseBoolean(fullTreeParam);
				}
			}
			
			// IS_TOP_LEVEL is the inverse of getFullTree, so a plain request without full=true is
			// treated as top level.
			request.setAttribute(IS_TOP_LEVEL, !getFullTree);
			
			// The raw locale parameter is passed on, and getChildrenPrunedResponse substitutes
			// DEFAULT_LOCALE when it is empty.
			GetChildrenPrunedResponse getChildrenPrunedResponse = getChildrenPrunedResponse(request, categoryOrTaxonomyId, request.getParameter("locale"), getFullTree);
			request.setAttribute(PRUNED_CHILDREN_RESPONSE, getChildrenPrunedResponse);
			
			if (isLocalePage)
			{
				Breadcrumb breadcrumb = buildBreadcrumb(request, getChildrenPrunedResponse);
				setBreadcrumbAttribute(request, breadcrumb);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the page still renders with whatever attributes were
			// already set.
			LOGGER.error(e);
		}

		return new ModelAndView(getPage(request));
	}

	
	/**
	 * Top-level links return to the plain browse page with full=true for that category. Deeper
	 * links go to the category results page, where the scheme segment is omitted for std:oc1; for
	 * example, label Walls gives /category/Walls?resetft=true&source=txbrws.
	 */
	private static final String getTaxonomyBrowseUrl(Category category, boolean isTopLevel)
	{
		if (isTopLevel)
		{
			try
			{
				return (TAX_BROWSE_PAGE_DEFAULT + "?" + "category" + "=" + URLEncoder.encode(category.getId(), Constants.DEFAULT_ENCODING) + "&" + "full" + "=" + String.valueOf(true));
			}
			catch (UnsupportedEncodingException ignore)
			{
				// ignore, this should not happen
				return (TAX_BROWSE_PAGE_DEFAULT + "?" + "category" + "=" + URLEncoder.encode(category.getId()) + "&" + "full" + "=" + String.valueOf(true));
			}
		}
		else
		{
			try
			{
				return (CATEGORY_SERP_PAGE + "/" + (category.getScheme().equals("std:oc1") ? "" : URLEncoder.encode(getCategoryType(category.getScheme()), Constants.DEFAULT_ENCODING) + "/") + 
						URLEncoder.encode(category.getLabel(), Constants.DEFAULT_ENCODING) + "?" + "resetft" + "=" + String.valueOf(true) + "&" + "source" + "=" + "txbrws");
			}
			catch (UnsupportedEncodingException ignore)
			{
				// ignore, this should not happen
				return (CATEGORY_SERP_PAGE + "/" + (category.getScheme().equals("std:oc1") ? "" : URLEncoder.encode(getCategoryType(category.getScheme())) + "/") + 
						URLEncoder.encode(category.getLabel()) + "?" + "resetft" + "=" + String.valueOf(true) + "&" + "source" + "=" + "txbrws");
			}
		}
	}

	/**
	 * With no locale parameter, the link form depends on IS_TOP_LEVEL. With a locale, the link
	 * points to the locale results page; for example, std:oc1, Walls and en-us give
	 * /category/locale/Walls?locale=en-us&resetft=true&source=lctxbrws.
	 */
	public static final String getTaxonomyBrowseUrl(Category category, HttpServletRequest request)
	{
		String locale = request.getParameter("locale");
		
		if (StringUtil.isEmpty(locale))
		{
			return getTaxonomyBrowseUrl(category, (Boolean)request.getAttribute(IS_TOP_LEVEL));
		}
		else
		{
			try
			{
				// /category/locale/catscheme/category?locale=locale-name
				return (LOCALE_CATEGORY_SERP_PAGE + "/" + 
						(category.getScheme().equals("std:oc1") ? "" : URLEncoder.encode(getCategoryType(category.getScheme()), Constants.DEFAULT_ENCODING) + "/") + 
						URLEncoder.encode(category.getLabel(), Constants.DEFAULT_ENCODING) + 
						"?" + "locale" + "=" + URLEncoder.encode(locale, Constants.DEFAULT_ENCODING) +
						"&" + "resetft" + "=" + String.valueOf(true) + 
						"&" + "source" + "=" + "lctxbrws");
			}
			catch(UnsupportedEncodingException ignore)
			{
				// ignore, this should not happen
				return (LOCALE_CATEGORY_SERP_PAGE + "/" + (category.getScheme().equals("std:oc1") ? "" : URLEncoder.encode(getCategoryType(category.getScheme())) + "/") + 
						URLEncoder.encode(category.getLabel()) + 
						"?" + "locale" + "=" + URLEncoder.encode(locale) + 
						"&" + "resetft" + "=" + String.valueOf(true) +
						"&" + "source" + "=" + "lctxbrws");
			}
		}
	}

	private GetChildrenPrunedResponse getChildrenPrunedResponse(HttpServletRequest request, String categoryOrTaxonomyId, String locale, boolean getFullTree)
	{
		// An empty locale falls back to DEFAULT_LOCALE before the query is built.
		if (StringUtil.isEmpty(locale))
		{
			locale = DEFAULT_LOCALE;
		}
		
		@SuppressWarnings("unchecked")
		Enumeration<String> headerNames = request.getHeaderNames();
		HashMap<String, String> headers = new HashMap<String, String>();
		// Copies every incoming header except accept-encoding, matched case-insensitively, so they
		// can be forwarded with the API call.
		while (headerNames.hasMoreElements())
		{
			String name = headerNames.nextElement();
			if (!name.equalsIgnoreCase("accept-encoding"))
			{
				headers.put(name, request.getHeader(name));
			}
		}

		String hostName = APIHttpUtil.getLocalBaseURL(request);
		
		// For example, category abc, locale en-us and a full tree give
		// category=abc&locale=en-us&full=true, with the values appended as given.
		String queryString = "category"+"="+categoryOrTaxonomyId+"&"+"locale"+"="+locale+"&"+"full"+"="+String.valueOf(getFullTree);

		byte[] responseBytes = null;
		
		try
		{
			responseBytes = APIHttpUtil.callAPI(hostName, GET_PRUNED_CHILDREN_API, queryString, headers);
		}
		catch (IOException e)
		{
			responseBytes = null;
			LOGGER.error(e);
		}
		
		// An IOException and an empty body both give null, which handleRequest stores as the
		// response.
		if (responseBytes != null && responseBytes.length > 0)
		{
			// A response of another type makes this cast throw, and the catch in handleRequest
			// logs it.
			return (GetChildrenPrunedResponse) SeekResponseXMLSerializer.fromBytes(responseBytes);
		}
		else
		{
			return null;
		}
	}

	public static String getCategoryType(String scheme)
	{
		// Falls back to the raw scheme when CategorySearchResults has no display name for it.
		return (StringUtil.isEmpty(CategorySearchResults.getCatDisplayName(scheme)) ? scheme : CategorySearchResults.getCatDisplayName(scheme));
	}
	
	/**
	 * Works depth-first: each child with a count above zero is added before its descendants, and
	 * zero-count children are skipped but still searched. flattenedList is the accumulator passed
	 * down and is also the list returned.
	 */
	public static List<PrunedCategory> getFlattenedChildrenList(PrunedCategory category, List<PrunedCategory> flattenedList)
	{
		if (category == null)
		{
			return flattenedList;
		}
		
		List<PrunedCategory> children = category.getChildren();
		
		if (null != children && !children.isEmpty())
		{
			for (PrunedCategory childCategory : children)
			{
				if (childCategory == null)
				{
					continue;
				}
				
				int resultCount = childCategory.getCount();
				// only add the category which has resultCount >= 1 to the list.
				if (resultCount > 0)
				{
					flattenedList.add(childCategory);
				}

				flattenedList = LocaleTaxonomyBrowseController.getFlattenedChildrenList(childCategory, flattenedList);
			}
		}

		// Sorting runs at the end of every call, including the recursive ones, so the caller
		// receives the list ordered by term.
		return sortCategoryList(flattenedList);
	}
	
	public static List<PrunedCategory> sortCategoryList(List<PrunedCategory> inputList)
	{
		// Null, empty and single-element lists are returned unchanged.
		if ((null == inputList) || (inputList.size() <= 1))
		{
			return inputList;
		}
		
		Collections.sort(inputList, new Comparator<PrunedCategory>() {

			@Override
			public int compare(PrunedCategory cat1, PrunedCategory cat2) {

				// Nulls sort first, then empty terms, then the rest in case-sensitive String
				// order. For example, terms b, A and an empty term sort as empty, A, b.
				if ((cat1 == null) && (cat2 == null))
				{
					return 0;
				}
				
				if ((cat1 == null) && (cat2 != null))
				{
					return -1;
				}
				
				if ((cat1 != null) && (cat2 == null))
				{
					return 1;
				}
				
				String term1 = cat1.getTerm();
				String term2 = cat2.getTerm();
				
				if (StringUtil.isEmpty(term1) && (StringUtil.isEmpty(term2)))
				{
					return 0;
				}
				
				if (StringUtil.isEmpty(term1) && !(StringUtil.isEmpty(term2)))
				{
					return -1;
				}
				
				if (!StringUtil.isEmpty(term1) && StringUtil.isEmpty(term2))
				{
					return 1;
				}
				
				return term1.compareTo(term2);
			}
		});
		
		return inputList;
	}
	
	@Override
	public Breadcrumb buildBreadcrumb(HttpServletRequest request, SeekResponse response)
	{
		// Only a children response that carries a pruned category yields a breadcrumb; anything
		// else gives null.
		if (response instanceof GetChildrenPrunedResponse)
		{
			GetChildrenPrunedResponse getChildrenPrunedResponse = (GetChildrenPrunedResponse)response;

			if (getChildrenPrunedResponse.getPrunedCategory() != null)
			{
				Breadcrumb breadcrumb = new Breadcrumb();
				// The breadcrumb has two items: the home link and an unlinked label made of the
				// library name and the country short name for the request locale.
				breadcrumb.add(UILink.SEEK_HOME_LINK);
				
				String id = getChildrenPrunedResponse.getPrunedCategory().getId();
				
				String displayName = LocalePageUtil.getDisplayNameForLibrary(id) + " - " + LocalePageUtil.getCountryShortName(LocalePageUtil.getLocaleParameter(request));
				String url = null;
				UILink link = new UILink(displayName, url, null, displayName);
				breadcrumb.add(link);

				return breadcrumb;
			}
		}

		return null;
	}
}
