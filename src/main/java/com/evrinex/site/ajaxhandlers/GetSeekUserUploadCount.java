/*
 * Answers with the number of search results OldSearchHelper finds for the request, as a decimal
 * string; a failed search or a null result both give "0".
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.search.engine.result.SearchResults;
import com.evrinex.seek.common.OldSearchHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Class which contains method to get seek user upload count.
 *
 */
public class GetSeekUserUploadCount extends AjaxHandler {

	private static final Logger LOGGER = Logger.getLogger(GetSeekUserUploadCount.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String handleRequest(
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		SearchResults results = null;
		try {
			results = OldSearchHelper.getOldSearchResults(request, true);
		} catch (Exception e) {
			LOGGER.error(e);
			// Reset explicitly so that an exception always falls through to the "0" answer.
			results = null;
		}
		return results == null ? "0" : String.valueOf(results.resultCount);
	}

}
