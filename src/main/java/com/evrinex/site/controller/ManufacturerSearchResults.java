package com.evrinex.site.controller;

import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * controller for the manufacturer search page "/manufacturer/" view results
 * 
 */
public class ManufacturerSearchResults extends SearchResults {
    private static final Logger LOGGER = Logger
            .getLogger(ManufacturerSearchResults.class);

    public static final String MANUF_SEARCH_PATH = "/manufacturer/";
    public static final String MANUF_SEARCH_PRFIX = "manufacturer:";

    /**
     * hold the filter which need be removed for group by manufacturer search,
     * include "cataloginternal", "producttype"
     */
    protected static final Set<String> HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH = new HashSet<String>();

    /**
     * hold the filter which need be removed for manufacturer search, include
     * "manufacturer"
     */
    public static final Set<String> HIDDEN_FILTER_FOR_MANUFACTURER_SEARCH = new HashSet<String>();

    static {
        HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH
                .add("cataloginternal");
        HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH
                .add("producttype");
        HIDDEN_FILTER_FOR_MANUFACTURER_SEARCH
                .add("manufacturer");
    }

    /**
     * @param page
     */
    public ManufacturerSearchResults(String page, String pageName) {
        super(page, pageName);
    }

    /**
     * please overridden this method, and return the processed query string, for
     * ManufacturerSearchResults, the query need also include the
     * "manufacturer:" prefix
     * 
     * @return String
     */
    @Override
    protected String queryReslover(HttpServletRequest request,
            boolean replaceGlobalDropdown) throws IOException {
        String manufName = getManufacturerName(request);
        String query = MANUF_SEARCH_PRFIX
                + URLEncoder.encode(manufName, "UTF-8");

        String q = HttpUtils.getEncodedQueryParameter(request,
                "q");

        if (!StringUtil.isEmpty(q) && !StringUtil.isEmpty(query)) {
            query = mergeSearchQuery(query, q);
        }
        query = filterQueryString(query, request);
        return query;
    }

    /**
     * get the list of filters <name, value> for the SideNavFilterWidget
     * 
     * @param request
     */
    @Override
    public List<Pair<String, String>> parseFilters(HttpServletRequest request) {
        List<Pair<String, String>> filters = parseFiltersByQueryStr(HttpUtils
                .getEncodedQueryParameter(request, "q", "UTF-8"));
        // get the filter from the request URI
        if (request.getRequestURI().startsWith(MANUF_SEARCH_PATH)) {

            String manufName = request.getRequestURI().substring(
                    MANUF_SEARCH_PATH.length());
            if (!StringUtil.isEmpty(manufName)) {
                try {
                    manufName = URLDecoder.decode(manufName, "utf-8");
                } catch (final UnsupportedEncodingException ex) {
                    manufName = URLDecoder.decode(manufName);
                }
                filters.add(new Pair<String, String>(
                        "manufacturer", manufName));
            }
        }
        return filters;
    }

    /**
     * @param request
     * @return the filter will be hide. Return:
     *         HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH when
     *         request.getParameter("groupBy") = "manufacturer";
     *         HIDDEN_FILTER_FOR_MANUFACTURER_SEARCH when
     *         request.getRequestURI().startsWith(MANUF_SEARCH_PATH). Return
     *         null by default.
     */
    @Override
    protected Set<String> getRemovedFilters(HttpServletRequest request) {
        String groupBy = request
                .getParameter("groupBy");
        if (groupBy != null
                && groupBy
                        .equals("manufacturer")) {
            return HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH;
        } else if (request.getRequestURI().startsWith(MANUF_SEARCH_PATH)) {
            return HIDDEN_FILTER_FOR_MANUFACTURER_SEARCH;
        }
        return null;
    }

    @Override
    public Breadcrumb buildBreadcrumb(HttpServletRequest request,
            SeekResponse response) {
        return null;
    }

    /**
     * @param request
     * @return manufacturer name by the request "/manufacturer/Acme"
     * @throws IOException
     */
    protected static String getManufacturerName(HttpServletRequest request)
            throws IOException {
        List<String> path = getRequestPath(request);
        if (path.size() != 2
                || !path.get(0).equalsIgnoreCase(MANUF_SEARCH_PATH.replace("/", ""))) {
            throw new IOException("the request path is not correct");
        }
        return URLDecoder.decode(path.get(1), "UTF-8");
    }

    /**
     * get the title value for the JSP
     * 
     * @param request
     * @return String
     */
    @Override
    public String getTitle(Object o) {
        HttpServletRequest request = (HttpServletRequest) o;
        try {
            String query = getManufacturerName(request);
            String filters = getSEOFiltersString(request);

            StringBuilder sb = new StringBuilder();
            sb.append(SEO_PAGE_TITLE_PREFIX);
            if (!StringUtil.isEmpty(query)) {
                sb.append(" ");
                sb.append(query);
            }
            if (!StringUtil.isEmpty(filters)) {
                sb.append(" - ");
                sb.append(filters);
            }
            return sb.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * get the description value for the JSP
     * 
     * @param request
     * @return String
     */
    @Override
    public String getDescription(Object o) {
        HttpServletRequest request = (HttpServletRequest) o;
        try {
            String query = getManufacturerName(request);
            String filters = getSEOFiltersString(request);

            StringBuilder sb = new StringBuilder();
            sb.append(SEO_META_DESCRIPTION_PREFIX);
            if (!StringUtil.isEmpty(query)) {
                sb.append(" ");
                sb.append(query);
            }
            if (!StringUtil.isEmpty(filters)) {
                sb.append(" & ");
                sb.append(filters);
            }
            return sb.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * get the keywords for the JSP
     * 
     * @param request
     * @return String
     */
    @Override
    public String getKeywords(Object o) {
        HttpServletRequest request = (HttpServletRequest) o;
        try {
            String manufName = getManufacturerName(request);
            if (!StringUtil.isEmpty(manufName)) {
                return manufName + " " + SEO_META_KEYWORDS_SUBFIX;
            }
        } catch (IOException e) {
        }
        return SEO_META_KEYWORDS;
    }
}
