/*
 * Returns the full entry for the required uri parameter wrapped in a ProductResponse; a missing or
 * empty uri gives an ErrorResponse instead.
 */
package com.evrinex.seek.api.impl.v1;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIBase;
import com.evrinex.seek.api.core.APIUtil;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.ProductResponse;
import com.evrinex.seek.api.core.response.SeekResponse;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Product extends APIBase {

    private static final Logger LOGGER = Logger.getLogger(Product.class);

    @Override
    protected SeekResponse process(final HttpServletRequest request) {

        final String urlParam = request.getParameter("uri");
        if (StringUtil.isEmpty(urlParam)) {
            Product.LOGGER.warn("URL parameter is missing in the request url " + request.getRequestURI());
            return new ErrorResponse("Parameter URI is a required parameter.");
        }
        // The entry from getFullEntry is wrapped as returned, with no check here.
        return new ProductResponse(APIUtil.getFullEntry(urlParam));
    }

}
