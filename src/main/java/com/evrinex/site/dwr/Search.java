/*
 * Serves keyword searches against a remote search engine, both as an HTTP GET endpoint and as
 * methods called through DWR, and returns the engine's raw XML result text. Each search builds a
 * SearchQuery and turns it into a URL string that doubles as the cache key. SeekResultsCache is
 * checked before SearchEngineClient is called, and fresh answers are stored back. A WebContext is
 * pushed onto MetricLogger around the work and popped in a finally block, so the query metric and
 * per-hit impression metrics are recorded on success and failure alike. Drill-down facets and
 * single-item details follow the same cache-then-engine path.
 */
package com.evrinex.site.dwr;

import com.evrinex.framework.Constants;
import com.evrinex.framework.net.NetServer;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.web.BaseController;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.ISearchHit;
import com.evrinex.search.engine.SearchEngineClient;
import com.evrinex.search.engine.SearchQuery;
import com.evrinex.search.engine.result.Details;
import com.evrinex.search.engine.result.DrillDown;
import com.evrinex.search.engine.result.SearchHits;
import com.evrinex.search.engine.result.SearchResults;
import com.evrinex.search.indexer.AttributeFormatter;
import com.evrinex.search.indexer.LinkFormatter;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.MetricLogger;
import com.evrinex.search.metrics.WebContext;
import com.evrinex.search.metrics.model.ImpressionsMetric;
import com.evrinex.search.metrics.model.MetricType;
import com.evrinex.search.metrics.model.SearchQueryMetric;
import com.evrinex.seek.common.SeekResultsCache;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.EntryUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import uk.ltd.getahead.dwr.WebContextFactory;

public class Search extends HttpServlet {

    private static Logger logger = Logger.getLogger(Details.class);

    /**
     * Handles HTTP GET requests to the search servlet.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Retrieve query param from request
        String query = request.getParameter("query");
        // A missing query becomes the empty string so the search still runs; later the keyword
        // metric calls replace on it.
        if (query == null) {
            query = "";
        }
        String filtersStr = request.getParameter("filters");

        int startAt = 0;
        // Defaults give the first page of 20 hits; a non-numeric startAt or maxResults throws
        // NumberFormatException out of doGet.
        int maxResults = 20;

        // Retrieve the Start at value
        String startAtStr = request.getParameter("startAt");
        if (startAtStr != null) {
            startAt = Integer.parseInt(startAtStr);
        }

        // Retrieve the Max Results value
        String maxResultsStr = request.getParameter("maxResults");
        if (maxResultsStr != null) {
            maxResults = Integer.parseInt(maxResultsStr);
        }

        String category = request.getParameter("category");

        String[] filters = new String[0];
        if (filtersStr != null) {
            // Filters are separated by semicolons, e.g. "typeofcontent:ugc;ID:x" gives two
            // drill-down categories.
            filters = filtersStr.split(";");
        }

        BaseController.updateCSMainCookie(request, response);

        // The servlet path tags the source as "api" and passes no sort key or direction, so
        // sorting falls back to ascending; a null result leaves the response body empty.
        String result = execute(request, response, "api", query, category, filters, null, null, startAt, maxResults);
        if (result != null) {
            response.getWriter().write(result);
        }
    }

    /**
     * Overload that records an empty source.
     */
    public String execute(String query, String category, String[] filters, String sortKey, String sortDir, int startAt,
            int maxResults) throws java.io.UnsupportedEncodingException {
        return execute("", query, category, filters, sortKey, sortDir, startAt, maxResults);
    }

    /**
     * Takes the request and response from DWR's WebContextFactory, so it only works inside a DWR
     * call.
     */
    public String execute(String source, String query, String category, String[] filters, String sortKey,
            String sortDir, int startAt, int maxResults) throws java.io.UnsupportedEncodingException {
        return execute(WebContextFactory.get().getHttpServletRequest(), WebContextFactory.get()
                .getHttpServletResponse(), source, query, category, filters, sortKey, sortDir, startAt, maxResults);
    }

