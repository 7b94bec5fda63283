/*
 * Handles a group-by search request. It reads q, startIndex, count and groupBy from the servlet
 * request and checks them, returning an ErrorResponse on the first failure. It then wraps the
 * values in a Query, turns that into XML and sends it to the search engine under the name
 * "SearchGroupBy". The raw reply bytes are parsed as a GetAttributesInfoResponse. The static block
 * registers an identity transformer for "SearchGroupBy" v1 once, when the class loads.
 */
package com.evrinex.seek.api.impl.v1;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIConstants;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.TransformerFactory;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.GetAttributesInfoResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.impl.v1.transformers.IdentityTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class SearchGroupBy  extends APISearchEngine {
    private static final Logger LOGGER = Logger.getLogger(SearchGroupBy.class);

    static {
        // A failure here is only logged. Class loading still succeeds, but then no transformer is
        // registered for this name and version.
        try {
            TransformerFactory.registerTransformer("SearchGroupBy", "v1", new IdentityTransformer());
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    @Override
    protected SeekResponse process(HttpServletRequest request) {
        // q is read through HttpUtils. A missing or empty q returns an error before any other
        // parameter is checked.
        String query  = HttpUtils.getEncodedQueryParameter(request, "q");
        String startIndexParam  = request.getParameter("startIndex");
        String countParam  = request.getParameter("count");
        String groupByParam  = request.getParameter("groupBy");

        if (StringUtil.isEmpty(query)) {
            LOGGER.warn("Empty query in API");
            return new ErrorResponse("Parameter q is a required parameter.");
        }

        try {
            // The value from getEncodedQueryParameter is URL-encoded once more with the default
            // encoding. If that encoding is unsupported, the single-argument encode uses the
            // platform default instead.
            query = URLEncoder.encode(query, Constants.DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e) {
            query = URLEncoder.encode(query);
        }


        // A missing or empty parameter keeps these defaults.
        int startIndex = 0;
        int count = APIConstants.DEFAULT_SEARCH_COUNT;

        if (!StringUtil.isEmpty(startIndexParam)) {
            try {
                // A non-numeric value such as "abc" falls back to 0 and logs a warning. "-5"
                // parses fine and is then rejected by the negative check below.
                startIndex = Integer.parseInt(startIndexParam);
            } catch (NumberFormatException e) {
                LOGGER.warn(String.format("Non numeric value for start at parameter %s; proceeding with %d", startIndexParam,
                        0), e);
                startIndex = 0;
            }
        }

        if(startIndex < 0) {
            LOGGER.info("StartIndex is not valid : " + startIndex);
            return new ErrorResponse("Start index cannot be a negative number");
        }

        if (!StringUtil.isEmpty(countParam)) {
            try {
                // A non-numeric value such as "ten" falls back to DEFAULT_SEARCH_COUNT instead of
                // failing the request.
                count = Integer.parseInt(countParam);
            } catch (NumberFormatException e) {
                LOGGER.warn(String.format("Non numeric value for max results parameter %s; proceeding with %d",
                        countParam, APIConstants.DEFAULT_SEARCH_COUNT), e);
                count = APIConstants.DEFAULT_SEARCH_COUNT;
            }
        }

        // Only counts from 1 to MAXIMUM_SEARCH_RESULT_COUNT inclusive pass. 0, negative values and
        // anything above the maximum return an error.
        if (!((count > 0) && (count <= APIConstants.MAXIMUM_SEARCH_RESULT_COUNT))) {
            LOGGER.info("Count is not within valid range. Count: " + count);
            return new ErrorResponse("Result count should range from 1 to 100");
        }

        // groupBy is passed as it came in and may be null when the parameter is absent.
        Query queryObject = new Query(startIndex, count, query, groupByParam, null, null);

        String queryXml = queryObject.toXML(true);

        // The engine receives the query as XML text. The reply bytes are turned into a response by
        // the getResponse override below.
        return getSearchEngineResponse("SearchGroupBy", queryXml);
    }

    @Override
    protected SeekResponse getResponse(byte[] bytes) {
        return GetAttributesInfoResponse.fromBytes(bytes);
    }
}
