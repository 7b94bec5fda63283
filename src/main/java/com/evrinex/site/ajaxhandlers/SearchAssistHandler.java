/*
 * Answers an autocomplete request by splitting the "query" parameter on single spaces, asking the
 * popular-queries manager for queries that match those terms, and returning them as a JSON object
 * whose "Matches" array holds the hits as strings. No hits, a missing parameter (split on null
 * throws) or any other exception all yield an empty string.
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.seek.common.PopularSearchQueriesManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Ajax Handler for search autocompletion based on popular search queries.
 */
public class SearchAssistHandler extends AjaxHandler {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(SearchAssistHandler.class);

	public static final String QUERY = "query";

	/**
	 * @see com.evrinex.framework.ajax.AjaxHandler#handleRequest(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		StringBuilder builder;
		try{
			String prefix = request.getParameter(QUERY);
			String[] terms = null;

			// Split the prefix query into its space separated terms.
			terms = prefix.split(" ");

			List<String> hits = PopularSearchQueriesManager.getInstance().getPopularRelevantQueriesPrefixedBy(terms);
			if(hits == null || hits.isEmpty()) {
				return "";
			}

			builder = new StringBuilder();
			builder.append("{ \"Matches\"");
			builder.append(":[");

			// Hits a b and c"d give { "Matches":["a b","c\"d"]}, and a null hit appears as "null".
			for(int i =0; i<hits.size(); i++) {
				String hit = hits.get(i);
				// Escape characters that would break the JSON string literal
				String escapedHit = hit == null ? null : hit.replace("\\", "\\\\").replace("\"", "\\\"");
				builder.append("\"").append(escapedHit).append("\"");
				// A comma goes after each hit except the last.
				if(i != hits.size()-1) {
					builder.append(",");
				}
			}
			builder.append("]}");
		}
		catch (Exception e){
			LOGGER.error(e);
			return "";
		}
		return builder.toString();
	}

}