    /**
     * Returns the cached or fetched result text, the engine's failure text when it starts with
     * STANDARD_FAILURE_MESSAGE, or null when the engine returns nothing or a RuntimeException
     * occurs.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response, String source, String query,
            String category, String[] filters, String sortKey, String sortDir, int startAt, int maxResults)
            throws java.io.UnsupportedEncodingException {

        // A new search id per call goes to a session cookie (max age -1) and to the WebContext, so
        // every metric from this search carries the same id.
        String searchid = UUID.randomUUID().toString();
        BaseController.setCookie(request, response, "autodesk.cs.searchid", searchid, -1);
        BaseController.setCookie(request, response, "autodesk.cs.source", source, -1);

        SearchQuery searchQuery = new SearchQuery();

        SearchResults searchResults = null;
        String results = null;

        searchQuery.setKeywordQuery(query);
        searchQuery.setDrillDownCategories(filters);
        searchQuery.setMappedTaxonomyCategory(category);

        Metric metric = new Metric("search-query");
        metric.setType(MetricType.SEARCH_QUERY);
        try {
            // Null, blank or "asc" in any case map to ascending; any other value, e.g. "desc" or
            // "xyz", maps to descending. Both strings are SORT_ORDER constant names for valueOf.
            if (sortDir == null || sortDir.trim().length() == 0 || sortDir.trim().equalsIgnoreCase("asc")) {
                sortDir = "SORT_ASCENDING";
            } else {
                sortDir = "SORT_DESCENDING";
            }

            searchQuery.setSortOrder(SearchQuery.SORT_ORDER.valueOf(sortDir));
            searchQuery.setSortKey(sortKey);
        } catch (RuntimeException e) {
            // A failure here is only logged; the search continues with whatever sort order the
            // SearchQuery already holds.
            Logger.getLogger(Search.class).warn("Failed to obtain sort criteria: " + query, e);
        }

        // Used for Paging
        searchQuery.setStartAtResult(startAt);
        searchQuery.setMaxResults(maxResults);

        WebContext webContext = new WebContext(request);
        webContext.setSearchid(searchid);
        webContext.setSource(source);

        try {
            // Pushed before any metric work and popped in finally, so the context stack stays
            // balanced even on the early returns below.
            MetricLogger.pushContext(webContext);

            // The same URL string is the engine request and the cache key, so identical
            // parameters, paging included, share one cache entry.
            String requestQuery = searchQuery.toURL();

            // First look up the result cache.
            results = SeekResultsCache.getFromResultCache(requestQuery);
            // On a cache hit the engine is skipped and no CACHED field is added.
            if (query != null && results == null) {
                metric.addField(SearchQueryMetric.CACHED, "false");

                // If the results isn't found in the cache, then we need to query the Search server.
                byte[] tempResults = SearchEngineClient.getSearchResults(fromRTIndex(filters), requestQuery);

                if (tempResults == null) {
                    Logger.getLogger(Search.class).warn("No results returned for query: '" + requestQuery + "'.");
                    // The finally block still runs: the metric is recorded, and searchResults is
                    // still null, so no impressions are logged.
                    return null;
                }

                results = new String(tempResults, Constants.DEFAULT_ENCODING);

                // A failed search returns a failure string in the results. We can detect that here.
                if (results.startsWith(NetServer.STANDARD_FAILURE_MESSAGE)) {
                    logger.error("Search failed for Query: " + requestQuery + " >> " + results);
                    // Failure text goes back to the caller unchanged and is not cached, so the
                    // next identical query asks the engine again.
                    return results;
                }

                // Since we retrieved the results, we should go ahead and cache it.
                SeekResultsCache.setIntoResultsCache(requestQuery, results);
            }

            // Cached and fresh text are parsed the same way; the cast expects the XML to describe
            // SearchResults.
            searchResults = (SearchResults) XMLIndexMarshaller.getInstance().fromXML(results);
            StringBuffer allEntryID = new StringBuffer();
            if (searchResults != null && searchResults.SearchHits != null) {
                for (ISearchHit searchHit : searchResults.SearchHits) {
                    // Hit ids are joined with a trailing semicolon, e.g. "a;b;".
                    allEntryID.append(((SearchHits) searchHit).id + ";");
                }
            }

            buildSearchQueryMetric(webContext, request, response, source, searchQuery, filters,
                    searchResults.resultCount, requestQuery, allEntryID.toString(), metric);

            return results;
        } catch (RuntimeException e) {
            Logger.getLogger(Search.class).error("Failed to obtain the search result for query: " + query, e);
            return null;
        } finally {
            // Log metric.
            metric.record();

            // Runs after the query metric is recorded and uses searchResults, which is still null
            // if the failure came before parsing.
            captureSearchResultsMetrics(webContext, request, searchid, searchQuery, searchResults);

            MetricLogger.popContext();
        }
    }

    /**
     * Fields are read back from the SearchQuery rather than from the raw arguments, so the metric
     * shows the values the query object actually holds.
     */
    public static void buildSearchQueryMetric(WebContext webContext, HttpServletRequest request,
            HttpServletResponse response, String source, SearchQuery searchQuery, String[] filters, int resultsCount,
            String requestQuery, String entryIds, Metric metric) {

        // Assign a UUID and store it in a cookie if the context has none yet.
        String uuid = webContext.getUuid();
        // A visitor uuid is created only when the context has none; it is stored in a cookie that
        // never expires.
        if (StringUtil.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            webContext.setUuid(uuid);
            BaseController.setNeverExpiredCookie(request, response, "autodesk.cs.uuid", uuid);
        }

        // Tabs become spaces, so the keyword field never contains a tab character.
        metric.addField(SearchQueryMetric.KEYWORDS, searchQuery.getKeywordQuery().replace("\t", " "));
        metric.addField(SearchQueryMetric.HITS, resultsCount);

        String taxnonomyCategory = searchQuery.getTaxnonomyCategory();
        // A category ending in an underscore, such as "_", is recorded as "-".
        if (taxnonomyCategory.endsWith("_")) {
            taxnonomyCategory = "-";
        }
        metric.addField(SearchQueryMetric.CATEGORY, taxnonomyCategory);

        metric.addField(SearchQueryMetric.CANONICALCATEGORY, searchQuery.getCanonicalTaxonomyCategory());
        metric.addField(SearchQueryMetric.ENCODER, (searchQuery.isUseBase64() ? "base64" : "UTF-8"));
        metric.addField(SearchQueryMetric.QUERY_LANGUAGE, searchQuery.getQueryLanguage());
        metric.addField(SearchQueryMetric.MAXRESULTS, searchQuery.getMaxResults());
        metric.addField(SearchQueryMetric.STARTAT, searchQuery.getStartAtResult());
        metric.addField(SearchQueryMetric.FILTERS, filters);
        metric.addField(SearchQueryMetric.QUERY_STRING, requestQuery);
    }

