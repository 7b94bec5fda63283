/*
 * Fetches the parent of one category. The taxonomy and category parameters are turned by
 * TaxonomyAPIUtil into the search-engine argument string and sent with the GetParent command. The
 * returned bytes are decoded by GetParentResponse. If the category is missing, the request ends
 * with an ErrorResponse and no engine call is made.
 */
package com.evrinex.seek.api.impl.v1.taxonomy;

import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.GetParentResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.impl.v1.APISearchEngine;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Implementation of the API to get the parent of a given category
 *
 */
public class GetParent extends APISearchEngine {

    private static final Logger LOGGER = Logger.getLogger(GetParent.class);

    /**
     * @see com.evrinex.seek.api.core.APIBase#process(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected SeekResponse process(final HttpServletRequest request) {
        try {
            // The NoCategoryException is thrown while the arguments are built, before
            // getSearchEngineResponse runs.
            return getSearchEngineResponse("GetParent", TaxonomyAPIUtil.getParamsForSearchEngine(request));
        } catch (TaxonomyAPIUtil.NoCategoryException e) {
            LOGGER.warn("Category id or label is empty");
            return new ErrorResponse("Category is a required parameter");
        }
    }

    /**
     * @return Returns the SeekResponse object
     * @see com.evrinex.seek.api.impl.v1.APISearchEngine
     * #getResponse(byte[])
     */
    @Override
    protected SeekResponse getResponse(final byte[] bytes) {
        // The whole decoding step is delegated to GetParentResponse.fromBytes.
        return GetParentResponse.fromBytes(bytes);
    }
}
