/*
 * Fetches a category's children as a pruned tree. The category parameter is required. An optional
 * full flag, which defaults to false, is appended after the quoted, URL-encoded category. The
 * resulting string goes with the request locale to the GetChildrenPruned command, and the reply
 * bytes are decoded by the generic SeekResponseXMLSerializer.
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
 * Implementation of the API to get all the children of a given category
 *
 */
public class GetChildrenPruned extends APISearchEngine {

    private static final Logger LOGGER = Logger.getLogger(GetChildrenPruned.class);

    static {
        try {
            // Registration happens once at class initialisation; any exception is logged and
            // ignored.
            TransformerFactory.registerTransformer("taxonomy.getChildrenPruned", "v1", new IdentityTransformer());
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
        // The locale is read before validation, so it is computed even for requests that end in an
        // error.
        final String locale = getRequestLocale(request);
        final String categoryIdOrLabel = request.getParameter("category");
        try {
            // The exception is thrown and caught within this method, which turns it into the same
            // ErrorResponse the other taxonomy APIs return.
            if (StringUtil.isEmpty(categoryIdOrLabel)) {
                throw new TaxonomyAPIUtil.NoCategoryException("Category id or label is empty");
            }

            // The full value is passed through verbatim and not URL-encoded; only an absent or
            // empty value is replaced.
            String wholeTreeParamStr = request.getParameter("full");
            if (StringUtil.isEmpty(wholeTreeParamStr)) {
                wholeTreeParamStr = "false"; // default value
            }

            // Quoting keeps a label that contains spaces together as one token. For example,
            // category Books & Music becomes "Books & Music" and, after encoding,
            // %22Books+%26+Music%22.
            String quotedCategory = "\"";
            quotedCategory += categoryIdOrLabel;
            quotedCategory += "\"";

            String params = "";
            try {
                // With no full parameter, the example gives %22Books+%26+Music%22 false; the
                // single space separates the two tokens.
                params = URLEncoder.encode(quotedCategory, "UTF-8") + " " + wholeTreeParamStr;
            } catch (UnsupportedEncodingException e) {
                // Fallback using the single-argument encode, which applies the platform default
                // encoding.
                params = URLEncoder.encode(quotedCategory) + " " + wholeTreeParamStr;
            }
            
            // This is the three-argument variant of getSearchEngineResponse, which also passes the
            // locale; the unpruned taxonomy APIs call the two-argument form.
            return getSearchEngineResponse(locale, "GetChildrenPruned", params);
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
        // The generic XML serializer is used here instead of a response class specific to this
        // command.
        return SeekResponseXMLSerializer.fromBytes(bytes);
    }
}
