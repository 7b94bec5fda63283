/*
 * Handles keyword search result pages whose path starts with /search/. queryReslover combines the
 * keyword from the path with the "q" parameter into one URL-encoded query, and parseFilters reads
 * filters from that same parameter. getRemovedFilters uses those filters and the groupBy parameter
 * to choose which filter groups the page hides. getSearchKeyword checks the path and is shared by
 * the SEO title and description, which return an empty string when the path is not a search path.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class QuerySearchResults extends SearchResults {

  private static final Logger LOGGER = Logger.getLogger(QuerySearchResults.class);

  public static final String QUERY_SEARCH_PATH = "/search/";
  public static final String QUERY_SEARCH_PREFIX = "search";
  
  /**
   * Both sets are filled once in the static block below, shared by every instance, and returned
   * directly by getRemovedFilters.
   */
  protected static final Set<String> HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH = new HashSet<String>();
  protected static final Set<String> HIDDEN_FILTER_FOR_PRODUCT_LIBRARY = new HashSet<String>();
  
  public static final String SEO_SERP_PAGE_MANUF_SUBFIX = PropertiesManager
      .getProperties().getProperty("com.evrinex.seo.SERP.groupby.manuf.subfix", "Manufacturers"); 
  
  static {
    HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH.add("cataloginternal");
    HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH.add("producttype");
    HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH.add("manufacturer");
    HIDDEN_FILTER_FOR_PRODUCT_LIBRARY.add("cataloginternal");
  }

  public QuerySearchResults(String page, String pageName) {
    super(page, pageName);
  }

  @Override
  protected String queryReslover(HttpServletRequest request, boolean replaceGlobalDropdown)
      throws IOException {
    // There are three cases: when both the path keyword and q are present, each is encoded and the
    // two are merged; when only q is present, the result is the encoded q; otherwise the path
    // keyword, possibly empty, is encoded. Every result then passes through filterQueryString.
    String query = getSearchKeyword(request);
    String q = HttpUtils.getEncodedQueryParameter(request, "q");
    if (!StringUtil.isEmpty(q) && !StringUtil.isEmpty(query)) {
      query = mergeSearchQuery(URLEncoder.encode(query, "UTF-8"), URLEncoder.encode(q, "UTF-8"));
    } else if (!StringUtil.isEmpty(q) && StringUtil.isEmpty(query)) {
      query = URLEncoder.encode(q, "UTF-8");
    } else {
      query = URLEncoder.encode(query, "UTF-8");
    }
    query = filterQueryString(query, request);
    return query;
  }

  @Override
  public List<Pair<String, String>> parseFilters(HttpServletRequest request) {
    return SearchResults.parseFiltersByQueryStr(HttpUtils.getEncodedQueryParameter(request, "q", "UTF-8"));
  }

  @Override
  protected Set<String> getRemovedFilters(HttpServletRequest request) {
    // Grouping by manufacturer hides these three groups, including manufacturer itself, whatever
    // the URI is.
    String groupBy = request.getParameter("groupBy");
    if (groupBy != null && groupBy.equals("manufacturer")) {
      // hidden filters for the group by manufacturer page
      return HIDDEN_FILTER_FOR_GROUP_BY_MANUFACTURER_SEARCH;
    }

    String uri = request.getRequestURI();
    // A bare /search/ URI whose only filter has the key cataloginternal is a product library page,
    // and it hides just that filter. Every other case hides the parent's HIDDEN_CATEGORY_FILTER.
    if (uri.startsWith(QUERY_SEARCH_PATH)) {
      String keyword = uri.substring(QUERY_SEARCH_PATH.length());
      if (StringUtil.isEmpty(keyword)) {
        // check product library
        List<Pair<String, String>> filters = parseFilters(request);
        if (filters != null && filters.size() == 1) {
          if (filters.get(0).getKey().equalsIgnoreCase("cataloginternal")) {
            return HIDDEN_FILTER_FOR_PRODUCT_LIBRARY;
          }
        }
      }
    }
    
    return HIDDEN_CATEGORY_FILTER;
  }

  @Override
  public Breadcrumb buildBreadcrumb(HttpServletRequest request, SeekResponse response) {
    return null;  // not implemented
  }
  
  protected static String getSearchKeyword(HttpServletRequest request) throws IOException {
    // The first path segment must be "search" in any letter case, otherwise an IOException is
    // thrown. Only a path with exactly two segments yields a keyword, URL-decoded as UTF-8; one
    // segment or more than two gives "".
    List<String> path = getRequestPath(request);
    if (!path.get(0).equalsIgnoreCase(QUERY_SEARCH_PREFIX))
      throw new IOException("request wrong path");
    String query = "";
    if (path.size() == 2) {
      query = URLDecoder.decode(path.get(1), "UTF-8");
    }
    return query;
  }

  @Override
  public String getTitle(Object o) {
    HttpServletRequest request = (HttpServletRequest)o;
    try {
      String query = getSearchKeyword(request);
      String filters = getSEOFiltersString(request);
      StringBuilder sb = new StringBuilder();
      sb.append(SEO_PAGE_TITLE_PREFIX);
      if (!StringUtil.isEmpty(query)) {
        sb.append(" ");
        sb.append(query);
      }
      if (!StringUtil.isEmpty(filters)) {
        sb.append(" ");
        sb.append(filters);
      }
      return sb.toString();
    } catch (IOException e) {
      return "";
    }                        
  }

  @Override
  public String getDescription(Object o) {
    HttpServletRequest request = (HttpServletRequest)o;
    try {
      String query = getSearchKeyword(request);
      String filters = getSEOFiltersString(request);
      StringBuilder sb = new StringBuilder();
      sb.append(SEO_META_DESCRIPTION_PREFIX);
      if (!StringUtil.isEmpty(query)) {
        sb.append(" ");
        sb.append(query);
      }
      if (!StringUtil.isEmpty(filters)) {
        sb.append(" ");
        sb.append(filters);
      }
      return sb.toString();
    } catch (IOException e) {
      return "";
    }                        
  }
  
  @Override
  public String getKeywords(Object o) {
    return SEO_META_KEYWORDS;
  }  
}
