/*
 * Builds the argument string that the unpruned category APIs send to the search engine. The
 * taxonomy parameter defaults to std:oc1. The category parameter is required and is wrapped in
 * double quotes. Both values are URL-encoded and joined by one space. A missing category raises
 * NoCategoryException, which callers turn into an ErrorResponse.
 */
package com.evrinex.seek.api.impl.v1.taxonomy;

import com.evrinex.framework.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * All Taxonomy APIs should use functionality in this class
 *
 */
public final class TaxonomyAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(TaxonomyAPIUtil.class);

    /**
     * @param request
     * @return Returns a String object representing the request parameters
     * @throws
     * com.evrinex.seek.api.impl.v1.taxonomy.TaxonomyAPIUtil.NoCategoryException
     */
    public static final String getParamsForSearchEngine(final HttpServletRequest request) throws NoCategoryException {
        // A null request yields null instead of an exception, and the callers pass that null
        // straight on as the engine arguments.
        if (request == null) {
            return null;
        }
        String taxonomyName = request.getParameter("taxonomy");
        if (StringUtil.isEmpty(taxonomyName)) {
            LOGGER.info("Using default taxonomy std:oc1");
            taxonomyName = "std:oc1";
        }

        final String categoryIdOrLabel = request.getParameter("category");
        // The taxonomy default is applied first, but only the category is mandatory; an empty
        // string counts as missing.
        if (StringUtil.isEmpty(categoryIdOrLabel)) {
            throw new NoCategoryException("Category is a required parameter");
        }

        // Quoting keeps a label with spaces as one token after the space-joined string is split.
        String quotedCategory = "\"";
        quotedCategory += categoryIdOrLabel;
        quotedCategory += "\"";

        try {
            // Example: with no taxonomy and category Shoes, this returns std%3Aoc1 %22Shoes%22,
            // since URLEncoder also encodes the colon.
            return URLEncoder.encode(taxonomyName, "UTF-8") + " " + URLEncoder.encode(quotedCategory, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return URLEncoder.encode(taxonomyName) + " " + URLEncoder.encode(quotedCategory);
        }
    }

    /**
     * Class to throw an exception if category is not provided
     */
    public static class NoCategoryException extends Exception {

        /**
         * @param string
         */
        NoCategoryException(final String string) {
            // The constructor is package-private, so this exception can be created only in this
            // package, while other code can still catch it.
            super(string);
        }
    }
}
