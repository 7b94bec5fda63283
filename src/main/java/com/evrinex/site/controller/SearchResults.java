/*
 * Builds a search results page's data by calling local HTTP API endpoints for search, manufacturer
 * group-by, filter and taxonomy results, then parsing the returned bytes into typed responses.
 * getMultiThreadedAPICallAction builds Action objects that each run one fetcher and add its
 * response to the shared InnerActionParameters. onMultithreadAPICallback then walks those
 * responses and stores each as a request attribute for the view. Endpoint paths are assembled once
 * at class load from configured names, version and formatter. Static helpers pull filter pairs and
 * free text out of query strings and URIs. The SEO helpers give display names only once the
 * callback has stored FILTER_RESPONSE_OBJ; subclasses supply the API query string through
 * queryReslover.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.Constants;
import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.api.core.response.FiltersResponse;
import com.evrinex.seek.api.core.response.GetAttributesInfoResponse;
import com.evrinex.seek.api.core.response.GetPathPrunedResponse;
import com.evrinex.seek.api.core.response.GetSiblingsPrunedResponse;
import com.evrinex.seek.api.core.response.SearchResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.util.APIHttpUtil;
import com.evrinex.seek.search.engine.filters.Filter;
import com.evrinex.site.filter.FilterPanelUtils;
import com.evrinex.site.filter.FilterUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public abstract class SearchResults extends SearchResultsBase
{

    private static final Logger LOGGER = Logger.getLogger(SearchResults.class);

    /**
     * Each API name, version and formatter is read once when the class loads, falling back to the
     * shown default when the key is absent, so the values are fixed for the life of the class.
     */
    private static final String SEARCH_API_NAME = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.searchresults.api.name", "search");
    private static final String TAXONOMY_API_NAME = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.searchresults.taxonomy.name", "taxonomy");
    private static final String SEARCH_GROUP_BY_API_NAME = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.searchgroupby.api.name", "SearchGroupBy");
    private static final String GET_SIBLINGS_PRUNED_API_NAME = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.getsiblingspruned.api.name", "getSiblingsPruned");
    private static final String GET_PATH_PRUNED_API_NAME = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.getpathpruned.api.name", "getPathPruned");
    private static final String FILTER_API_NAME = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.filter.api.name", "filters");
    private static final String API_VERSION = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.api.version", "v1");
    private static final String SEARCH_API_TRANSFORMER = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.searchresults.api.transformer", "lite");
    private static final String API_FORMATTER = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.api.transformer", "xml");

    /**
     * With every default this becomes "/api/search/v1/lite/xml"; only the search path carries the
     * transformer segment.
     */
    private static final String SEARCH_API_URL = "/api/" + SEARCH_API_NAME + "/" + API_VERSION + "/" +
            SEARCH_API_TRANSFORMER + "/" + API_FORMATTER;
    /**
     * With defaults this becomes "/api/filters/v1/xml".
     */
    private static final String FILTER_API_URL = "/api/" + FILTER_API_NAME + "/" + API_VERSION + "/" +
            API_FORMATTER;
    /**
     * With defaults this becomes "/api/SearchGroupBy/v1/xml".
     */
    private static final String SEARCH_GROUP_BY_API_URL = "/api/" + SEARCH_GROUP_BY_API_NAME + "/" + API_VERSION +
            "/" + API_FORMATTER;
    /**
     * Taxonomy calls nest the method name under the taxonomy name, so defaults give
     * "/api/taxonomy/getSiblingsPruned/v1/xml".
     */
    private static final String GET_SIBLINGS_PRUNED_API_URL =
            "/api/" + TAXONOMY_API_NAME + "/" + GET_SIBLINGS_PRUNED_API_NAME + "/" + API_VERSION + "/" +
                    API_FORMATTER;
    /**
     * With defaults this becomes "/api/taxonomy/getPathPruned/v1/xml".
     */
    private static final String GET_PATH_PRUNED_API_URL =
            "/api/" + TAXONOMY_API_NAME + "/" + GET_PATH_PRUNED_API_NAME + "/" + API_VERSION + "/" +
                    API_FORMATTER;
    /**
     * Read at class load like the API settings; the flag is false when the key is missing.
     */
    public static final boolean SURVEY_PAGE_ENABLE = PropertiesManager.getProperties().getBooleanProperty(
            "com.evrinex.site.survey.page.enable", false);
    public static final String SURVEY_PAGE_URL = PropertiesManager.getProperties().getProperty(
            "com.evrinex.site.survey.page.url", "http://vovici.com/wsb.dll/s/4580g43d19?wsb1=test");

    protected static final String MANUF_FILTER_PANEL_KEY = "manufacturer";
    protected static final String CONTENT_SOURCE_FILTER_PANEL_KEY = "producttype";
    public static final String CATEGORY_PANEL_KEY = "category";
    public static final String BREADCRUMB_MODEL = "breadcrumb";
    /**
     * Shared by every instance; the static block below makes "category" its only entry.
     */
    protected static final Set<String> HIDDEN_CATEGORY_FILTER = new HashSet<String>();

    static
    {
        HIDDEN_CATEGORY_FILTER.add(CATEGORY_PANEL_KEY);
    }

    public SearchResults (String page)
    {
        super(page);
    }

    public SearchResults (String page, String pageName)
    {
        super(page, pageName);
    }

    /**
     * Always returns two actions, with the filter action second.
     */
    @Override
    protected List<Action> getMultiThreadedAPICallAction (HttpServletRequest request)
    {
        List<Action> actions = new ArrayList<Action>();
        // The null test comes first so equalsIgnoreCase is never called on a missing parameter;
        // "groupBy=Manufacturer" in any case swaps the plain search for the group-by search.
        if (request.getParameter("groupBy") != null && request.getParameter("groupBy").equalsIgnoreCase("manufacturer"))
            actions.add(createMultithreadSearchGroupByResponseAction(request));
        else
            actions.add(createMultithreadSearchResponseAction(request));
        actions.add(createMultithreadFilterResponseAction(request));
        return actions;
    }

    /**
     * Dispatches each collected response by its runtime type to a request attribute. A null entry,
     * such as one added when an API body was empty, matches no instanceof test and is skipped.
     */
    @Override
    protected void onMultithreadAPICallback (HttpServletRequest request,
            SearchResultsBase.InnerActionParameters asyncResult)
    {
        for (SeekResponse response : asyncResult.responses)
        {
            if (response instanceof SearchResponse)
            {
                SearchResponse searchResponse = (SearchResponse) response;
                // Search and group-by results are stored only when they have entries, so the view
                // sees the attribute absent rather than empty.
                if (searchResponse != null && searchResponse.getEntries() != null &&
                        !searchResponse.getEntries().isEmpty())
                {
                    request.setAttribute("SEARCH_RESPONSE", searchResponse);
                }
            }
            else if (response instanceof GetAttributesInfoResponse)
            {
                GetAttributesInfoResponse searchGroupByResponse = (GetAttributesInfoResponse) response;
                if (searchGroupByResponse != null && searchGroupByResponse.getAttributesInfo() != null &&
                        !searchGroupByResponse.getAttributesInfo().isEmpty())
                {
                    request.setAttribute("SEARCH_GROUP_BY_RESPONSE", searchGroupByResponse);
                }
            }
            else if (response instanceof FiltersResponse)
            {
                FiltersResponse filtersResponse = (FiltersResponse) response;
                // The filter response is stored before parseFilters and getRemovedFilters run, so
                // overrides of those methods can read FILTER_RESPONSE_OBJ from the request.
                request.setAttribute("FILTER_RESPONSE_OBJ", filtersResponse);
                request.setAttribute("FILTERS_LIST", parseFilters(request));
                request.setAttribute("REMOVED_FILTERS", getRemovedFilters(request));
            }
        }
    }

    /**
     * Collects the incoming headers to forward with each API call. Accept-Encoding is left out in
     * any letter case, and for a repeated header getHeader returns only its first value, so only
     * that one is forwarded.
     */
    private static Map getHeaders (HttpServletRequest request)
    {
        @SuppressWarnings("unchecked") Enumeration<String> headerNames = request
                .getHeaderNames();
        Map<String, String> headers = new HashMap<String, String>();
        while (headerNames.hasMoreElements())
        {
            String name = headerNames.nextElement();
            if (!name.equalsIgnoreCase("accept-encoding"))
            {
                headers.put(name, request.getHeader(name));
            }
        }
        return headers;
    }

    /**
     * Calls the search endpoint on the local base URL with the subclass query, with the default
     * sort applied, and the forwarded headers. A null or empty body gives null rather than an
     * error. An IOException reaches the calling action, which logs it.
     */
    protected SearchResponse getSearchResponse (HttpServletRequest request) throws IOException
    {
        String hostName = APIHttpUtil.getLocalBaseURL(request);
        byte[] responseBytes = APIHttpUtil.callAPI(hostName, SEARCH_API_URL, queryReslover(request, true),
                getHeaders(request));
        if (responseBytes != null && responseBytes.length > 0)
        {
            return SearchResponse.fromBytes(responseBytes);
        }
        return null;
    }

    /**
     * Same pattern as getSearchResponse, but against the group-by endpoint; the body is parsed as
     * a GetAttributesInfoResponse.
     */
    protected GetAttributesInfoResponse getSearchGroupByResponse (HttpServletRequest request) throws IOException
    {
        String hostName = APIHttpUtil.getLocalBaseURL(request);
        byte[] responseBytes = APIHttpUtil.callAPI(hostName, SEARCH_GROUP_BY_API_URL, queryReslover(request, true),
                getHeaders(request));
        if (responseBytes != null && responseBytes.length > 0)
        {
            return GetAttributesInfoResponse.fromBytes(responseBytes);
        }
        return null;
    }

    protected FiltersResponse getFiltersResponse (HttpServletRequest request) throws IOException
    {
        String hostName = APIHttpUtil.getLocalBaseURL(request);
        String queryStr = queryReslover(request, true);
        // The filter request uses the same query as the search minus sortBy and sortOrder.
        queryStr = removeParameterInQueryString("sortBy", queryStr);
        queryStr = removeParameterInQueryString("sortOrder", queryStr);
        byte[] responseBytes = APIHttpUtil.callAPI(hostName, FILTER_API_URL, queryStr, getHeaders((request)));
        if (responseBytes != null && responseBytes.length > 0)
        {
            FiltersResponse filterResponse = FiltersResponse.fromBytes(responseBytes);
            if (filterResponse != null)
            {
                // A parsed response goes through FilterUtil.sortFilters before it is returned; an
                // empty body or a null parse yields null.
                return FilterUtil.sortFilters(filterResponse);
            }
        }
        return null;
    }

    /**
     * Reads a category scheme and label from the request path segments given by getRequestPath.
     * Only paths whose first two segments are "category" and "locale" (any case) qualify. With
     * fewer than four segments the result is null at once. With more than four, neither value is
     * set, so the result is also null.
     */
    protected static Pair<String, String> getCategorySchemeAndCategoryLabelFromLocaleCategorySearchUrl (
            HttpServletRequest request) throws UnsupportedEncodingException
    {
        List<String> path = getRequestPath(request);
        if (path.size() < 4 || !path.get(0).equalsIgnoreCase(CATEGORY_PANEL_KEY) ||
                !path.get(1).equalsIgnoreCase("locale"))
            return null;
        String catLabel = null;
        String catScheme = null;

        if (path.size() == 4)
        { //only allow catScheme within the URL case such as /category/locale/Area%Of%Interest/345b96
            // URLDecoder also turns '+' into a space, so "Area+Of+Interest" and
            // "Area%20Of%20Interest" both decode to "Area Of Interest".
            catLabel = URLDecoder.decode(path.get(3), Constants.DEFAULT_ENCODING);
            catScheme = URLDecoder.decode(path.get(2), Constants.DEFAULT_ENCODING);
            // The decoded text is treated as a display name and replaced by the scheme
            // LocalePageUtil maps it to. When that lookup is empty, the decoded text itself is
            // used as the scheme.
            catScheme = StringUtil.isEmpty(LocalePageUtil.getCategorySchemeFromCategoryDisplayName(catScheme))
                    ? catScheme : LocalePageUtil.getCategorySchemeFromCategoryDisplayName(catScheme);
        }

        // A segment that decodes to an empty string also gives null, so callers get either both
        // values or none.
        if (!StringUtil.isEmpty(catScheme) && !StringUtil.isEmpty(catLabel))
            return new Pair<String, String>(catScheme, catLabel);
        else
            return null;
    }

    /**
     * Returns null with no API call unless the path yields a scheme and label.
     */
    protected GetSiblingsPrunedResponse getSiblingPrunedResponse (HttpServletRequest request) throws IOException
    {
        Pair<String, String> schemeAndLabel = getCategorySchemeAndCategoryLabelFromLocaleCategorySearchUrl(request);
        if (schemeAndLabel == null)
        {
            return null;
        }
        String catScheme = schemeAndLabel.getKey();
        String catLabel = schemeAndLabel.getValue();
        String hostName = APIHttpUtil.getLocalBaseURL(request);
        // Scheme and label are each encoded, joined as "catName:<scheme>;<label>", and the whole
        // is encoded again. For scheme "A B" and label "x" the inner text is "catName:A+B;x" and
        // the parameter is "catName%3AA%2BB%3Bx".
        String category = URLEncoder
                .encode("catName:" + URLEncoder.encode(catScheme, Constants.DEFAULT_ENCODING) + ";" +
                        URLEncoder.encode(catLabel, Constants.DEFAULT_ENCODING), Constants.DEFAULT_ENCODING);
        String locale = LocalePageUtil.getLocaleParameter(request);
        // The locale value is appended as LocalePageUtil returns it, with no encoding.
        byte[] responseBytes = APIHttpUtil.callAPI(hostName, GET_SIBLINGS_PRUNED_API_URL, "category=" + category + "&" +
                "locale" + "=" + locale, getHeaders(request));
        if (responseBytes != null && responseBytes.length > 0)
        {
            return GetSiblingsPrunedResponse.fromBytes(responseBytes);
        }
        return null;
    }

    /**
     * Builds the query string passed to the search APIs from the request.
     *
     * @param request          The HttpServletRequest object with the query string
     * @param applyDefaultSort whether the default sort is applied
     * @return the query string for the API call
     */
    protected abstract String queryReslover (HttpServletRequest request, boolean applyDefaultSort)
            throws IOException;

    /**
     * Produces a list of pairs of all the filters contained within this query string.
     *
     * @param query The query string, or a /search/ URL whose "q" parameter is used
     * @return A list of pairs containing the prefix and value of each filter
     */
    public static List<Pair<String, String>> parseFiltersByQueryStr (String query)
    {
        List<Pair<String, String>> filters = new ArrayList<Pair<String, String>>();
        if (StringUtil.isEmpty(query))
            return filters;

        // For a "/search/..." URL only its "q" parameter is parsed.
        if (query.startsWith("/search/"))
        {
            query = getParameterInSearchUrl("q", query);
        }

        // Splits on whole words AND, OR and NOT (upper case only) and on parentheses. "(brand:acme
        // AND color:red)" gives "", "brand:acme " and " color:red", while "ANDROID" is not split
        // because \b needs a word boundary after "AND".
        String[] queryParams = query.trim().split("\\b(AND|OR|NOT)\\b|\\(|\\)");

        if (queryParams != null && queryParams.length > 0)
        {
            for (int i = 0; i < queryParams.length; i++)
            {
                String param = queryParams[i];
                // Empty pieces and dangling "key:" pieces are skipped. The limit of 2 keeps later
                // colons in the value: "time:10:30" gives ("time", "10:30"). A piece with no colon
                // gives one element and is dropped.
                if (!StringUtil.isEmpty(param) && !param.trim().endsWith(":"))
                {
                    String[] keyValue = param.trim().split(":", 2);
                    if (keyValue != null && keyValue.length == 2)
                    {
                        // A catalog value may be prefixed with "EXTERNAL" or "INTERNAL",
                        // so transform from "catalog" to "catalogexternal" or "cataloginternal"
                        if (keyValue[0].equalsIgnoreCase("catalog"))
                        {
                            // The key test ignores case, but the prefix test is case-sensitive.
                            // Splitting on '~' keeps only the text between the first and second
                            // '~', so "catalog:EXTERNAL~a~b" gives ("catalogexternal", "a").
                            if (keyValue[1].startsWith("EXTERNAL~"))
                            {
                                keyValue[0] = "catalogexternal";
                                keyValue[1] = (keyValue[1].split("~", -1))[1];
                            }
                            else if (keyValue[1].startsWith("INTERNAL~"))
                            {
                                keyValue[0] = "cataloginternal";
                                keyValue[1] = (keyValue[1].split("~", -1))[1];
                            }
                        }
                        filters.add(new Pair<String, String>(keyValue[0].trim(), keyValue[1].trim()));
                    }
                }
            }
        }
        else
        {
            return filters;
        }

        return filters;
    }

    /**
     * From a request URI, parses the free text search string.
     * Only /search/&lt;string&gt; URIs carry one.
     *
     * @param queryString the request URI
     * @return String - the string value of the free text search, or an empty string
     * @throws java.io.UnsupportedEncodingException if decoding failed
     */
    public static String getSearchString (String queryString) throws UnsupportedEncodingException
    {

        if (StringUtil.isEmpty(queryString))
        {
            return "";
        }

        // Everything from the first '?' on is dropped before the prefix tests.
        int startIndex = queryString.indexOf("?");
        if (startIndex != -1)
        { //get rid of the query string
            queryString = queryString.substring(0, startIndex);
        }

        // Category and manufacturer URLs carry no free text search, so an empty string is returned.
        if (queryString.startsWith("/category/"))
            return "";

        if (queryString.startsWith("/manufacturer/"))
            return "";

        // "/search/red%20chair?x=1" gives "red chair"; any other prefix gives "".
        if (queryString.startsWith("/search/"))
        {
            return java.net.URLDecoder.decode(queryString.substring("/search/".length()), Constants.DEFAULT_ENCODING);
        }
        return "";
    }

    /**
     * Returns true if the query string contains producttype:generic or catalog:INTERNAL~
     *
     * @param qStr The input query string to qualify
     * @return is a generic product library search string
     */
    public static boolean isProductLibrarySearch (String qStr) throws InvalidQueryException
    {
        if (StringUtil.isEmpty(qStr))
        {
            return false;
        }
        // Parameters come from Query.getQueryParameters, which may throw InvalidQueryException.
        // The matches are case-sensitive substring tests, so "producttype:genericX" also returns
        // true.
        String[] params = Query.getQueryParameters(qStr);
        for (String param : params)
        {
            param = param.trim();
            if (param.indexOf("producttype:generic") != -1)
            {
                return true;
            }

            if (param.indexOf("catalog:INTERNAL~") != -1)
            {
                return true;

            }
        }
        return false;
    }

    /**
     * Returns null, so the callback stores a null FILTERS_LIST unless a subclass overrides this.
     */
    public List<Pair<String, String>> parseFilters (HttpServletRequest request)
    {
        return null;
    }

    /**
     * Returns null, so REMOVED_FILTERS is null unless a subclass overrides this.
     */
    protected Set<String> getRemovedFilters (HttpServletRequest request)
    {
        return null;
    }

    /**
     * The returned Action reads the request from the InnerActionParameters it runs with, not from
     * the captured argument. It adds the fetcher's result, which may be null, to those parameters.
     * An IOException is logged, nothing is added, and execute returns null either way. The other
     * factories below follow the same pattern.
     */
    protected Action createMultithreadSearchResponseAction (final HttpServletRequest request)
    {

        return new Action()
        {
            @Override
            public Object execute (ActionParameters params) throws ActionException
            {
                try
                {
                    LOGGER.info("Multithreaded Search called.");
                    ((SearchResultsBase.InnerActionParameters) params).add(getSearchResponse(((SearchResultsBase.InnerActionParameters) params).request));
                    LOGGER.info("Multithreaded Search call done.");
                }
                catch (IOException e)
                {
                    LOGGER.error("error while getting search results", e);
                }
                return null;
            }
        };
    }

    /**
     * Same pattern, running getSearchGroupByResponse; chosen by getMultiThreadedAPICallAction when
     * groupBy is "manufacturer".
     */
    protected Action createMultithreadSearchGroupByResponseAction (final HttpServletRequest request)
    {
        return new Action()
        {
            @Override
            public Object execute (ActionParameters params) throws ActionException
            {
                try
                {
                    LOGGER.info("Multithreaded Group By Params called.");
                    ((SearchResultsBase.InnerActionParameters) params).add(getSearchGroupByResponse(((SearchResultsBase.InnerActionParameters) params).request));
                    LOGGER.info("Multithreaded Group By Params call done.");
                }
                catch (IOException e)
                {
                    LOGGER.error("error while getting search results", e);
                }
                return null;
            }
        };
    }

    /**
     * Same pattern, running getFiltersResponse; its result becomes FILTER_RESPONSE_OBJ in the
     * callback.
     */
    protected Action createMultithreadFilterResponseAction (final HttpServletRequest request)
    {
        return new Action()
        {
            @Override
            public Object execute (ActionParameters params) throws ActionException
            {
                try
                {
                    LOGGER.info("Multithreaded Filter called.");
                    ((SearchResultsBase.InnerActionParameters) params).add(getFiltersResponse(((SearchResultsBase.InnerActionParameters) params).request));
                    LOGGER.info("Multithreaded Filter call done.");
                }
                catch (IOException e)
                {
                    LOGGER.error("error while getting filter results", e);
                }
                return null;
            }
        };
    }

    /**
     * Same pattern; it adds null when the path is not a four-segment locale category path.
     */
    protected Action createMultithreadGetSiblingPrunedResponse (final HttpServletRequest request)
    {
        return new Action()
        {
            @Override
            public Object execute (ActionParameters params) throws ActionException
            {
                try
                {
                    LOGGER.info("Multithreaded GetSiblingPruned called.");
                    ((InnerActionParameters) params).add(getSiblingPrunedResponse(((InnerActionParameters) params).request));
                    LOGGER.info("Multithreaded GetSiblingPruned call done.");
                }
                catch (IOException e)
                {
                    LOGGER.error("error while getting GetSiblingPruned results", e);
                }
                return null;
            }
        };
    }

    /**
     * Resolves scheme, label and locale from the request, then delegates. The locale is read even
     * when the pair is null, in which case the overload returns null without a call.
     */
    protected static GetPathPrunedResponse getPathPrunedResponse (HttpServletRequest request) throws IOException
    {
        Pair<String, String> schemeAndLabel = getCategorySchemeAndCategoryLabelFromLocaleCategorySearchUrl(request);
        final String locale = LocalePageUtil.getLocaleParameter(request);
        return getPathPrunedResponse(request, schemeAndLabel, locale);
    }

    /**
     * Takes a scheme and label already resolved; null gives null with no API call. The category
     * parameter is built with the same double encoding as getSiblingPrunedResponse, and the locale
     * is appended unencoded.
     */
    protected static GetPathPrunedResponse getPathPrunedResponse (HttpServletRequest request,
            final Pair<String, String> schemeAndLabel, final String locale) throws IOException
    {
        if (schemeAndLabel == null)
        {
            return null;
        }
        String catScheme = schemeAndLabel.getKey();
        String catLabel = schemeAndLabel.getValue();
        String hostName = APIHttpUtil.getLocalBaseURL(request);
        String category = URLEncoder
                .encode("catName:" + URLEncoder.encode(catScheme, Constants.DEFAULT_ENCODING) + ";" +
                        URLEncoder.encode(catLabel, Constants.DEFAULT_ENCODING), Constants.DEFAULT_ENCODING);

        byte[] responseBytes = APIHttpUtil
                .callAPI(hostName, GET_PATH_PRUNED_API_URL, "category=" + category + "&" + "locale" + "=" +
                        locale, getHeaders(request));
        if (responseBytes != null && responseBytes.length > 0)
        {
            return GetPathPrunedResponse.fromBytes(responseBytes);
        }
        return null;
    }

    /**
     * Same pattern, calling the static one-argument getPathPrunedResponse.
     */
    protected Action createMultithreadGetPathPrunedResponse (HttpServletRequest request)
    {
        return new Action()
        {
            @Override
            public Object execute (ActionParameters params) throws ActionException
            {
                try
                {
                    LOGGER.info("Multithreaded GetPathPruned called.");
                    ((SearchResultsBase.InnerActionParameters) params).add(SearchResults.getPathPrunedResponse(((SearchResultsBase.InnerActionParameters) params).request));
                    LOGGER.info("Multithreaded GetPathPruned call done.");
                }
                catch (IOException e)
                {
                    LOGGER.error("error while getting GetPathPruned results", e);
                }
                return null;
            }
        };
    }

    protected String getSEOFilterDisplayName (HttpServletRequest request, String filterName, String filterValue)
    {
        // Relies on onMultithreadAPICallback having stored the filter response on this request.
        FiltersResponse response = (FiltersResponse) request.getAttribute("FILTER_RESPONSE_OBJ");
        if (response == null) return filterValue;
        // Only panels whose key equals filterName ignoring case and whose value is a Filter are
        // searched. The first matching bucketized value across them wins.
        List<Pair<String, Object>> filters = FilterPanelUtils.exportSortedFilterPanels(response);
        for (Pair<String, Object> filter : filters)
        {
            if (filter.getValue() != null && filter.getValue() instanceof Filter && filter.getKey()
                    .equalsIgnoreCase(filterName))
            {
                Filter f = (Filter) filter.getValue();
                for (String s : f.getBucketizedValues())
                {
                    // Takes the first bucketized value whose id after the '^' is filterValue, with
                    // or without its count, and returns the text before the first '^'. "Office
                    // Chairs^x(3)" with value "x" gives "Office Chairs". With no filter response or
                    // no match, the raw value is returned.
                    if (s.endsWith("^" + filterValue) || s.indexOf("^" + filterValue + "(") != -1)
                    {
                        return s.substring(0, s.indexOf("^"));
                    }
                }
            }
        }

        return filterValue;
    }

    protected String getSEOFiltersString (HttpServletRequest request)
    {
        // Each parsed filter value becomes its display name followed by one space. Filters
        // brand:acme and color:red could give "Acme Red " with the trailing space kept; no filters
        // give "".
        List<Pair<String, String>> filters = parseFiltersByQueryStr(
                HttpUtils.getEncodedQueryParameter(request, "q", Constants.DEFAULT_ENCODING));
        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> filter : filters)
        {
            String displayName = getSEOFilterDisplayName(request, filter.getKey(), filter.getValue());
            sb.append(displayName);
            sb.append(" ");

        }
        return sb.toString();
    }
}
