/*
 * Shared request handling for the category-relation commands. Each subclass supplies its command
 * name through getCommand and its own getResponse decoder. process joins that command to the
 * TaxonomyAPIUtil parameter string and sends it through getSearchEngineResponse. A missing
 * category becomes an ErrorResponse.
 */
package com.evrinex.seek.api.impl.v1.taxonomy;

import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.impl.v1.APISearchEngine;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Base class from which GetChildren and GetSiblings implementations derive.
 *
 */
public abstract class GetChildrenBase extends APISearchEngine {

    private static final Logger LOGGER = Logger.getLogger(GetChildrenBase.class);
    
    /**
     * @see com.evrinex.seek.api.core.APIBase#process(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected SeekResponse process(final HttpServletRequest request) {
        try {
            // getCommand is called on each request, so a subclass must return a non-null command
            // string.
            return getSearchEngineResponse(getCommand(), TaxonomyAPIUtil.getParamsForSearchEngine(request));
        } catch (TaxonomyAPIUtil.NoCategoryException e) {
            LOGGER.warn("Category id or label is empty");
            return new ErrorResponse("Category is a required parameter");
        }
    }

    /**
     * @return command that gets passed down to the SearchEngine.
     */
    protected abstract String getCommand();
}
