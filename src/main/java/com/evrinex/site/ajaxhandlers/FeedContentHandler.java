/*
 * Serves one page of entries from an Atom 1.0 feed file named in the request, together with the
 * feed's total entry count, serialised as JSON or XML. handleRequest validates and parses the
 * paging parameters and reads the page and the count through RSSUtils. It packs both into a
 * FeedResponse and passes that to an XStream instance configured by getXStreamInstance for the
 * requested format. Each invalid input or failure yields an empty string.
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.rss.RSSUtils;
import com.evrinex.framework.rss.xml.atom10.Atom10Entry;
import com.evrinex.framework.util.StringUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <code>FeedContentHandler</code> returns feed content from the give feed file
 * as json/xml.
 * 
 */
public class FeedContentHandler extends AjaxHandler {

    public static final String START_INDEX = "start";
    public static final String COUNT = "count";
    public static final String FEED_FILE = "feedFile";
    public static final String RESPONSE_FORMAT = "format";
    private static final Logger LOGGER = Logger.getLogger(FeedContentHandler.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        try {
            String startIndexStr = request.getParameter(START_INDEX);
            String countStr = request.getParameter(COUNT);
            String feedFile = request.getParameter(FEED_FILE);
            String responseFormat = request.getParameter(RESPONSE_FORMAT);
            // A missing or empty format is allowed and falls back to JSON, but start, count and
            // feed file are required.
            if (StringUtil.isEmpty(startIndexStr)
                    || StringUtil.isEmpty(countStr)
                    || StringUtil.isEmpty(feedFile)) {
                LOGGER.warn("Start index or count parameter or feed file path is empty");
                return "";
            }

            // These -1 values are never used: either both strings parse or the method returns.
            int startIndex = -1;
            int count = -1;
            try {
                startIndex = Integer.parseInt(startIndexStr);
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                LOGGER.warn(String
                        .format("Start index or count parameter is not a valid numeric value."
                                + "Start index : %s, Count : %s", startIndexStr,
                                countStr), e);
                return "";
            }

            // The page and the total are read in two separate calls on the same feed file.
            List<Atom10Entry> subsetOfFeed = RSSUtils.getAtom10FeedEntries(
                    feedFile, startIndex, count);
            int totalNumberOfEntries = RSSUtils.getAtom10FeedCount(feedFile);

            FeedResponse feedResponse = new FeedResponse();
            feedResponse.subsetOfFeed = subsetOfFeed;
            feedResponse.totalNumberOfEntries = totalNumberOfEntries;

            return getXStreamInstance(responseFormat).toXML(feedResponse);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return "";
    }

    private static XStream getXStreamInstance(String format) {
        // parse returns only JSON or XML, so one of the two cases below always sets the instance.
        FeedResponseFormat responseFormat = FeedResponseFormat.parse(format);
        XStream xstream = null;
        switch (responseFormat) {
            case JSON:
                xstream = new XStream(new JsonHierarchicalStreamDriver());
                break;
            case XML:
                xstream = new XStream(new DomDriver());
                break;
            default:
                // we should never get here
                break;
        }

        // Aliases replace the fully qualified class names in the output, so the root becomes
        // feedResponse and each entry feedEntry.
        xstream.alias("feedEntry", Atom10Entry.class);
        xstream.alias("feedResponse", FeedResponse.class);
        // With references disabled, XStream writes every object in full instead of emitting
        // reference paths to objects already serialised.
        xstream.setMode(XStream.NO_REFERENCES);
        return xstream;
    }

    enum FeedResponseFormat {
        JSON, XML;

        static final FeedResponseFormat DEFAULT = JSON;

        /**
         * Matching is case-insensitive, and empty input and any unknown value both fall back to
         * DEFAULT; for example "XML" gives XML and "csv" gives JSON.
         */
        static FeedResponseFormat parse(String format) {
            if (StringUtil.isEmpty(format)) {
                return DEFAULT;
            } else if (format.equalsIgnoreCase("json")) {
                return JSON;
            } else if (format.equalsIgnoreCase("xml")) {
                return XML;
            }
            return DEFAULT;
        }
    }

    /**
     * Response payload holding a page of feed entries and the total entry count.
     */
    static class FeedResponse {
        /**
         * These field names appear as element or key names in the serialised output, so renaming
         * them changes the response format.
         */
        List<Atom10Entry> subsetOfFeed = null;
        int totalNumberOfEntries = 0;
    }
}
