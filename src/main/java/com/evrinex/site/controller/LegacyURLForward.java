/*
 * Maps old search URLs onto the newer path-style URLs through a server-side Spring forward, and
 * sends every other request to the site root. handleRequest only checks whether the request path
 * contains the old search page. The building of the new path is left to handleSearchRequest, which
 * splits the q parameter at its first " AND " with splitSearchQuery. It then picks a manufacturer,
 * category or plain-search form from the start of q, and copies the remaining request parameters
 * into the new query string.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.Pair;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.taxonomy.TaxonomyCache;
import com.evrinex.seek.common.taxonomy.TaxonomyCategory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Translator and server to map legacy URL to new URL:
 * 
 * 1) search.htm?q=query => search/query 2)
 * search.htm?q=manufacturer:name => manufacturer/name
 */
public class LegacyURLForward implements Controller {
	private static final Logger LOGGER = Logger
			.getLogger(LegacyURLForward.class);

	private static final String DEFAULT_FORWARD_URL = "/";

	private static final String QUERY_SPLIT_FLAG = "AND";

	private static final String CATEGORY_QUERY_PARAM = "catBrowse:";

	private static final String MANUF_QUERY_PARAM = "manufacturer:";

	private static final String LEGACY_SEARCH_PATH = "/search.htm";

	/**
	 * The check is a substring match on the URI, so any path containing "/search.htm" is
	 * translated. The "forward:" prefix makes Spring dispatch inside the server instead of
	 * redirecting the browser.
	 */
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String requestUrl = request.getRequestURI();
		String forwardUrl = DEFAULT_FORWARD_URL;
		if (requestUrl.contains(LEGACY_SEARCH_PATH)) {
			forwardUrl = handleSearchRequest(request);
		}

		LOGGER.info("forward url:" + requestUrl + " -> " + forwardUrl);

		return new ModelAndView("forward:" + forwardUrl);
	}

	protected String handleSearchRequest(HttpServletRequest request)
			throws UnsupportedEncodingException {
		String queryString = request.getParameter("q");

		if (StringUtil.isEmpty(queryString)) {
			return DEFAULT_FORWARD_URL;
		}

		// For "red chair AND manufacturer:acme" the key is "red chair" and the value is "AND
		// manufacturer:acme". The value keeps the AND keyword and becomes the q parameter of the
		// new URL.
		Pair<String, String> q = splitSearchQuery(queryString);
		StringBuilder sb = new StringBuilder();

		String qStr = q.getValue();

		if (!StringUtil.isEmpty(queryString)) {
			if (queryString.startsWith(MANUF_QUERY_PARAM)) {
				// add manufacturer keyword.
				sb.append("/manufacturer/");
				// The manufacturer name is taken from the part before " AND ". For example
				// "manufacturer:acme AND chairs" gives "/manufacturer/acme?q=AND+chairs".
				sb.append(URLEncoder.encode(
						normalizeManufQueryString(q.getKey()),
						Constants.DEFAULT_ENCODING));
			} else if (queryString.startsWith(CATEGORY_QUERY_PARAM)) {
				sb.append("/search/");
				// Category queries get no path segment. The whole q value, as
				// HttpUtils.getEncodedQueryParameter returns it, replaces the split value and
				// becomes the q parameter.
				qStr = HttpUtils.getEncodedQueryParameter(request, "q");
			} else {
				sb.append("/search/");
				// Only the text before the first " AND " goes into the path. For example "red
				// chair" gives "/search/red+chair", because URLEncoder turns spaces into "+".
				sb.append(URLEncoder.encode(normalizeQueryString(queryString),
						Constants.DEFAULT_ENCODING));
			}
			// q is non-empty by this point, so the parameter map holds at least q and the query
			// part is always written, with "q=" left empty when there is nothing after the AND.
			if ((request.getParameterMap().size() > 0)
					|| (StringUtil.isEmpty(qStr))) {
				sb.append("?");
				if (!StringUtil.isEmpty(qStr)) {
					sb.append("q=" + URLEncoder.encode(qStr,
							Constants.DEFAULT_ENCODING));
				} else {
					sb.append("q=");
				}
				// Parameter names are copied unencoded, and only the first value of each is kept.
				// Any parameter named q in any letter case is skipped, because q was written
				// above.
				for (Object k : request.getParameterMap().keySet()) {
					String s = (String) k;
					if (s.equalsIgnoreCase("q")) {
						continue;
					}
					sb.append("&");
					sb.append(s);
					sb.append("=");
					sb.append(URLEncoder.encode(request.getParameter(s),
							Constants.DEFAULT_ENCODING));
				}
			}
		}
		return sb.toString();
	}

	protected Pair<String, String> splitSearchQuery(String queryString) {
		String firstPart = "";
		String secondPart = "";

		// The search is case-sensitive and needs spaces around AND, so "a and b" or "a AND" stays
		// whole. Only the first occurrence splits. For "a AND b AND c" the parts are "a" and "AND
		// b AND c".
		int firstAndIndex = queryString.indexOf(" " + QUERY_SPLIT_FLAG + " ");

		if (firstAndIndex != -1) {
			firstPart = queryString.substring(0, firstAndIndex).trim();
			secondPart = queryString.substring(firstAndIndex).trim();
		} else {
			firstPart = queryString;
		}

		return new Pair<String, String>(firstPart, secondPart);
	}

	private String normalCategoryQueryString(String input)
			throws UnsupportedEncodingException {
		// Drops the catBrowse: prefix and looks the rest up as a category id. It returns the
		// encoded category label, or the bare id when the cache has no such category.
		String categoryId = input.substring(CATEGORY_QUERY_PARAM.length());
		TaxonomyCategory tc = TaxonomyCache.getCategoryById(categoryId);
		if (tc == null) {
			return categoryId;
		}

		return URLEncoder.encode(tc.getLabel(), Constants.DEFAULT_ENCODING);
	}

	private String normalizeQueryString(String input) {
		int firstAndIndex = input.indexOf(" " + QUERY_SPLIT_FLAG + " ");
		if (firstAndIndex == -1) {
			return input;
		}
		return input.substring(0, firstAndIndex).trim();
	}

	private String normalizeManufQueryString(String input) {
		// Assumes the text begins with "manufacturer:". handleSearchRequest only calls it when q
		// has that prefix, and the first part of the split keeps it.
		return input.substring(MANUF_QUERY_PARAM.length());
	}

}
