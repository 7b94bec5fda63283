/*
 * Serves a named RSS feed through the API. When the class loads, it registers an Atom 1.0
 * transformer for the feed call, version v1. process resolves the feedName parameter to a FeedName
 * constant other than BANNER, reads that feed's raw data from RSSUtils.feeds, URL-decodes it and
 * wraps it in a FeedResponse. A missing or unknown name, empty data or a decoding failure each
 * return an ErrorResponse.
 */
package com.evrinex.seek.api.impl.v1;

import com.evrinex.framework.Constants;
import com.evrinex.framework.rss.RSSUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIBase;
import com.evrinex.seek.api.core.TransformerFactory;
import com.evrinex.seek.api.core.Type;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.FeedResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.impl.v1.transformers.FeedAtom10Transformer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Feed extends APIBase {

    private static final Logger LOGGER = Logger.getLogger(Feed.class);

    static {
        try {
            // Runs once at class load so the transformer is registered before any feed response is
            // produced; a failure is only logged and the class still loads.
            TransformerFactory.registerTransformer("feed", "v1", Type.ATOM10, new FeedAtom10Transformer());
        } catch (Exception e) {
            Feed.LOGGER.error(e);
        }
    }

    @Override
    protected SeekResponse process(final HttpServletRequest request) {

        final String feedName = request.getParameter("feedName");

        if (!StringUtil.isEmpty(feedName)) {
            final RSSUtils.FeedName feedEnum = this.getFeedEnum(feedName);

            if (feedEnum != null) {
                String rawData = null;

                try {

                    // The enum's index selects the matching entry of RSSUtils.feeds.
                    rawData = RSSUtils.getRawFeedData(RSSUtils.feeds[feedEnum.getIndex()]);

                    if (!StringUtil.isEmpty(rawData)) {
                        // The raw data is treated as URL-encoded and decoded with DEFAULT_ENCODING
                        // before it is wrapped.
                        return new FeedResponse(URLDecoder.decode(rawData, Constants.DEFAULT_ENCODING));
                    } else {
                        LOGGER.error("empty raw data - feed name: '" + feedName + "'.");
                        return new ErrorResponse("An internal error has occurred while retrieving results");
                    }
                } catch (final UnsupportedEncodingException e) {
                    LOGGER.error("decoding error - feed name: '" + feedName + "' - encoding is: '" + Constants.DEFAULT_ENCODING + ".", e);
                    return new ErrorResponse("unknown");
                }
            } else {
                LOGGER.warn("feedName not available: '" + feedName + "'.");
                return new ErrorResponse("Request URI for API is not valid");
            }
        } else {
            LOGGER.warn("feedName parameter is missing in the request url " + request.getRequestURI());
            return new ErrorResponse("Parameter URI is a required parameter.");
        }
    }

    /**
     * loops feedName Enum looking for enum.toString == feedName, ignoring case and skipping BANNER
     * 
     * @param feedName
     */
    private RSSUtils.FeedName getFeedEnum(final String feedName) {

        for (final RSSUtils.FeedName feedEnum : RSSUtils.FeedName.values()) {
            if (feedEnum.toString().equalsIgnoreCase(feedName)) {
                // A name matching BANNER falls through to null, so "banner" gets the same
                // invalid-URI error as an unknown name.
                if (!feedEnum.equals(RSSUtils.FeedName.BANNER)) {
                    return feedEnum;
                }
            }
        }
        return null;
    }

}
