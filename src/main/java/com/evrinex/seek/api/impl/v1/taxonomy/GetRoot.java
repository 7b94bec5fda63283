/*
 * Returns the root category of a taxonomy. The taxonomy name comes from the request and falls back
 * to std:oc1 when it is absent or empty. The name is sent as the only argument of the GetRoot
 * command, and GetRootResponse decodes the reply bytes. No category parameter is needed, so this
 * API never returns the missing-category error.
 */
package com.evrinex.seek.api.impl.v1.taxonomy;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.response.GetRootResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.impl.v1.APISearchEngine;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Get the root category of an Taxonomy structure
 *
 */
public class GetRoot extends APISearchEngine {

    private static final Logger LOGGER = Logger.getLogger(GetRoot.class);

    /**
     * @see com.evrinex.seek.api.core.APIBase#process(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected SeekResponse process(final HttpServletRequest request) {
        String taxonomyName = request.getParameter("taxonomy");
        // The default is the same one TaxonomyAPIUtil applies, so every taxonomy API resolves a
        // missing taxonomy to std:oc1.
        if (StringUtil.isEmpty(taxonomyName)) {
            LOGGER.info("Using default taxonomy std:oc1");
            taxonomyName = "std:oc1";
        }
        // Unlike TaxonomyAPIUtil, the taxonomy name is sent without URL encoding.
        return getSearchEngineResponse("GetRoot", taxonomyName);
    }

    /**
     * @return Returns the SeekResponse object
     * @see com.evrinex.seek.api.impl.v1.APISearchEngine
     * #getResponse(byte[])
     */
    @Override
    protected SeekResponse getResponse(final byte[] bytes) {
        // Decoding is handled entirely by GetRootResponse.fromBytes.
        return GetRootResponse.fromBytes(bytes);
    }
}
