/*
 * Serves locale-specific category search result pages by extending SearchResults. handleRequest
 * settles the locale parameter, stores locale attributes on the request and then delegates to the
 * parent handler. The overridden hooks add two API calls (sibling categories and category path) to
 * the main search, store their responses or a breadcrumb built from them, and turn the category
 * scheme and term parsed from the URL into a catName query in queryReslover. getTitle,
 * getDescription and getKeywords read attributes that queryReslover sets, so they fall back to the
 * bare prefixes if it has not run for the request.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.Constants;
import com.evrinex.framework.action.Action;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.GetPathPrunedResponse;
import com.evrinex.seek.api.core.response.GetSiblingsPrunedResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.taxonomy.PrunedCategory;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;
import com.evrinex.site.widgets.breadcrumb.UILink;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class LocaleSearchResults extends SearchResults
{

	private static final Logger LOGGER = Logger.getLogger(LocaleSearchResults.class);
	
	/**
	 * Request attribute key under which onMultithreadAPICallback stores the sibling categories
	 * response for the view.
	 */
	public static final String GET_SIBLINGS_PRUNED_RESPONSE = "GET_SIBLINGS_PRUNED_RESPONSE";
	/**
	 * Request attribute key holding the category scheme that queryReslover parsed from the URL.
	 */
	public static final String LOCALE_QUERY_CATEGORY_SCHEME = "LOCALE_QUERY_CATEGORY_SCHEME";
	/**
	 * Request attribute key for the parsed category term; getTitle appends it after a dash.
	 */
	private static final String LOCALE_CATEGORY_TERM = "LOCALE_CATEGORY_TERM";

	public LocaleSearchResults(String page, String pageName)
	{
		super(page, pageName);
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{		
		// An absent or empty locale parameter falls back to the default, so setLocaleInfo and the
		// country display name are given a non-empty value.
		String locale = request.getParameter("locale");
		
		if (StringUtil.isEmpty(locale))
		{
			locale = LocalePageUtil.DEFAULT_LOCALE;
		}
		
		LocalePageUtil.setLocaleInfo(locale, request);
		request.setAttribute("LOCALE_COUNTRY_DISPLAY_NAME", LocalePageUtil.getCountryDisplayName(locale));
		
		// viewMode is copied to an attribute only when it is supplied; otherwise the attribute
		// stays unset.
		String viewMode = request.getParameter("viewMode");
		
		if (!StringUtil.isEmpty(viewMode))
		{
			request.setAttribute("viewMode", viewMode);
		}
		
		// The locale attributes are set before delegating, so anything the parent handler renders
		// or calls can already read them.
		return super.handleRequest(request, response);
	}
	
	@Override
	protected List<Action> getMultiThreadedAPICallAction(HttpServletRequest request)
	{
		// The actions are the main search, the sibling categories and the category path;
		// onMultithreadAPICallback later tells their responses apart by type.
		List<Action> actions = new ArrayList<Action>();
		actions.add(createMultithreadSearchResponseAction(request));
		actions.add(createMultithreadGetSiblingPrunedResponse(request));
		actions.add(createMultithreadGetPathPrunedResponse(request));
		
		return actions;
	}
	
	@Override
	protected void onMultithreadAPICallback(HttpServletRequest request, InnerActionParameters asyncResult)
	{
		// The parent callback runs first, and the loop then picks out the two response types this
		// page adds.
		super.onMultithreadAPICallback(request, asyncResult);
		
		for (SeekResponse response : asyncResult.responses)
		{
			if (response instanceof GetSiblingsPrunedResponse)
			{
				request.setAttribute(GET_SIBLINGS_PRUNED_RESPONSE, response);
			}
			else if (response instanceof GetPathPrunedResponse)
			{
				// For a path response, buildBreadcrumb returns a breadcrumb whose last item has no
				// link.
				Breadcrumb breadcrumb = buildBreadcrumb(request, response);
				if (breadcrumb != null)
				{
					request.setAttribute("BREADCRUMB_RESPONSE_OBJECT", breadcrumb);
				}
			}
		}
	}
	
	@Override
	protected String queryReslover(HttpServletRequest request, boolean replaceGlobalDropdown) throws IOException 
	{
		Pair<String, String> schemeAndLabel = getCategorySchemeAndCategoryLabelFromLocaleCategorySearchUrl(request);
		
		if (schemeAndLabel == null)
		{
			return ""; // Cannot parse the category from the URI, stop process.
		}

		String catScheme = schemeAndLabel.getKey();
		String catTerm = schemeAndLabel.getValue();
				
		// The header style is looked up only when CategorySearchResults has a display name for the
		// scheme; otherwise prodStyle stays unset.
		if (!StringUtil.isEmpty(catScheme))
		{
			String displayName = CategorySearchResults.getCatDisplayName(catScheme);
			
			if (!StringUtil.isEmpty(displayName))
			{
				String prodStyle = LocalePageUtil.getLocaleHeaderCSSStyle(displayName);
				request.setAttribute("prodStyle", prodStyle);
			}
		}

		// These attributes are set even when catScheme is empty, and the SEO methods read them
		// later.
		request.setAttribute("LOCALE_PRODUCT_DISPLAY_NAME", LocalePageUtil.getDisplayNameForLibrary(catScheme));
		request.setAttribute(LOCALE_QUERY_CATEGORY_SCHEME, catScheme);
		request.setAttribute(LOCALE_CATEGORY_TERM, catTerm);

		// An absent q parameter becomes an empty string so that it can be merged below.
		String query = HttpUtils.getEncodedQueryParameter(request, "q");
		
		if(StringUtil.isEmpty(query))
		{
			query = ""; 
		}
		
		// Without a category term, the query passes through unmerged.
		if(!StringUtil.isEmpty(catTerm))
		{
			// Builds scheme;term with each part URL-encoded, or just the term when there is no
			// scheme. For example, scheme abc and term Doors give catName:abc;Doors, which the
			// next line encodes as catName%3Aabc%3BDoors.
			String catParam = (StringUtil.isEmpty(catScheme) ? "" : (URLEncoder.encode(catScheme, Constants.DEFAULT_ENCODING) + ";")) + URLEncoder.encode(catTerm, Constants.DEFAULT_ENCODING);
			query = mergeSearchQuery(URLEncoder.encode("catName:" + catParam, Constants.DEFAULT_ENCODING), URLEncoder.encode(query, Constants.DEFAULT_ENCODING));
		}
		
		// filterQueryString is applied on both paths, merged or not.
		query = filterQueryString(query, request);
		
		return query;
	}
	
	@Override
	public Breadcrumb buildBreadcrumb(HttpServletRequest request, final SeekResponse response)
	{
		// Only a path response yields a breadcrumb; any other response type gives null.
		if(response instanceof GetPathPrunedResponse)
		{
			GetPathPrunedResponse getPathPrunedResponse = (GetPathPrunedResponse) response;
			
			Breadcrumb breadcrumb = new Breadcrumb();
			String locale = LocalePageUtil.getLocaleParameter(request);

			// Fills the breadcrumb from the path: the library root first, then one item per
			// first-child level.
			buildBreadcrumb(breadcrumb, getPathPrunedResponse, locale);
			// Remove the link in last item (current selected category) in the bread crumb
			int lastIndex = breadcrumb.size() - 1;
			// Guards the empty breadcrumb that results when the response has no pruned category.
			if (lastIndex >= 0)
			{
				breadcrumb.get(lastIndex).setHref(null);
			}

			return breadcrumb;
		}
		else
		{
			return null;
		}
	}

	@Override
	public String getTitle(Object o)
	{
		HttpServletRequest request = (HttpServletRequest) o;
		
		// Missing attributes become empty strings, so the title falls back to the prefix alone.
		// For example, library X and term Y give the prefix followed by ": X - Y".
		String productLibraryName = (request.getAttribute("LOCALE_PRODUCT_DISPLAY_NAME") == null ? "" : (String)request.getAttribute("LOCALE_PRODUCT_DISPLAY_NAME"));
		String categoryName = (request.getAttribute(LOCALE_CATEGORY_TERM) == null ? "" : (String)request.getAttribute(LOCALE_CATEGORY_TERM));
		
		return (SEO_PAGE_TITLE_PREFIX + (StringUtil.isEmpty(productLibraryName) ? "" : (": " + productLibraryName)) + (StringUtil.isEmpty(categoryName) ? "" : (" - " + categoryName)));
	}
	
	@Override
	public String getDescription(Object o)
	{
		HttpServletRequest request = (HttpServletRequest) o;
		
		String productLibraryName = (request.getAttribute("LOCALE_PRODUCT_DISPLAY_NAME") == null ? "" : (String)request.getAttribute("LOCALE_PRODUCT_DISPLAY_NAME"));
		
		// For example, library X gives the prefix followed by " for X"; with no library, only the
		// prefix is returned.
		return (SEO_META_DESCRIPTION_PREFIX + (StringUtil.isEmpty(productLibraryName) ? "" : (" for " + productLibraryName)));
	}

	@Override
	public String getKeywords(Object o)
	{
		HttpServletRequest request = (HttpServletRequest) o;
		
		String productLibraryName = (request.getAttribute("LOCALE_PRODUCT_DISPLAY_NAME") == null ? "" : (String)request.getAttribute("LOCALE_PRODUCT_DISPLAY_NAME"));
		
		// With library X the result is the prefix, then ", X, ", then the suffix; without a
		// library, the prefix and suffix are joined directly.
		return (SEO_META_KEYWORDS_PREFIX + (StringUtil.isEmpty(productLibraryName) ? 
				"" : (", " + productLibraryName + ", ")) + SEO_META_KEYWORDS_SUBFIX);
	}
	
	/**
	 * Follows only the first child at each level, so any further children of a category are not
	 * added.
	 */
	protected static void buildBreadcrumb(Breadcrumb breadcrumb, GetPathPrunedResponse getPathPrunedResponse, String locale)
	{
		if(getPathPrunedResponse != null && getPathPrunedResponse.getPrunedCategory() != null)
		{
			// The first item is the product library for the locale
			com.evrinex.seek.common.taxonomy.PrunedCategory category = getPathPrunedResponse.getPrunedCategory();
			
			// The root label joins the library name and the country short name, and its link is
			// built from the root id and the locale.
			String displayName = LocalePageUtil.getDisplayNameForLibrary(category.getId()) + " - " + LocalePageUtil.getCountryShortName(locale);
			String url = LocalePageUtil.buildLocaleTaxonomySearchUrl(category.getId(), locale);
			UILink link = new UILink(displayName, url, null, displayName);
			breadcrumb.add(link);
			
			// The loop ends at the first category whose child list is null or empty.
			while ((category = getPrunedCategoryFirstChild(category)) != null)
			{
				if (category.getCount() > 0)
				{
					// only categories with results are clickable
					url = LocalePageUtil.buildLocaleCategorySearchUrl(category.getScheme(), category.getLabel(), locale);
				}
				else
				{
					url = null;
				}

				displayName = category.getLabel();
				link = new UILink(displayName, url, null, displayName);
				breadcrumb.add(link);
			}
		}
	}
	
	protected static com.evrinex.seek.common.taxonomy.PrunedCategory getPrunedCategoryFirstChild(com.evrinex.seek.common.taxonomy.PrunedCategory category)
	{
		// A null list and an empty list both give null, and that null is what ends the walk in
		// buildBreadcrumb.
		if (category.getChildren() == null || category.getChildren().size() == 0)
		{
			return null;
		}

		return category.getChildren().get(0);
	}
}
