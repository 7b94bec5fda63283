/*
 * Validates a full-text search request and forwards it to the search engine as a "Search" command
 * for the request's locale. q is required and URL-encoded. startIndex defaults to 0 and must not
 * be negative, count must lie from 1 to the APIConstants maximum, and sortOrder, if present, must
 * be "asc" or "desc". The values go into a Query serialized as XML, and the reply bytes are parsed
 * into a SearchResponse.
 */
package com.evrinex.seek.api.impl.v1;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIConstants;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.SearchResponse;
import com.evrinex.seek.api.core.response.SeekResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Top level API call that provides capabilities for full text search.
 */

public class Search extends APISearchEngine {

    private static final Logger LOGGER = Logger.getLogger(Search.class);

    @Override
    protected SeekResponse process(final HttpServletRequest request) {

        // Read up front because the locale selects the search engine server.
        final String locale = getRequestLocale(request);

        String query = HttpUtils.getEncodedQueryParameter(request, "q");
        final String startIndexParam = request.getParameter("startIndex");
        final String countParam = request.getParameter("count");
        final String sortByParam = request.getParameter("sortBy");
        final String sortOrderParam = request.getParameter("sortOrder");

        if (StringUtil.isEmpty(query)) {
            Search.LOGGER.warn("Empty query in API");
            return new ErrorResponse("Parameter q is a required parameter.");
        }
        try {
            query = URLEncoder.encode(query, Constants.DEFAULT_ENCODING);
        } catch (final UnsupportedEncodingException e) {
            // The one-argument encode uses the platform default charset.
            query = URLEncoder.encode(query);
        }
        // Starting values used when the parameters are absent.
        int startIndex = 0;
        int count = APIConstants.DEFAULT_SEARCH_COUNT;

        if (!StringUtil.isEmpty(startIndexParam)) {
            try {
                startIndex = Integer.parseInt(startIndexParam);
            } catch (final NumberFormatException numFEx) {
                // Non-numeric text falls back to 0 rather than failing the request.
                Search.LOGGER.warn(String.format("Non numeric value for start at parameter %s; proceeding with %d", startIndexParam, startIndex), numFEx);
                startIndex = 0;
            }
        }

        // Only a parsed negative number is rejected, so "-1" is an error while "x" starts at 0.
        if (startIndex < 0) {
            Search.LOGGER.info("StartIndex is not valid : " + startIndex);
            return new ErrorResponse("Start index cannot be a negative number");
        }

        if (!StringUtil.isEmpty(countParam)) {
            try {
                count = Integer.parseInt(countParam);
            } catch (final NumberFormatException numFEx) {
                // Non-numeric text falls back to the default count, which is then checked against
                // the range below like any other value.
                Search.LOGGER.warn(String.format("Non numeric value for max results parameter %s; proceeding with %d", countParam, count), numFEx);
                count = APIConstants.DEFAULT_SEARCH_COUNT;
            }
        }

        // Bounds are inclusive, so 0 and negative counts fail, as does any count above the
        // maximum.
        if ((count > 0) && (count <= APIConstants.MAXIMUM_SEARCH_RESULT_COUNT)) {

            // The comparison is exact, so "ASC" is rejected, and an absent sortOrder passes
            // through as null; sortBy is not checked here.
            if (!StringUtil.isEmpty(sortOrderParam) && !sortOrderParam.equals("asc") && !sortOrderParam.equals("desc")) {
                LOGGER.warn("Invalid sortBy value. sortOrderParam = " + sortOrderParam);
                return new ErrorResponse("Requested value for sortOrder parameter is not supported.");
            }

            final Query queryObject = new Query(startIndex, count, query, null, sortByParam, sortOrderParam);

            final String queryXml = queryObject.toXML(true);
            return this.getSearchEngineResponse(locale, "Search", queryXml);

        } else {
            Search.LOGGER.info("Count is not within valid range. Count: " + count);
            return new ErrorResponse("Result count should range from 1 to 100");
        }
    }

    @Override
    protected SeekResponse getResponse(final byte[] bytes) {
        return SearchResponse.fromBytes(bytes);
    }

}
