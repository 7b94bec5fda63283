/*
 * Serves search result pages. handleRequest settles the page size from the count parameter and
 * cookie, stores the rebuilt query URL, view mode and related values as request attributes, and
 * runs the subclass's actions through an AsynchronousActionManager. It then hands the collected
 * responses to the subclass callback and, in a finally step, records query and impression metrics.
 * The static block reads link order, file type aliases and allowed page sizes from properties once
 * at class load. The static helpers rewrite query strings and URLs for paging, view mode and
 * grouping. Those that read the page size attribute get the size handleRequest chose, or
 * DEFAULT_PAGE_SIZE when it is absent.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.ImpressionsMetric;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.metrics.model.SearchQueryMetric;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.api.core.response.SearchResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.LinkUtil;
import com.evrinex.seek.common.util.SearchUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public abstract class SearchResultsBase extends AbstractBreadcrumbController {
	/**
	 * Page size used when neither the count parameter nor the cookie gives a usable value. It is
	 * read once at class load from a property with 20 as fallback, so a non-integer property value
	 * makes class initialization fail.
	 */
	public static final int DEFAULT_PAGE_SIZE = Integer.parseInt(PropertiesManager.getProperties().getProperty(
			"com.evrinex.search.default.results.count.per.page", "20"));
	public static final String SEARCH_RESPONSE = "SEARCH_RESPONSE";
	public static final String FILTER_RESPONSE_OBJ = "FILTER_RESPONSE_OBJ";
	public static final String FILTERS_LIST = "FILTERS_LIST";
	public static final String REMOVED_FILTERS = "REMOVED_FILTERS";
	/**
	 * SERP_URI holds the request URI without its first character. QUERY_URI holds the URI plus the
	 * raw query string, and is later logged as the query string field of the search-query metric.
	 */
	public static final String SERP_URI = "SERP_URI";
	public static final String SERP_QUERY_URI = "QUERY_URI";
	public static final String SEARCH_GROUP_BY_RESPONSE = "SEARCH_GROUP_BY_RESPONSE";
	public static final String SEARCH_VIEW_MODE = "viewMode";
	public static final String PREVIOUS_PAGE_LINK = "previousPage";
	public static final String NEXT_PAGE_LINK = "nextPage";
	public static final String FIRST_PAGE_LINK = "firstPage";
	public static final String LAST_PAGE_LINK = "lastPage";
	public static final String RESULTS_PRE_PAGE = "resultsPerPage";
	public static final String IS_UGC = "IS_UGC";
	public static final String SEARCH_RESULT_BY_PRODUCT = "product";
	public static final String SEARCH_RESULT_BY_MANUFACTURER = "manufacturer";
	/**
	 * Request attribute holding the URL rebuilt by getQueryString without the drop-down filter.
	 * captureSearchQueryMetrics parses keywords, filters and categories from it.
	 */
	public static final String SEARCH_QUERY_ATTR = "SearchQuery";
	/**
	 * Its value names both the page size cookie and the URL parameter. The query builders strip
	 * that parameter and then re-append it with the chosen size.
	 */
	public static final String COOKIE_AUTODESK_CS_COUNT = "count";
	
	/**
	 * No of pagination needs to be displayed.
	 */
	public static final int PAGINATION_MAX_COUNT_PER_PAGE = Integer.parseInt(PropertiesManager.getProperties()
			.getProperty("com.evrinex.search.pagination.display.count", "9"));

	
	/**
	 * Supported results per page.
	 */
	public static final int[] RESULTS_COUNT_PRE_PAGE;

	/**
	 * View modes accepted from the viewMode parameter. handleRequest checks a value against these
	 * names case-insensitively and falls back to LIST.
	 */
	public enum ResultsViewType {
		LIST, GALLERY
	};

	private static final Logger LOGGER = Logger.getLogger(SearchResults.class);

	/**
	 * Name of the drop-down filter parameter, which the query builders leave out of rebuilt URLs.
	 */
	public static final String DROPDOWN_FILTER = "globaldd";

	private static final String IS_APPROVED_PROPERTY_NAME = "isApproved";
	private static final String IS_RMSG_Compliant_PROPERTY_NAME = "isRMSGCompliant";

	public static final String SORDBY_VALUE_MANUFACTURER = "manufacturer";
	public static final String SORDBY_VALUE_UPDATED = "updated";
	public static final String SORDORDER_VALUE_DESC = "desc";
	
	public static final String SORDBY_OPTION_RELEVANCE = "Relevance";
	public static final String SORDBY_OPTION_NEWEST = "Newest";
	public static final String SORDBY_OPTION_MANUFACTURER_AZ = "Manufacturer A-Z";
	public static final String SORDBY_OPTION_MANUFACTURER_ZA = "Manufacturer Z-A";

	public static final String[] SORDBYDROPDOWN_OPTIONS = { SORDBY_OPTION_RELEVANCE,
			SORDBY_OPTION_NEWEST, SORDBY_OPTION_MANUFACTURER_AZ, SORDBY_OPTION_MANUFACTURER_ZA };
	
	/**
	 * Maps a lower-cased link type to its position in the configured detail link order.
	 * getValidLinks sorts extensions by it.
	 */
	private static final HashMap<String, Integer> linkTypeSortOrderMap = new HashMap<String, Integer>();

	private static final String ALIAS_FILE_TYPES_PATTERN = "alias.extension.";
	/**
	 * JavaScript statements that fill a g_fileTypeAliases object. The string is built once in the
	 * static block and stays empty when no alias properties exist.
	 */
	public static String JS_FILE_TYPE_ALIAS_MAP = "";
	/**
	 * Maps a file type to its display name in its configured case, unlike the upper-cased
	 * JavaScript copy.
	 */
	private static final Map<String, String> fileTypesAliasMap = new HashMap<String, String>();

	static {
		// Each ';'-separated entry maps, lower-cased, to its index. With the order "pdf;zip", pdf
		// gets 0 and zip gets 1, so pdf sorts ahead of zip.
		String[] linkTypeSortOrderList = PropertiesManager
				.getProperties().getProperty("com.evrinex.search.detail.links.order", "").split(";");

		if (linkTypeSortOrderList != null) {
			for (int i = 0; i < linkTypeSortOrderList.length; i++) {
				linkTypeSortOrderMap.put(linkTypeSortOrderList[i].toLowerCase(), i);
			}
		}
		

		// Each property whose name starts with alias.extension. names a file type after that
		// prefix. A property alias.extension.txt with the value Text maps txt to Text and adds
		// g_fileTypeAliases['txt']='TEXT'; to the script.
		List<String> aliasFileTypeNames = PropertiesManager.getProperties().getPropertyNames(
				ALIAS_FILE_TYPES_PATTERN);

		if (aliasFileTypeNames != null && !aliasFileTypeNames.isEmpty()) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("var g_fileTypeAliases = new Object();");
			for (String aliasFileTypeName : aliasFileTypeNames) {
				// A name no longer than the prefix has no file type part, so it is skipped.
				if (aliasFileTypeName.length() <= ALIAS_FILE_TYPES_PATTERN.length()) {
					continue;
				}
				String fileType = aliasFileTypeName.substring(ALIAS_FILE_TYPES_PATTERN.length());
				String displayName = PropertiesManager.getProperties().getProperty(aliasFileTypeName);

				// An entry with an empty display name or type is left out of both the map and the
				// script.
				if (!StringUtil.isEmpty(displayName) && !StringUtil.isEmpty(fileType)) {
					strBuilder.append(String.format("g_fileTypeAliases['%s']='%s';", fileType, displayName.toUpperCase()));
					fileTypesAliasMap.put(fileType, displayName);
				}
			}
			JS_FILE_TYPE_ALIAS_MAP = strBuilder.toString();

		}
		
		// Allowed page sizes, comma-separated. Every entry must parse as an integer, or class
		// initialization fails with NumberFormatException.
		String[] counts = PropertiesManager.getProperties().getProperty(
				"com.evrinex.search.results.count.per.page", "20,50,100").split(",");
		
		int[] resultCounts = new int[counts.length];
		for (int i = 0; i < counts.length; i++) {
			resultCounts[i] = Integer.parseInt(counts[i]);
		}
		RESULTS_COUNT_PRE_PAGE = resultCounts;
		
	}
	
	/**
	 * Returns the configured display name for a file type. The lookup is exact and case-sensitive,
	 * and an empty type or one without an alias gives null.
	 */
	public static final String getFileTypeAlias(String fileType) {
		if(StringUtil.isEmpty(fileType)) {
			return null;
		}
		return fileTypesAliasMap.get(fileType);
	}

	/**
	 * Largest allowed page size, never below DEFAULT_PAGE_SIZE. With the defaults 20 and 20,50,100
	 * it is 100.
	 */
	private static int getMaxResultsPerPage() {
		int max = DEFAULT_PAGE_SIZE;
		for (int supported : RESULTS_COUNT_PRE_PAGE) {
			if (supported > max) {
				max = supported;
			}
		}
		return max;
	}

	public SearchResultsBase(String page) {
		super(page);
	}

	public SearchResultsBase(String page, String pageName) {
		super(page, pageName);
	}

	/**
	 * Prepares request attributes, runs the subclass's actions, then lets the parent handler run.
	 * Metrics are captured in the finally block whether or not a step failed, and the method ends
	 * by returning the view named by getPage.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String source = "";
		String prodid = "";
		String searchid = "";
		SearchResponse searchResponse = null;
		try {
			prodid = getProductID(request, response);
			source = request.getParameter("source");
			// A fresh id for each request. It is stored in a cookie and passed to the metrics
			// context, so this request's query and impression metrics share it.
			searchid = UUID.randomUUID().toString();

			// Without an explicit source, a request carrying a product id is tagged SearchBox. An
			// explicit source is also saved in a cookie.
			if (StringUtil.isEmpty(source)) {
				if (!StringUtil.isEmpty(prodid)) {
					source = "SearchBox";
				}
			} else {
				BaseController.setCookie(request, response, "autodesk.cs.source", source, -1);
			}
			
			BaseController.setCookie(request, response, "autodesk.cs.searchid", searchid, -1);
			
			int count = DEFAULT_PAGE_SIZE; 
			int urlCount = -1;
			try{
				urlCount = Integer.parseInt(request.getParameter("count"));
			}catch(Exception e){
				
			}
			
			int cookieCount = -1;
			try{
				cookieCount = Integer.parseInt(BaseController.getCookie(request, COOKIE_AUTODESK_CS_COUNT).getValue());
			}catch(Exception e){
				
			}
			
			// The cookie value counts only when it lies in 1..max, otherwise the default applies.
			// A URL value in the same range then overrides it. With max 100, cookie 20 and
			// count=50 the result is 50; count=500 is ignored and 20 stays.
			int maxCount = getMaxResultsPerPage();
			count = cookieCount > 0 && cookieCount <= maxCount ? cookieCount : DEFAULT_PAGE_SIZE;
			count = urlCount > 0 && urlCount <= maxCount ? urlCount : count;
			
			// The cookie is rewritten whenever it differs from the chosen size, including when it
			// was missing or unparsable (cookieCount stays -1). This keeps the choice for later
			// requests.
			if(count != cookieCount) {
				BaseController.setCookie(request, response, COOKIE_AUTODESK_CS_COUNT, Integer.toString(count), -1);
			}
			
			// Must be set before getQueryString runs on the next line, which reads this attribute
			// to append count. The URL is stored without the drop-down filter appended.
			request.setAttribute(RESULTS_PRE_PAGE, count);
			
			request.setAttribute(SEARCH_QUERY_ATTR, getQueryString(request, false));
			request.setAttribute(SERP_URI, getSerpBaseUri(request));
			request.setAttribute(SERP_QUERY_URI, request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));

			// An unknown view mode falls back to LIST. A valid one is kept as typed, so gallery
			// stays lower case, because valueOf serves only as the check.
			String viewOption = request.getParameter(SearchResultsBase.SEARCH_VIEW_MODE);
			if (StringUtil.isEmpty(viewOption)) {
				viewOption = ResultsViewType.LIST.toString();
			} else {

				try {
					ResultsViewType.valueOf(viewOption.toUpperCase());
				} catch (IllegalArgumentException e) {
					viewOption = ResultsViewType.LIST.toString();
				}
			}
			request.setAttribute(SearchResultsBase.SEARCH_VIEW_MODE, viewOption);

			request.setAttribute("DEFAULT_QUERY_STR", Query.getDefaultQuery(request).trim());

			// The subclass supplies the actions. executeMultiThreadedAPICalls returns after
			// waitUntilExecuted, and only then does the callback get the shared parameters with
			// their responses.
			List<Action> actions = getMultiThreadedAPICallAction(request);
			InnerActionParameters parameters = executeMultiThreadedAPICalls(request, actions);

			onMultithreadAPICallback(request, parameters);

			// The parent handler runs after the callback has processed the responses.
			super.handleRequest(request, response);

			// When several responses are SearchResponse instances, the last one in the list is
			// kept for metrics. It stays null when none is, or when an earlier step threw, and
			// then no impressions are recorded.
			for (SeekResponse sResponse : parameters.responses) {
				if (sResponse instanceof SearchResponse) {
					searchResponse = (SearchResponse) sResponse;
				}
			}

		} catch (Exception e) {
			// Errors are logged without rethrowing, so the view is still returned with whatever
			// attributes were set before the failure.
			LOGGER.error(e);
		} finally {
			captureMetrics(request, response, prodid, source, searchid, searchResponse);
		}
		return new ModelAndView(getPage(request));
	}

	protected abstract List<Action> getMultiThreadedAPICallAction(HttpServletRequest request);

	protected abstract void onMultithreadAPICallback(HttpServletRequest request, InnerActionParameters parameters);

	/**
	 * Drops the first character of the URI, normally '/': /search gives search. An empty URI gives
	 * "".
	 */
	protected String getSerpBaseUri(HttpServletRequest request) {
		String uri = request.getRequestURI();
		if (!StringUtil.isEmpty(uri)) {
			return uri.substring(1);
		}

		return "";
	}

	/**
	 * All actions share one InnerActionParameters, so each appends its response to the same list
	 * through the synchronized add. The list is returned after waitUntilExecuted.
	 */
	protected InnerActionParameters executeMultiThreadedAPICalls(HttpServletRequest request,
			List<Action> actions) throws ActionException {
		InnerActionParameters parameters = new InnerActionParameters();
		parameters.request = request;
		AsynchronousActionManager asynchronousActionManager = new AsynchronousActionManager(2, 10000);
		parameters.request = request;

		for (Action action : actions) {
			asynchronousActionManager.execute(action, parameters);
		}
		asynchronousActionManager.waitUntilExecuted();

		return parameters;
	}

	/**
	 * With replaceGlobalDropdown, the filter key chosen by getGlobalDropDownFilter names a
	 * property whose value must have exactly two ';'-separated parts, and the second part is ANDed
	 * onto the query. The result is always URL-encoded as UTF-8: chair with the value A;x:y
	 * becomes chair+AND+x%3Ay.
	 */
	protected static String appendToSearchQuery(String searchQuery, HttpServletRequest request,
			boolean replaceGlobalDropdown) {
		
		if (replaceGlobalDropdown) {
			String globalDropDownFilter = getGlobalDropDownFilter(request);

			if (!StringUtil.isEmpty(globalDropDownFilter)) {
				String propValue = PropertiesManager.getProperties().getProperty(globalDropDownFilter);
				if (!StringUtil.isEmpty(propValue)) {
					String[] valueOption = propValue.split(";");
					if (valueOption != null && valueOption.length == 2) {
						searchQuery += " AND " + valueOption[1];
					}
				}
			}
		}
		try {
			searchQuery = URLEncoder.encode(searchQuery, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
			searchQuery = URLEncoder.encode(searchQuery);
		}
		
		return searchQuery;
	}

	/**
	 * Picks the filter key in this order: a fixed key when shouldResetFileTypeFilter says so, then
	 * the globaldd parameter, then the productToFilter value for a key found inside prodid, then
	 * the value of the filters cookie. When none applies the result may be null or empty.
	 */
	private static String getGlobalDropDownFilter(HttpServletRequest request) {
		
		if(shouldResetFileTypeFilter(request)){
			return "globaldropdown.option.a";
		}

		String globalDropDownFilter = request.getParameter("globaldd");
		if (!StringUtil.isEmpty(globalDropDownFilter)) {
			return globalDropDownFilter;
		}

		String prodid = request.getParameter("prodid");
		if (!StringUtil.isEmpty(prodid)) {
			// Keys are matched as substrings anywhere in prodid. The first match in the map's
			// iteration order wins.
			if (!productToFilter.isEmpty()) {
				for (String key : productToFilter.keySet()) {
					if (prodid.contains(key)) {
						globalDropDownFilter = productToFilter.get(key);
						break;
					}
				}
			}
			if (!StringUtil.isEmpty(globalDropDownFilter)) {
				return globalDropDownFilter;
			}
		}

		Cookie[] cookies = request.getCookies();

		if (cookies != null && cookies.length > 0) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals("filters")) {
					globalDropDownFilter = cookie.getValue();
					break;
				}
			}
		}

		return globalDropDownFilter;
	}

	/**
	 * Helper method to remove ignored query parameters.
	 * 
	 * @param query
	 * @param request
	 * @throws UnsupportedEncodingException 
	 */
	protected String filterQueryString(String query, HttpServletRequest request)
			throws UnsupportedEncodingException {
		// Writes q first, taken from the decoded query passed through appendToSearchQuery with the
		// drop-down filter applied, then copies the remaining raw parameters.
		String queryString = request.getQueryString();
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(query)) {
			query = appendToSearchQuery(URLDecoder.decode(query, "UTF-8"), request, true);
			sb.append("q" + "=" + query);
		}

		if (!StringUtil.isEmpty(queryString)) {
			String[] queryStringParams = queryString.split("&");
			for (String s : queryStringParams) {
				// Parameters are excluded by prefix, not by exact name. Any parameter whose text
				// starts with q, such as qx=1, is dropped along with q itself. count is dropped
				// here and re-appended below with the chosen size.
				if (s.startsWith("prodid") || s.startsWith("q") || s.startsWith("source")
						|| s.startsWith(DROPDOWN_FILTER) || s.startsWith("ftCombo") || s.startsWith(COOKIE_AUTODESK_CS_COUNT)) {
					continue;
				}
				if (sb.length() != 0) {
					sb.append("&");
				}
				sb.append(s);
			}
		}
		
		// Uses the size handleRequest stored. A missing attribute, or a value of 0 or less, falls
		// back to DEFAULT_PAGE_SIZE.
		int count = DEFAULT_PAGE_SIZE;
		if(request.getAttribute(RESULTS_PRE_PAGE) != null) {
			count =  (Integer)request.getAttribute(RESULTS_PRE_PAGE) > 0 ? ((Integer) request.getAttribute(RESULTS_PRE_PAGE)).intValue() : DEFAULT_PAGE_SIZE;
		}
		
		sb.append("&" + COOKIE_AUTODESK_CS_COUNT + "=" + count);

		return sb.toString();
	}

	/**
	 * Shorthand that applies the drop-down filter to q.
	 */
	public static String getQueryString(HttpServletRequest request) throws IOException {
		return getQueryString(request, true);
	}

	public static String getQueryString(HttpServletRequest request, boolean replaceGlobalDropdown)
			throws IOException {

		// There are two paths. When a raw query string exists the URL is rebuilt from it;
		// otherwise it is rebuilt from the request's parameter map.
		String queryString = request.getQueryString();

		if (!StringUtil.isEmpty(queryString)) {
			StringBuilder sb = new StringBuilder();
			sb.append(request.getRequestURI() + "?");
			// q is rebuilt first so it leads the new query. flag records whether a parameter has
			// been written yet, which decides whether an '&' separator is needed.
			String searchQuery = HttpUtils.getEncodedQueryParameter(request, "q");
			boolean flag = false;
			if (!StringUtil.isEmpty(searchQuery)) {
				searchQuery = appendToSearchQuery(searchQuery, request, replaceGlobalDropdown);
				sb.append("q" + "=" + searchQuery);
				flag = true;
			}

			// Uses the same prefix-based exclusion as filterQueryString. Other parameters are
			// copied as received, without re-encoding.
			String[] queryStringParams = queryString.split("&");
			for (String s : queryStringParams) {
				if (s.startsWith("prodid") || s.startsWith("q") || s.startsWith("source")
						|| s.startsWith(DROPDOWN_FILTER) || s.startsWith("ftCombo") || s.startsWith(COOKIE_AUTODESK_CS_COUNT)) {
					continue;
				}
				if (flag) {
					sb.append("&");
				} else {
					flag = true;
				}
				sb.append(s);

			}
			// count is always appended last with the size stored by handleRequest. With size 50
			// and no filter added, /search?q=chair&startIndex=20&source=x gives
			// /search?q=chair&startIndex=20&count=50.
			int count = DEFAULT_PAGE_SIZE;
			if(request.getAttribute(RESULTS_PRE_PAGE) != null) {
				count =  (Integer)request.getAttribute(RESULTS_PRE_PAGE) > 0 ? ((Integer) request.getAttribute(RESULTS_PRE_PAGE)).intValue() : DEFAULT_PAGE_SIZE;
			}
			if (flag) {
				sb.append("&" + COOKIE_AUTODESK_CS_COUNT + "=" + count);
			} else {
				sb.append(COOKIE_AUTODESK_CS_COUNT + "=" + count);
			}

			return sb.toString();
		}

		// Fallback path. Here names are excluded by exact, case-insensitive match, and count is
		// kept like any other parameter instead of being replaced.
		Enumeration<String> params = request.getParameterNames();
		if (params == null)
			return "";
		StringBuilder queryBuilder = new StringBuilder();
		while (params.hasMoreElements()) {
			String paramName = params.nextElement();
			if (paramName.equalsIgnoreCase("source") || paramName.equalsIgnoreCase(DROPDOWN_FILTER)
					|| paramName.equalsIgnoreCase("prodid") || paramName.equalsIgnoreCase("ftCombo")) {
				continue;
			}
			String paramValue = request.getParameter(paramName);
			if (!StringUtil.isEmpty(paramName) && !StringUtil.isEmpty(paramValue)) {
				// Unlike getGlobalDropDownFilter, this path checks only globaldd and then prodid.
				// It ignores the reset rule and the filters cookie.
				if (paramName.equalsIgnoreCase("q") && replaceGlobalDropdown) {
					String globalDropDownFilter = request.getParameter("globaldd");
					if (!StringUtil.isEmpty(globalDropDownFilter)) {
						String propValue = PropertiesManager.getProperties().getProperty(globalDropDownFilter);
						String[] valueOption = StringUtil.isEmpty(propValue) ? null : propValue.split(";");
						if (valueOption != null && valueOption.length == 2) {
							paramValue += " AND " + valueOption[1];
						}
					} else {
						String prodid = request.getParameter("prodid");
						if (!StringUtil.isEmpty(prodid)) {
							if (!productToFilter.isEmpty()) {
								for (String key : productToFilter.keySet()) {
									if (prodid.contains(key)) {
										globalDropDownFilter = productToFilter.get(key);
										break;
									}
								}
							}
							if (!StringUtil.isEmpty(globalDropDownFilter)) {
								String propValue = PropertiesManager.getProperties().getProperty(
										globalDropDownFilter);
								if (!StringUtil.isEmpty(propValue)) {
									String[] valueOption = propValue.split(";");
									if (valueOption != null && valueOption.length == 2) {
										paramValue += " AND " + valueOption[1];
									}
								}
							}
						}
					}
				}
				if (queryBuilder.length() > 0) {
					queryBuilder.append("&");
				}
				// Each value is URL-encoded as UTF-8. When no usable parameter remains, the bare
				// URI is returned.
				try {
					queryBuilder.append(paramName + "=" + URLEncoder.encode(paramValue, "UTF-8"));
				} catch (UnsupportedEncodingException ignore) {
					queryBuilder.append(paramName + "=" + URLEncoder.encode(paramValue));
				}
			}
		}

		if (queryBuilder.length() > 0) {
			return request.getRequestURI() + "?" + queryBuilder.toString();
		} else {
			return request.getRequestURI();
		}
	}

	/**
	 * Joins two query parts with AND unless either already has AND, NOT or OR at the join, putting
	 * '+' beside the join. "a" and "b" give "a + AND + b", and "a AND" and "b" give "a AND + b".
	 * An empty second part returns the first unchanged.
	 */
	protected String mergeSearchQuery(String firstPart, String secondPart)
			throws UnsupportedEncodingException {
		String result = firstPart;
		if (!StringUtil.isEmpty(secondPart)) {
			firstPart = firstPart.trim() + " ";
			secondPart = " " + secondPart.trim();
			if (firstPart.endsWith(" AND ") || firstPart.endsWith(" NOT ") || firstPart.endsWith(" OR ")
					|| secondPart.startsWith(" AND ") || secondPart.startsWith(" NOT ")
					|| secondPart.startsWith(" OR ")) {
				result = firstPart + "+" + secondPart;
			} else {
				result = firstPart + "+" + " AND " + "+" + secondPart;
			}
		} else {
			return firstPart;
		}
		return result;
	}

	/**
	 * Method that captures metric values.
	 * 
	 * @param request
	 * @param response
	 */
	private void captureMetrics(HttpServletRequest request, HttpServletResponse response, String prodid,
			String source, String searchid, SearchResponse searchResponse) {
		try {
			// Reuses the visitor id from the request context. A missing id is generated and saved
			// in a never-expiring cookie.
			WebContext webContext = new WebContext(request);
			String uuid = webContext.getUuid();
			if (StringUtil.isEmpty(uuid)) {
				uuid = UUID.randomUUID().toString();
				webContext.setUuid(uuid);
				BaseController.setNeverExpiredCookie(request, response, "autodesk.cs.uuid", uuid);
			}

			// Each of these values is set on the context only when it is non-empty.
			String uid = getUid();
			if (!StringUtil.isEmpty(uid)) {
				webContext.setUid(uid);
			}

			if (!StringUtil.isEmpty(prodid)) {
				webContext.setProdid(prodid);
			}

			if (!StringUtil.isEmpty(source)) {
				webContext.setSource(source);
			}

			if (!StringUtil.isEmpty(searchid)) {
				webContext.setSearchid(searchid);
			}

			// Both metric methods run between pushContext and popContext.
			MetricLogger.pushContext(webContext);
			captureSearchQueryMetrics(request, searchResponse);
			captureSearchResultsMetrics(request, searchResponse);
			MetricLogger.popContext();
		} catch (Exception e) {
			LOGGER.error("Exception caught during metrics capture: ", e);
		}
	}

	/**
	 * Method that captures search query metrics.
	 * 
	 * @param request
	 * @param searchResponse
	 */

	private void captureSearchQueryMetrics(HttpServletRequest request, SearchResponse searchResponse) {
		// One metric per request. record runs in finally, so the metric is written even when a
		// field fails, holding whatever fields were added before that.
		Metric metric = new Metric("search-query");
		metric.setType(MetricType.SEARCH_QUERY);
		try {
			metric.addField(SearchQueryMetric.CACHED, "false");
			metric.addField(SearchQueryMetric.QUERY_STRING, request.getAttribute(SERP_QUERY_URI));
			String query = (String) request.getAttribute(SEARCH_QUERY_ATTR);
			String startIndexParam = request.getParameter("startIndex");
			String countParam = request.getParameter("count");

			// Tabs become spaces before filters are parsed. An InvalidQueryException leaves out
			// the field being added and any after it in this block.
			if (!StringUtil.isEmpty(query)) {
				try {
					metric.addField(SearchQueryMetric.KEYWORDS, SearchResults.getSearchString(query));
					metric.addField(SearchQueryMetric.FILTERS, Query.getFilterss(query.replace("\t", " ")));
				} catch (InvalidQueryException e) {
				}
				String[] queryParams = Query.getQueryParameters(query);
				if (queryParams != null) {
					// For a parameter such as category:chairs, the text after the first ':' is
					// logged. canonicalcategory does not start with category, so each parameter
					// feeds at most one of the two fields.
					for (String s : queryParams) {
						if (s.trim().startsWith("category")) {
							metric.addField(SearchQueryMetric.CATEGORY, s.trim().substring(s.trim().indexOf(":") + 1));
						}
						if (s.trim().startsWith("canonicalcategory")) {
							metric.addField(SearchQueryMetric.CANONICALCATEGORY, s.trim().substring(s.trim().indexOf(":") + 1));
						}
					}
				}
			}
			metric.addField(SearchQueryMetric.QUERY_LANGUAGE, "en-US");
			// These fields come from the raw parameters, not from the size handleRequest chose. A
			// missing count logs 20 and a missing startIndex logs 0.
			metric.addField(SearchQueryMetric.MAXRESULTS, StringUtil.isEmpty(countParam) ? 20 : countParam);
			metric.addField(SearchQueryMetric.STARTAT, StringUtil.isEmpty(startIndexParam) ? 0 : startIndexParam);

			if (searchResponse != null) {
				metric.addField(SearchQueryMetric.HITS, searchResponse.getResultCount());
			}
		} catch (Exception e) {
			LOGGER.error("Exception caught during metrics capture for query: " + request.getQueryString(), e);
		} finally {
			metric.record();
		}
	}

	/**
	 * Method that captures search results metrics.
	 * 
	 * @param request
	 * @param searchResponse
	 */
	private void captureSearchResultsMetrics(HttpServletRequest request, SearchResponse searchResponse) {
		// Records one impressions metric per entry, numbered from 1 in response order. Each
		// carries the href of the entry's first ALTERNATE link and the filters parsed from the raw
		// q parameter.
		if (searchResponse == null) {
			return;
		}
		String filters = "";
		int ctr = 1;

		String query = request.getParameter("q");
		if (!StringUtil.isEmpty(query)) {
			try {
				filters = Query.getFilterss(query.replace("\t", " "));
			} catch (InvalidQueryException e) {
			}
		}

		if (searchResponse != null && searchResponse.getEntries() != null) {
			Metric metric = null;
			Collection<Link> links = null;
			for (Entry entry : searchResponse.getEntries()) {
				metric = new Metric(MetricType.IMPRESSIONS);
				try {
					metric.addField(ImpressionsMetric.FILTERS, filters);
					links = entry.getLinks();
					for (Iterator<Link> iterator = links.iterator(); iterator.hasNext();) {
						Link l = iterator.next();
						if (l.getRelationship().equals(Link.Relationship.ALTERNATE)) {
							metric.addField(ImpressionsMetric.PRODUCTURL, l.getHref());
							break;
						}
					}
					// ctr advances only when the fields before it were added without an exception,
					// so a failed entry does not use up a number.
					metric.addField(ImpressionsMetric.ORDER, ctr);
					ctr++;
				} catch (Exception e) {
					LOGGER.error("Exception caught during metrics capture for query: " + request.getQueryString(), e);
				} finally {
					metric.record();
				}
			}
		} else {
			if (searchResponse == null) {
				LOGGER.warn("Search Response is null for query '" + query + "'.");
			} else {
				LOGGER.warn("Search Response Entries are null for query '" + query + "'.");
			}
		}
	}

	/**
	 * Groups renderable links by extension in a map sorted by the configured link order. Null or
	 * empty input gives null, and the map can be empty when no link qualifies.
	 */
	public static SortedMap<String, List<Link>> getValidLinks(Collection<Link> inputLinks, final String feedId) {

		if (inputLinks != null && !inputLinks.isEmpty()) {
			SortedMap<String, List<Link>> validLinks = new TreeMap<String, List<Link>>(new Comparator<String>() {
				@Override
				public int compare(String extn1, String extn2) {
					// Extensions equal ignoring case count as one key and share a list. Configured
					// extensions come first by position, and unconfigured ones follow in
					// case-insensitive order. Lookup uses the extension as given, so only
					// lower-case extensions find the lower-cased keys. With the order "pdf;zip",
					// the keys zip, txt, pdf, doc sort as pdf, zip, doc, txt.
					if (extn1.equalsIgnoreCase(extn2)) {
						return 0;
					}
					Integer order1 = linkTypeSortOrderMap.get(extn1);
					Integer order2 = linkTypeSortOrderMap.get(extn2);
					if (order1 == null && order2 == null) {
						return extn1.compareToIgnoreCase(extn2);
					}
					if (order1 == null && order2 != null) {
						return 1;
					}
					if (order1 != null && order2 == null) {
						return -1;
					}
					int result = order1.compareTo(order2);
					return result == 0 ? extn1.compareToIgnoreCase(extn2) : result;
				}
			});
			// Identify unique set of renderable links.
			for (Link link : inputLinks) {
				if (link == null) {
					continue;
				}
				String linkType = link.getType();
				// A link is skipped when it has no type, is not renderable for this feed, or has
				// no extension.
				if (StringUtil.isEmpty(linkType) || !LinkUtil.isRenderable(linkType, feedId)) {
					continue;
				}

				String extension = LinkUtil.getLinkExtension(link);
				if (StringUtil.isEmpty(extension)) {
					continue;
				}

				List<Link> links = validLinks.get(extension);
				if (links == null) {
					links = new ArrayList<Link>();
					validLinks.put(extension, links);
				}
				links.add(link);
			}
			return validLinks;
		}

		return null;
	}

	/**
	 * Gets the query string to the previous or next page
	 * 
	 * @param queryString
	 * @param nextPage
	 * @param totalResults
	 * @param pageSize
	 * @param isUgc
	 */
	public static String getLinkForPreviousOrNextPage(String queryString, boolean nextPage, int totalResults,
			int pageSize, boolean isUgc) {
		if (StringUtil.isEmpty(queryString) && isUgc == false) {
			return "";
		}
		String newQueryString = queryString;
		if (pageSize <= 0) {
			pageSize = SearchResultsBase.DEFAULT_PAGE_SIZE;
		}
		int startAt = 0;

		// Returns "" when there is no previous page (start at 0 or below) or no next page (the
		// next start would reach totalResults). A size of 0 or less has already become
		// DEFAULT_PAGE_SIZE. With 95 results, size 20 and startIndex=80, next gives "" and
		// previous turns startIndex=80 into startIndex=60.
		int currentStartAt = SearchResultsBase.getCurrentStartAt(queryString);
		if ((currentStartAt <= 0 && nextPage == false)
				|| (((currentStartAt + pageSize) >= totalResults) && nextPage == true)) {
			return "";
		}

		if (nextPage) {
			startAt = currentStartAt + pageSize;
		} else {
			startAt = currentStartAt - pageSize;
		}

		// An existing startIndex=value is replaced as text, which needs the value written exactly
		// as getCurrentStartAt parsed it. Without startIndex the parameter is appended, for
		// example &startIndex=20 for the next page from the start.
		int startAtParamIndex = queryString.indexOf("startIndex");
		String currentStartAtValue = startAtParamIndex != -1 ? String.valueOf(currentStartAt) : "";
		if (!StringUtil.isEmpty(currentStartAtValue)) {
			newQueryString = newQueryString.replace(("startIndex" + "=" + currentStartAtValue),
					("startIndex" + "=" + String.valueOf(startAt)));
		} else {
			newQueryString = newQueryString + "&" + "startIndex" + "="
					+ String.valueOf(startAt);
		}
		// For UGC results the SERP URL from SearchUtil is put in front; otherwise only the query
		// string is returned.
		if (isUgc) {
			return SearchUtil.getSERPUrl(isUgc) + "?" + newQueryString;
		} else {
			return newQueryString;
		}
	}

	/**
	 * Gets the first or last page url
	 * 
	 * @param queryString
	 * @param isFirst
	 * @param totalResults
	 * @param pageSize
	 * @param isUgc
	 */
	public static String getLinkForFirstOrLastPage(String queryString, boolean isFirst, int totalResults,
			int pageSize, boolean isUgc) {
		if ((StringUtil.isEmpty(queryString) || totalResults <= 0) && isUgc == false) {
			return "";
		}

		if (pageSize <= 0) {
			pageSize = SearchResultsBase.DEFAULT_PAGE_SIZE;
		}
		int startAtParamIndex = queryString.indexOf("startIndex");

		// The first page starts at 0. The last starts at the highest multiple of pageSize below
		// totalResults: 95 results at 20 per page give 80. For 100 results the formula gives 100,
		// which is corrected to 80 because a start equal to the total would show no results.
		int newStartAt = isFirst ? 0 : (totalResults - (totalResults % pageSize));
		if (newStartAt == totalResults) {
			newStartAt = totalResults - pageSize;
		}

		String newQueryString = "";
		// Replaces the value after startIndex= up to the next '&' or the end, keeping the rest.
		// Without startIndex, the parameter is appended below.
		if (startAtParamIndex != -1) {
			int nextParamIndex = queryString.indexOf("&", startAtParamIndex);
			if (nextParamIndex != -1) {
				newQueryString = queryString
						.substring(0, startAtParamIndex + "startIndex".length() + 1)
						+ String.valueOf(newStartAt) + queryString.substring(nextParamIndex);

			} else {
				newQueryString = queryString.substring(0,
						startAtParamIndex + "startIndex".length() + 1)
						+ String.valueOf(newStartAt);
			}
		}

		if (StringUtil.isEmpty(newQueryString)) {
			newQueryString = queryString + "&" + "startIndex" + "="
					+ String.valueOf(newStartAt);
		}
		if (isUgc) {
			return SearchUtil.getSERPUrl(isUgc) + "?" + newQueryString;
		} else {
			return newQueryString;
		}
	}

	/**
	 * Get the start at by looking into the start index query parameter.
	 * 
	 * @param queryString
	 * @return The start index if StartAtParamter is available in the query
	 *         string. Otherwise it will return 0.
	 */
	public static int getCurrentStartAt(String queryString) {
		// Reads the text after startIndex= up to the next '&': q=x&startIndex=40&count=20 gives
		// 40. A missing parameter or a non-numeric value gives 0. queryString must not be null.
		int startAtParamIndex = queryString.indexOf("startIndex");
		int currentStartAt = 0;
		String currentStartAtValue = "";
		if (startAtParamIndex != -1) {
			int nextParamIndex = queryString.indexOf("&", startAtParamIndex);
			if (nextParamIndex != -1) {
				currentStartAtValue = queryString.substring(startAtParamIndex
						+ "startIndex".length() + 1, nextParamIndex);
			} else {
				currentStartAtValue = queryString.substring(startAtParamIndex
						+ "startIndex".length() + 1);
			}
			if (!StringUtil.isEmpty(currentStartAtValue)) {
				try {
					currentStartAt = Integer.parseInt(currentStartAtValue);
				} catch (NumberFormatException ignore) {
				}
			}
		}

		return currentStartAt;
	}

	/**
	 * Returns the search urls for LIST and GALLERY views
	 * 
	 * @param type
	 * @param queryString
	 * @param isUgc
	 */
	public static String getSearchUrlForView(ResultsViewType type, String queryString, boolean isUgc) {
		if (StringUtil.isEmpty(queryString) && isUgc == false) {
			return "";
		}

		if (type == null) {
			type = ResultsViewType.LIST;
		}

		// Sets viewMode to the lower-cased type name, replacing an existing value up to the next
		// '&' or appending &viewMode=gallery style. A null type means LIST.
		int viewModeIndex = queryString.indexOf(SEARCH_VIEW_MODE);
		String newQueryString = queryString;
		if (viewModeIndex != -1) {
			int nextParamIndex = queryString.indexOf("&", viewModeIndex);
			if (nextParamIndex != -1) {
				newQueryString = queryString.substring(0, viewModeIndex + SEARCH_VIEW_MODE.length() + 1)
						+ type.toString().toLowerCase() + queryString.substring(nextParamIndex);
			} else {
				newQueryString = queryString.substring(0, viewModeIndex + SEARCH_VIEW_MODE.length() + 1)
						+ type.toString().toLowerCase();
			}
		} else {
			newQueryString = newQueryString + "&" + SEARCH_VIEW_MODE + "=" + type.toString().toLowerCase();
		}
		return newQueryString;
	}

	/**
	 * 
	 * @param groupBy
	 *            which can be product or manufacturer
	 * @param queryString
	 * @param isUgc
	 */
	public static String getSearchUrlForGroupBy(String groupBy, String queryString, boolean isUgc) {

		// An empty query string for non-UGC results leads back to the plain SERP URL.
		if (StringUtil.isEmpty(queryString) && isUgc == false) {
			return SearchUtil.getSERPUrl(isUgc);
		}

		int groupByIndex = queryString.toLowerCase().indexOf("groupBy".toLowerCase() + "=");
		String newQueryString = queryString;
		// Only manufacturer grouping is written into the URL, replacing any existing groupBy and
		// joining with '?' or '&' depending on whether a query part exists. Any other value
		// removes groupBy. A URL without groupBy is returned untouched, even for UGC.
		if (!StringUtil.isEmpty(groupBy) && groupBy.equalsIgnoreCase(SearchResultsBase.SEARCH_RESULT_BY_MANUFACTURER)) {

			newQueryString = removeParameterInSearchUrl("groupBy", queryString);
			if (newQueryString.contains("?")) {
				newQueryString = newQueryString + "&" + "groupBy" + "="
						+ groupBy.toLowerCase();
			} else {
				newQueryString = newQueryString + "?" + "groupBy" + "="
						+ groupBy.toLowerCase();
			}

		} else {
			if (groupByIndex == -1) {
				return queryString;
			}
			newQueryString = removeParameterInSearchUrl("groupBy", queryString);
		}

		if (isUgc) {
			return SearchUtil.getSERPUrl(isUgc) + "?" + newQueryString;
		} else {
			return newQueryString;
		}
	}

	/**
	 * Removes the parameter from a search url, e.g. startIndex from
	 * /search?q=test&startIndex=10
	 * 
	 * @param parameter
	 * @param query
	 */

	public static String removeParameterInSearchUrl(String parameter, String query) {

		// Keeps every part after '?' that does not start with the parameter name, ignoring case,
		// so the match is by prefix. /search?q=test&startIndex=10 without startIndex gives
		// /search?q=test. A URL left with no parts returns only the text before '?', and a URL
		// without '?' comes back unchanged.
		int startIndex = query.indexOf("?");
		if (startIndex == -1) {
			return query;
		}

		StringBuilder sb = new StringBuilder();
		String hostStr = query.substring(0, startIndex);
		String parametersStr = query.substring(startIndex + 1);
		String[] parts = parametersStr.split("&");

		for (String p : parts) {
			if ((p.indexOf("=") != -1 || !p.equalsIgnoreCase(parameter))
					&& !p.toLowerCase().startsWith(parameter.toLowerCase())) {
				sb.append(p);
				sb.append("&");
			}
		}

		parametersStr = sb.toString();

		if (StringUtil.isEmpty(parametersStr)) {
			return hostStr;
		} else {
			return hostStr + "?" + parametersStr.substring(0, parametersStr.length() - 1);
		}
	}

	/**
	 * Removes the parameter in the query string Takes the indexof parameter and
	 * then searches for the next '&' and then removes the parameter
	 * 
	 * @param parameter
	 * @param query
	 */

	public static String removeParameterInQueryString(String parameter, String query) {

		if (StringUtil.isEmpty(query) || StringUtil.isEmpty(parameter)) {
			return query;
		}

		// Cuts from the first occurrence of the name through the following '&', then trims a
		// trailing '&' and clears a lone '?'. "?n1=v1&name=value&n2=v2" gives "?n1=v1&n2=v2",
		// "?n1=v1&name=value" gives "?n1=v1", and "?name=" gives "".
		int paramIndex = query.indexOf(parameter);
		if (paramIndex == -1) {
			return query;
		}

		int nextParamIndex = query.indexOf("&", paramIndex);
		String returnQuery = "";

		if (nextParamIndex == -1) {
			returnQuery = query.substring(0, paramIndex);
		} else {
			returnQuery = (query.substring(0, paramIndex) + query.substring(nextParamIndex + 1));
		}

		if (returnQuery.endsWith("&")) {
			returnQuery = returnQuery.substring(0, returnQuery.length() - 1);
		} else if (returnQuery.equals("?")) {
			returnQuery = "";
		}

		return returnQuery;

	}

	/**
	 * Prints removeParameterInQueryString results for sample inputs. The samples cover a leading
	 * '?', empty values, first, middle and last positions, a missing name, and empty arguments,
	 * which return the query unchanged.
	 */
	public static void main(String args[]) {

		System.out.println("Case 1 : " + removeParameterInQueryString("name", "?name="));
		System.out.println("Case 2 : " + removeParameterInQueryString("name", "?name=value"));
		System.out.println("Case 3 : " + removeParameterInQueryString("name", "name="));
		System.out.println("Case 4 : " + removeParameterInQueryString("name", "name=value"));

		System.out.println("Case 5 : " + removeParameterInQueryString("name", "?n1=v1&name="));
		System.out.println("Case 6 : " + removeParameterInQueryString("name", "n1=v1&name="));
		System.out.println("Case 7 : " + removeParameterInQueryString("name", "?n1=v1&name=value"));
		System.out.println("Case 8 : " + removeParameterInQueryString("name", "n1=v1&name=value"));

		System.out.println("Case 9 : " + removeParameterInQueryString("name", "?n1=v1&name=value&n2=v2"));
		System.out.println("Case 10 : " + removeParameterInQueryString("name", "n1=v1&name=value&n2=v2"));

		System.out.println("Case 11 : " + removeParameterInQueryString("name", "?n1=v1&name=&n2=v2"));
		System.out.println("Case 12 : " + removeParameterInQueryString("name", "n1=v1&name=&n2=v2"));

		System.out.println("Case 13 : " + removeParameterInQueryString("name", "?name=value&n2=v2"));
		System.out.println("Case 14 : " + removeParameterInQueryString("name", "name=value&n2=v2"));

		System.out.println("Case 14 : " + removeParameterInQueryString("name", "?name=&n2=v2"));
		System.out.println("Case 15 : " + removeParameterInQueryString("name", "name=&n2=v2"));

		System.out.println("Case 16 : " + removeParameterInQueryString("", "name=&n2=v2"));
		System.out.println("Case 17 : " + removeParameterInQueryString(null, "name=&n2=v2"));

		System.out.println("Case 18 : " + removeParameterInQueryString("", ""));
		System.out.println("Case 19 : " + removeParameterInQueryString(null, null));

		System.out.println("Case 20 : " + removeParameterInQueryString("name", "n2=v2"));
	}

	/**
	 * Get the parameter value in a search url, e.g. the value of startIndex
	 * in /search?q=test&startIndex=10
	 * 
	 * @param parameter
	 * @param query
	 */

	public static String getParameterInSearchUrl(String parameter, String query) {

		// Finds ?name or &name ignoring case and returns the original-case text after the
		// following '=' up to the next '&'. /search?q=test&startIndex=10 with startIndex gives 10,
		// and a missing parameter gives "". The name is matched by prefix.
		String queryTmp = query.toLowerCase();
		String paramterTmp = parameter.toLowerCase();

		int startIndex = queryTmp.indexOf("?" + paramterTmp);

		if (startIndex == -1) {
			startIndex = queryTmp.indexOf("&" + paramterTmp);
			if (startIndex == -1) {
				return "";
			}
		}

		// startIndex now points at the character right after the name, normally '='. The value
		// starts one position further.
		startIndex = startIndex + 1 + paramterTmp.length();

		int endIndex = queryTmp.indexOf("&", startIndex + 1);

		if (endIndex == -1) {
			return query.substring(startIndex + 1);
		} else {
			return query.substring(startIndex + 1, endIndex);
		}

	}

	/**
	 * Returns the first page index and an end index one past the last page link shown. With the
	 * default of 9 links (half is 4) and 20 pages: page 2 gives 0 to 9, page 10 gives 6 to 15, and
	 * page 17 gives 11 to 20. With 5 pages the result is 0 to 5.
	 */
	public static Pair<Integer, Integer> buildPaginationIndexs(int curIndex, int totalPageCount) {
		int firstPaginationIndex = 0;
		int lastPaginationIndex = 0;
		int midPaginatinIndexCount = PAGINATION_MAX_COUNT_PER_PAGE / 2;
		if (totalPageCount <= PAGINATION_MAX_COUNT_PER_PAGE) {
			lastPaginationIndex = totalPageCount;
		} else if (curIndex <= midPaginatinIndexCount) {
			lastPaginationIndex = PAGINATION_MAX_COUNT_PER_PAGE;
		} else if (totalPageCount - curIndex <= midPaginatinIndexCount) {
			firstPaginationIndex = totalPageCount - PAGINATION_MAX_COUNT_PER_PAGE;
			lastPaginationIndex = totalPageCount;
		} else {
			firstPaginationIndex = curIndex - midPaginatinIndexCount;
			lastPaginationIndex = curIndex + midPaginatinIndexCount + 1;
		}

		return new Pair<Integer, Integer>(firstPaginationIndex, lastPaginationIndex);
	}

	public static String getPreviousPaginationUrl(String curHref, int curPageIndex, int totalPageCount,
			int resultsPerPage) {

		// Page indexes start at 0. Page 3 at 20 per page links to startIndex=40, and page 0 has no
		// previous link.
		if (curPageIndex > 0) {
			return removeParameterInSearchUrl("startIndex", curHref) + "&"
					+ "startIndex" + "=" + ((curPageIndex - 1) * resultsPerPage);

		}
		return "";

	}

	public static String getNextPaginationUrl(String curHref, int curPageIndex, int totalPageCount,
			int resultsPerPage) {

		// There is no next link on the last page or when there is only one page. Otherwise
		// startIndex is (curPageIndex + 1) * resultsPerPage.
		if (curPageIndex + 1 < totalPageCount && totalPageCount != 1) {
			return removeParameterInSearchUrl("startIndex", curHref) + "&"
					+ "startIndex" + "=" + ((curPageIndex + 1) * resultsPerPage);
		} else {
			return "";
		}
	}

	/**
	 * Link for any 0-based page: page 4 at 50 per page gives startIndex=200.
	 */
	public static String getPaginationUrl(String curHref, int curPageIndex, int resultsPerPage) {
		return SearchResults.removeParameterInSearchUrl("startIndex", curHref) + "&"
				+ "startIndex" + "=" + (curPageIndex * resultsPerPage);
	}

	/**
	 * Reads the size stored by handleRequest. A missing attribute makes the unboxing throw, and
	 * DEFAULT_PAGE_SIZE is returned.
	 */
	public static int getResultsCountPerPage(HttpServletRequest request) {
		try {
			return (Integer) request.getAttribute(RESULTS_PRE_PAGE);
		} catch (Exception e) {

		}
		return DEFAULT_PAGE_SIZE;
	}

	/**
	 * Integer division maps a start offset to its page: startIndex 45 at 20 per page gives 2. A
	 * null or non-numeric value gives 0. resultsPerPage must be non-zero.
	 */
	public static int getCurPaginationIndex(String startIndex, int resultsPerPage) {
		int curIndex = 0;
		try {
			curIndex = Integer.parseInt(startIndex) / resultsPerPage;
		} catch (NumberFormatException e) {
		}
		return curIndex;
	}

	/**
	 * Simple Java bean class that passes parameters to multi-threaded actions.
	 */
	protected class InnerActionParameters implements ActionParameters {
		/**
		 * Set by executeMultiThreadedAPICalls before any action runs.
		 */
		HttpServletRequest request = null;
		/**
		 * Filled by the actions through add. handleRequest and the subclass callback read it after
		 * waitUntilExecuted.
		 */
		List<SeekResponse> responses = new ArrayList<SeekResponse>();

		/**
		 * Synchronized because actions running on the manager's threads append to this one shared
		 * list.
		 */
		public synchronized void add(SeekResponse response) {
			responses.add(response);
		}
	}

	/**
	 * True only when the entry's isApproved property parses as true, ignoring case. A missing
	 * entry or property gives false.
	 */
	public static boolean getIsApproved(Entry entry) {
		return getBooleanEntryProperty(entry, IS_APPROVED_PROPERTY_NAME);
	}

	public static boolean getIsRMSGCompliant(Entry entry) {
		return getBooleanEntryProperty(entry, IS_RMSG_Compliant_PROPERTY_NAME);
	}

	private static boolean getBooleanEntryProperty(Entry entry, String propertyName) {
		boolean isTrue = false;
		String isTrueProperty = getEntryProperty(entry, propertyName);
		if (!StringUtil.isEmpty(isTrueProperty)) {
			isTrue = Boolean.parseBoolean(isTrueProperty);
		}
		return isTrue;
	}

	/**
	 * Returns "" when the entry, the name or the entry properties are missing; otherwise returns
	 * the stored value.
	 */
	private static String getEntryProperty(Entry entry, String propertyName) {
		String property = "";

		if ((entry != null) && (!StringUtil.isEmpty(propertyName)) && (entry.getEntryProperties() != null)) {
			property = entry.getEntryProperties().getProperty(propertyName);
		}
		return property;
	}
	/**
	 * Splits the URI on '/' and drops empty segments: /a/b/c gives [a, b, c] and //a/ gives [a].
	 */
	protected static List<String> getRequestPath(HttpServletRequest request){		
		List<String> r  = new ArrayList<String>();
		
		String url = request.getRequestURI();
		String[] parts = url.split("/");
		
		for(String p : parts){
			if(!StringUtil.isEmpty(p)){
				r.add(p);
			}
		}		
		
		return r;
	}
}
