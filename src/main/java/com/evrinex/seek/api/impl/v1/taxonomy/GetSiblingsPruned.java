/*
 * Fetches a category's siblings in pruned form. The required category is quoted and URL-encoded as
 * the sole argument. It is sent with the request locale to the GetSiblingsPruned command, and
 * SeekResponseXMLSerializer decodes the reply bytes. A missing category produces an ErrorResponse.
 * The flow matches GetPathPruned; only the command name differs.
 */
package com.evrinex.seek.api.impl.v1.taxonomy;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.TransformerFactory;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.core.response.SeekResponseXMLSerializer;
import com.evrinex.seek.api.impl.v1.APISearchEngine;
import com.evrinex.seek.api.impl.v1.transformers.IdentityTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Implementation of the API to get all the siblings of a given category
 *
 */
public class GetSiblingsPruned extends APISearchEngine {

    private static final Logger LOGGER = Logger.getLogger(GetSiblingsPruned.class);

    static {
        try {
            // Runs once at class initialisation; any registration exception is logged, not
            // propagated.
            TransformerFactory.registerTransformer("taxonomy.getSiblingsPruned", "v1", new IdentityTransformer());
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * @see com.evrinex.seek.api.core.APIBase#process(javax.servlet.http.HttpServletRequest)
     */
    @SuppressWarnings("RefusedBequest")
    @Override
    protected SeekResponse process(final HttpServletRequest request) {
        // The locale is resolved first and forwarded together with the command.
        final String locale = getRequestLocale(request);

        String categoryIdOrLabel = request.getParameter("category");
        try {
            // The exception is raised and caught inside this method only to reuse the shared error
            // message.
            if (StringUtil.isEmpty(categoryIdOrLabel)) {
                throw new TaxonomyAPIUtil.NoCategoryException("Category id or label is empty");
            }

            // Quoting keeps a multi-word label as one token. For example, Red Shoes becomes "Red
            // Shoes" and then %22Red+Shoes%22.
            categoryIdOrLabel = "\"" + categoryIdOrLabel + "\"";

            String params = null;
            try {
                // No taxonomy name is prepended here, unlike the argument strings built by
                // TaxonomyAPIUtil.
                params = URLEncoder.encode(categoryIdOrLabel, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Fallback using the single-argument encode, which applies the platform default
                // encoding.
                params = URLEncoder.encode(categoryIdOrLabel);
            }

            // This is the three-argument, locale-aware form of getSearchEngineResponse.
            return getSearchEngineResponse(locale, "GetSiblingsPruned", params);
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
    @SuppressWarnings("RefusedBequest")
    @Override
    protected SeekResponse getResponse(final byte[] bytes) {
        // The generic XML serializer is used rather than GetSiblingsResponse.
        return SeekResponseXMLSerializer.fromBytes(bytes);
    }
}
