/*
 * Looks up information on the attribute named by q. Unlike SearchGroupBy, the raw q value is sent
 * to the engine as the payload with no re-encoding or XML wrapping. The transformer is registered
 * under "attributes.GetAttributeInfo", while the engine call uses "GetAttributeInfo". Both names
 * must stay as they are for registration and the engine call to keep working.
 */
package com.evrinex.seek.api.impl.v1.attributes;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.TransformerFactory;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.GetAttributesInfoResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.impl.v1.APISearchEngine;
import com.evrinex.seek.api.impl.v1.transformers.IdentityTransformer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class GetAttributeInfo extends APISearchEngine {
    private static final Logger LOGGER = Logger.getLogger(GetAttributeInfo.class);

    static {
        try {
            TransformerFactory.registerTransformer("attributes.GetAttributeInfo", "v1", new IdentityTransformer());
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    @Override
    protected SeekResponse process(HttpServletRequest request) {
        String attributeInfoName = request.getParameter("q");

        // Missing or empty q is the only validation. Any other text goes to the engine unchanged.
        if (StringUtil.isEmpty(attributeInfoName)) {
            LOGGER.warn("Empty query in API");
            return new ErrorResponse("Parameter q is a required parameter.");
        }

        return getSearchEngineResponse("GetAttributeInfo", attributeInfoName);
    }

    @Override
    protected SeekResponse getResponse(byte[] bytes) {
        return GetAttributesInfoResponse.fromBytes(bytes);
    }
}
