/*
 * Answers a search page request with either a page of entries from a published feed or the details
 * of one entry, wrapped in an XmlResponse. It builds a search query from the feed or entry id and
 * the paging parameters, then fetches the raw XML from SearchEngineClient and unmarshals it with
 * XMLIndexMarshaller. Relative links are rewritten to point at the server that received the
 * request. A feed id takes precedence when both ids are given.
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.Constants;
import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.search.results.PublishedContentResults;
import com.evrinex.search.common.index.Link;
import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.ISearchHit;
import com.evrinex.search.engine.SearchEngineClient;
import com.evrinex.search.engine.result.Details;
import com.evrinex.search.engine.result.SearchHits;
import com.evrinex.search.engine.result.SearchResults;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The <code>PublishedResultsHandler</code> is the command object for the
 * search page ajax request to retrieve a list of items from a published
 * feed (for the "items" link within a feed) and to retrieve the details
 * of an item within a feed (for the "full details" link from an entry).
 *
 */
public class PublishedResultsHandler extends AjaxHandler {

	private static final Logger LOGGER = Logger.getLogger(PublishedResultsHandler.class);


	/** {@inheritDoc} */
	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String feedId = request.getParameter("feedid");
		String entryId = request.getParameter("entryid");
		String from = request.getParameter("from");
		String to = request.getParameter("to");

		if ( StringUtil.isEmpty(feedId) && StringUtil.isEmpty(entryId) ) {
			throw new ServletException("Invalid parameter - either the entryid or feedid must be specified.");
		}

		// A missing from defaults to 0, and maxResults is 20 when to is missing, else to minus
		// from; for example from 10 and to 30 give 20.
		if( StringUtil.isEmpty(from) ) {
			from = "0";
		}
		int maxResults = 20;
		if( StringUtil.isEmpty(to) ) {
			maxResults = 20;
		} else {
			int fromInt = Integer.valueOf(from);
			int toInt = Integer.valueOf(to);
			maxResults = toInt - fromInt;
		}

		String queryString = null;
		if ( !StringUtil.isEmpty(feedId) ) {
			queryString = "_^_^feed_id.EXTERNAL:" + feedId + "&startAt=" + from + "&maxResults=" + String.valueOf(maxResults) + "&enc=false&exclude=_&sort=SORT_RELEVANCE&sortkey=_";
		} else {
			queryString = "_^_^ID:" + entryId + "&startAt=" + from + "&maxResults=" + String.valueOf(maxResults) + "&enc=false&exclude=_&sort=SORT_RELEVANCE&sortkey=_";
		}

		// The whole query string, including its & separators, is URL encoded as UTF-8 before being
		// handed to the search client.
		String encodedQueryString = URLEncoder.encode(queryString, "utf-8");

		String results = null;

		results = new String (SearchEngineClient.getSearchResults(false, encodedQueryString), Constants.DEFAULT_ENCODING);

		XmlResponse xmlResponse = new XmlResponse();

		String server = null;
		try {
			server = request.getRequestURL().toString();
			server = URLEncoder.encode(server.substring(0, server.indexOf("/", 8)), "UTF-8");
		} catch (Exception e) {
			LOGGER.warn(server, e);
		}

		if ( !StringUtil.isEmpty(feedId) ) {
			SearchResults myResults = (SearchResults)XMLIndexMarshaller.getInstance().fromXML(results);

			PublishedContentResults contentResults = new PublishedContentResults();
			for( ISearchHit searchHit : myResults.SearchHits ) {
				// The hits are rewritten in place, and the same list is then handed to
				// contentResults.
				SearchHits hit = (SearchHits) searchHit;
				hit.thumbLink = getFullURL(hit.thumbLink, server);
			}

			contentResults.hits = myResults.SearchHits;
			contentResults.resultCount = myResults.resultCount;

			xmlResponse.addResult(contentResults);
		} else {
			Details detailData = (Details)XMLIndexMarshaller.getInstance().fromXML(results);
			if( detailData.links != null ) {
				for( Link link : detailData.links) {
					link.href = getFullURL(link.href, server);
				}
			}
			xmlResponse.addResult(detailData);
		}
		return xmlResponse.toXML();
	}

	private String getFullURL(String url, String server) {
		if (StringUtil.isEmpty(url)) {
			return url;
		}
		try {
			// Decoding is used only to test for a leading slash; the undecoded URL is what gets
			// returned or prefixed, so "/img/a.png" becomes server plus "/img/a.png".
			if ( !URLDecoder.decode(url, "UTF-8").startsWith("/") ) {
				return url;
			} else {
				return server + url;
			}
		} catch (UnsupportedEncodingException e) {
			LOGGER.warn("URL could not be decoded: '" + url + "'.", e);
		}
		return "";
	}

}