    /**
     * Records one impressions metric per hit on this page. ORDER is the zero-based position within
     * the page, so with startAt 20 the first hit still has order 0. A RuntimeException is only
     * logged, so the search response is never affected.
     */
    private void captureSearchResultsMetrics(WebContext webContext, HttpServletRequest request, String searchid,
            SearchQuery searchQuery, SearchResults searchResults) {
        try {
            if (searchResults != null) {
                // Record all impression metrics for this page of search query.
                for (int i = 0; i < searchResults.SearchHits.length; i++) {
                    SearchHits myHit = (SearchHits) searchResults.SearchHits[i];

                    // Record impression metric
                    Metric metric = new Metric(MetricType.IMPRESSIONS);

                    metric.addField(ImpressionsMetric.PRODUCTURL, myHit.URL);

                    metric.addField(ImpressionsMetric.FILTERS, searchQuery.getFilters());

                    metric.addField(ImpressionsMetric.ORDER, i);
                    metric.record();
                }
            }
        } catch (RuntimeException e) {
            Logger.getLogger(Search.class).error("Failed to capture all search results (impressions) metrics.", e);
        }
    }

    /**
     * Uses the same keyword, filter, category and paging setup as execute, but no sort and no
     * metric context. Results go through the separate drill-down cache, and null is returned on a
     * RuntimeException.
     */
    public DrillDown[] getDrillDown(String query, String category, String[] filters, String sortKey, String sortDir,
            int startAt, int maxResults) throws java.io.UnsupportedEncodingException {
        SearchQuery searchQuery = new SearchQuery();

        searchQuery.setKeywordQuery(query);
        searchQuery.setDrillDownCategories(filters);
        searchQuery.setMappedTaxonomyCategory(category);

        // Used for Paging
        searchQuery.setStartAtResult(startAt);
        searchQuery.setMaxResults(maxResults);

        String drillDownXml = null;
        try {
            String requestQuery = searchQuery.toURL();

            // First look up the drill-down cache.
            drillDownXml = SeekResultsCache.getFromDrillDownCache(requestQuery);
            if (drillDownXml == null) {
                // The fetched XML is cached before it is parsed, so a later parse failure still
                // leaves the text cached.
                drillDownXml = new String(SearchEngineClient.getDrillDowns(fromRTIndex(filters), requestQuery),
                        Constants.DEFAULT_ENCODING);

                // Since we retrieved the results, we should go ahead and cache it.
                SeekResultsCache.setIntoDrillDownCache(requestQuery, drillDownXml);

            }

            return (DrillDown[]) XMLIndexMarshaller.getInstance().fromXML(drillDownXml);

        } catch (RuntimeException e) {
            Logger.getLogger(Search.class).error("Failed to obtain the search result for query: " + query, e);
            return null;
        }
    }

