package com.evrinex.seek.api.impl.v1.taxonomy;

import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.core.response.SeekResponseXMLSerializer;
import com.evrinex.seek.api.impl.v1.APISearchEngine;

import javax.servlet.http.HttpServletRequest;

/**
 * Gets the list of taxonomies available in the system
 * 
 *
 */
public class GetTaxonomies extends APISearchEngine {

    /**
     * @see com.evrinex.seek.api.core.APIBase#process(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected SeekResponse process(final HttpServletRequest request) {
        // Takes no request parameters, so an empty string is sent as the parameter list. The reply
        // is parsed by the generic XML serializer, not a typed response class.
        return getSearchEngineResponse("GetTaxonomies","");
    }

    /**
     * @return Returns the SeekResponse object
     * @see com.evrinex.seek.api.impl.v1.APISearchEngine
     * #getResponse(byte[])
     */
    @Override
    protected SeekResponse getResponse(final byte[] bytes) {
        return SeekResponseXMLSerializer.fromBytes(bytes);
    }

}
