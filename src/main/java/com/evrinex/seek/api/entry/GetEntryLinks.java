/*
 * Handles an ajax request that carries a product page url and returns the links of the matching
 * entry, sorted and serialized as XML or JSON. The url loses its /custom and /base segments and is
 * converted to an actual product url. That url loads the enriched entry, whose links are copied,
 * sorted by a configured extension order and written by an XStream set up for the requested
 * format. A missing parameter, an unresolved url, a missing entry, an empty link list or any
 * exception each end with a log message and a null result.
 */
package com.evrinex.seek.api.entry;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;
import com.evrinex.seek.common.web.Constants;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Returns the sorted links of the entry behind a product page url, serialized as xml or json.
 */
public class GetEntryLinks extends AjaxHandler {

    
    /**
     * Request parameter names: the page url to resolve and the optional output format.
     */
    public static final String PRODUCT_PAGE_URL = "productPageUrl";
    public static final String RESPONSE_FORMAT  = "responseFormat";

    public enum LinksResponseFormat {

        XML, JSON;

        /**
         * Matches case-insensitively and falls back to JSON for null, empty or unknown text, so
         * "Xml" gives XML while "yaml" or a missing parameter gives JSON.
         */
        static LinksResponseFormat getResponseFormat(String responseFormatStr) {

            LinksResponseFormat responseFormat = LinksResponseFormat.JSON;

            if (!StringUtil.isEmpty(responseFormatStr)) {

                if(responseFormatStr.equalsIgnoreCase("xml")) {
                    
                    responseFormat = LinksResponseFormat.XML;
                    
                } else if (responseFormatStr.equalsIgnoreCase("json")) {
                    
                    responseFormat = LinksResponseFormat.JSON;
                }
            }

            return responseFormat;
        }
    };

    private static final Logger LOGGER = Logger.getLogger(GetEntryLinks.class);

    

    

    @Override
    public String handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        // Stays null unless links are serialized, so every failure path below returns null.
        String entryLinksResponse = null;
        
        // Set before any output so the serialized text is sent as UTF-8.
        response.setCharacterEncoding("UTF-8");

        try {

            String productPageUrl = null;
            productPageUrl = request.getParameter(PRODUCT_PAGE_URL);

            if (!StringUtil.isEmpty(productPageUrl)) {

                // Strip the /custom and /base segments before resolving the actual product url.
                productPageUrl = productPageUrl.replaceAll("/custom(?![^/?#])", "");
                // replaceAll removes every whole segment, not only a leading one, so
                // "/custom/products/base/x" becomes "/products/x".
                productPageUrl = productPageUrl.replaceAll("/base(?![^/?#])", "");

                // An empty result means the display url could not be mapped, and the request ends
                // with a warning and a null result.
                String actualProductUrl = ProductUtils.convertDisplayToActualProductlURL(productPageUrl);

                if (StringUtil.isEmpty(actualProductUrl)) {

                    LOGGER.warn("Could not get actual product url from given product page url : " + productPageUrl);

                } else {

                    Entry entry = EntryUtil.getEnrichedEntry(actualProductUrl, true);

                    if (entry == null) {

                        LOGGER.warn("Could not load entry from path : " + actualProductUrl);

                    } else {

                        Collection<Link> links = entry.getLinks();

                        // convert it to array list so that we can sort it
                        ArrayList<Link> sortedLinks = new ArrayList<Link>();
                        // Sorting the copy leaves the entry's own collection in its original
                        // order.
                        for (Link l : links) {
                            sortedLinks.add(l);
                        }

                        // Links whose extension has a value in g_detail_links_order come first, in
                        // ascending order of that value, and all others follow; Collections.sort
                        // is stable, so unranked links keep their relative order. With pdf=1 and
                        // zip=3, [zip, txt, pdf] becomes [pdf, zip, txt].
                        Collections.sort(sortedLinks, new Comparator<Link>() {

                            @Override
                            public int compare(Link lhs, Link rhs) {

                                String hrefExtn1 = getLinkExtension(lhs);
                                String hrefExtn2 = getLinkExtension(rhs);
                                if ((Constants.g_detail_links_order.get(hrefExtn1) == null) && (Constants.g_detail_links_order.get(hrefExtn2) == null)) {
                                    return 0;
                                } else if ((Constants.g_detail_links_order.get(hrefExtn1) == null) && (Constants.g_detail_links_order.get(hrefExtn2) != null)) {
                                    return 1;
                                } else if ((Constants.g_detail_links_order.get(hrefExtn1) != null) && (Constants.g_detail_links_order.get(hrefExtn2) == null)) {
                                    return -1;
                                } else {
                                    return (Constants.g_detail_links_order.get(hrefExtn1) - Constants.g_detail_links_order.get(hrefExtn2));
                                }

                            }
                        });

                        links = sortedLinks;

                        if (links == null || links.isEmpty()) {

                            LOGGER.info("No links found for entry at : " + actualProductUrl);

                        } else {

                            // The format comes from the optional responseFormat parameter and is
                            // resolved in getXstream.
                            entryLinksResponse = getXstream(request.getParameter(RESPONSE_FORMAT)).toXML(links);
                        }
                    }
                }

            } else {

                LOGGER.warn("Product page url parameter missing in API");
            }

        } catch (Exception e) {

            // Any exception is logged and swallowed, so the caller gets null rather than an error.
            LOGGER.error(e);
        }
        
        return entryLinksResponse;
    }

    

    /**
     * @param responseFormat
     *            typically xml or json
     * @return XStream to be used for serializing an entry as per
     *         <code>responseFormat</code>
     */
    private static XStream getXstream(final String responseFormat) {

        XStream xstream = null;
        switch (LinksResponseFormat.getResponseFormat(responseFormat)) {
            case XML:
                xstream = new XStream(new DomDriver());
                break;
            case JSON:
                xstream = new XStream(new JsonHierarchicalStreamDriver());
                break;
            default:
                xstream = new XStream(new JsonHierarchicalStreamDriver());
                break;
        }

        // Without references, an object that appears twice is written out in full each time
        // instead of as a path back to its first occurrence.
        xstream.setMode(XStream.NO_REFERENCES);

        // Each list element is written under the element name "link" instead of the fully
        // qualified class name.
        xstream.alias("link", Link.class);

        return xstream;
    }

    /**
     * Derives the sort key of a link: the href loses any query string, and the text after its last
     * dot is taken, or the whole href when it has no dot. "files/a.tar.gz?v=2" gives "gz". A null
     * link gives "", which has no rank.
     */
    private static String getLinkExtension(final Link link) {

        if (link == null) {
            return "";
        }

        String href = link.getHref();
        int index = href.lastIndexOf("?");

        if (index >= 0) {
            href = href.substring(0, index);
        }
        String extension = href.substring(href.lastIndexOf(".") + 1);

        if (link.getType() != null) {
            // A link type listed in g_reverseTypeMap overrides the extension taken from the href.
            String tempExtension = Constants.g_reverseTypeMap.get(link.getType());
            if (tempExtension != null) {
                extension = tempExtension;
            }
        }

        return extension;
    }

}