    /**
     * The id has the form "<key>;<name>=<source>". Keys starting with "ID:" are looked up through
     * the search engine; any other key is resolved through EntryUtil.
     */
    @Deprecated
    public Details getResultByID(String id) {
        Metric metric = new Metric("search-query");
        try {
            uk.ltd.getahead.dwr.WebContext ctx = WebContextFactory.get();
            HttpServletRequest request = ctx.getHttpServletRequest();

            com.evrinex.search.metrics.WebContext webContext = new com.evrinex.search.metrics.WebContext(request);

            MetricLogger.pushContext(webContext);

            String source = "Detail";
            String entryId = "";
            String[] queryParams = id.split(";");

            if (queryParams.length > 1) {
                // The source is the text after the first '=', e.g. "x;src=Home" gives "Home".
                source = queryParams[1].substring(queryParams[1].indexOf("=") + 1);
            }

            String results = null;

            if (queryParams[0].startsWith("ID:")) {
                String[] filters = new String[1];

                filters[0] = queryParams[0];
                SearchQuery searchQuery = new SearchQuery();

                // The key becomes the only drill-down filter, with "_" as both keyword and
                // category, so the query is identified by the filter alone.
                searchQuery.setKeywordQuery("_");
                searchQuery.setDrillDownCategories(filters);
                searchQuery.setMappedTaxonomyCategory("_");

                String requestQuery = searchQuery.toURL();

                // First look up the result cache.
                results = SeekResultsCache.getFromResultCache(requestQuery);
                if (results == null) {
                    // The literal "cached" field records whether the detail came from the cache.
                    metric.addField("cached", "false");
                    // If the results isn't found in the cache, then we need to query the Search server.
                    results = new String(SearchEngineClient.getSearchResults(false, requestQuery),
                            Constants.DEFAULT_ENCODING);

                    // Since we retrieved the results, we should go ahead and cache it.
                    SeekResultsCache.setIntoResultsCache(requestQuery, results);
                } else {
                    metric.addField("cached", "true");
                }

                return (Details) XMLIndexMarshaller.getInstance().fromXML(results);

            } else {
                Entry entry = EntryUtil.getEnrichedEntry(queryParams[0]);
                return convertEntryToDetail(entry);
            }

        } catch (RuntimeException e) {
            Logger.getLogger(Search.class).error("Failed to obtain the search detail for ID: " + id, e);
            return null;
        } catch (Exception e) {
            Logger.getLogger(Search.class).error("Search results threw for ID: '" + id + "'.", e);
            return null;
        } finally {
            // Runs on every path, so the metric is always recorded and the context always popped.
            metric.record();
            MetricLogger.popContext();
        }
    }

    /**
     * Copies entry fields into Details. Type, manufacturer and part number are filled only when
     * the entry has an item, and the feed title only when it has a feed. Links and parts come from
     * the formatters; parts are built by turning the formatted attributes into XML first.
     */
    Details convertEntryToDetail(Entry entry) throws Exception {
        Details detail = new Details();

        detail.id = entry.getId();
        detail.feedId = entry.getFeedId();
        detail.content = entry.getSummary();
        detail.title = entry.getTitle();
        detail.thumbLink = EntryUtil.getThumbnailURL(entry, Link.ThumbSize.Size_256_256);

        if (entry.getItem() != null) {
            detail.type = EntryUtil.getType(entry.getItem(), null);
            detail.manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);
            detail.partNO = EntryUtil.getPartNo(entry.getItem(), null);
        }

        if (entry.getFeed() != null) {
            detail.feedTitle = entry.getFeed().getTitle();
        }

        detail.links = SearchHits.extractLinks(LinkFormatter.format(entry));
        detail.parts = SearchHits.extractParts(XMLIndexMarshaller.getInstance().toXML(
                AttributeFormatter.format(entry)));

        return detail;
    }

    /**
     * True only when some filter equals "typeofcontent:ugc" ignoring case; a null or empty array
     * gives false.
     */
    private boolean fromRTIndex(String[] filters) {
        boolean fromRTIndex = false;
        if (filters != null && filters.length > 0) {
            for (String filter : filters) {
                if ("typeofcontent:ugc".equalsIgnoreCase(filter)) {
                    fromRTIndex = true;
                    break;
                }
            }
        }
        return fromRTIndex;
    }

    /**
     * Looks up a fixed detail id through getResultByID and prints the returned id.
     */
    public static void main(String argv[]) {
        String id = "ID:H4sIAAAAAAAAACXKMQqAMAxA0av0Al4gm7jaRQRHiW3EoG0gjYK3t8X1_4exnKD0sMGOiS-mAqjhAGxjkGyUDfrbJFINU5Nd34AnUw5u5E1R30qvO-UCfl1Eops5baTurx-p2i1bZQAAAA==";
        System.out.println(new Search().getResultByID(id).id);

    }

}
