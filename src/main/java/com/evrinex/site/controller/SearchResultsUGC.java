/*
 * Serves UGC search results through SearchResultsBase's request flow, marking the request with
 * IS_UGC and getting results from OldSearchHelper rather than a local API endpoint. Its single
 * action adds the converted response, and the callback stores it as SEARCH_RESPONSE only when it
 * has entries.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.util.ActionException;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.exception.InvalidQueryException;
import com.evrinex.seek.api.core.response.SearchResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.common.OldSearchHelper;
import com.evrinex.site.widgets.breadcrumb.Breadcrumb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class SearchResultsUGC extends SearchResultsBase {

	private static final Logger LOGGER = Logger.getLogger(SearchResultsUGC.class);
	
	public SearchResultsUGC(String page) {
		super(page);
	}

	/**
	 * Any Exception from the base flow is logged and replaced by a plain view of the page, so the
	 * caller gets a page rather than the exception.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			request.setAttribute("IS_UGC", true);
			return super.handleRequest(request, response);
		} catch (Exception e) {
			LOGGER.error(e);
			return new ModelAndView(getPage(request));
		}
	}

	/**
	 * Fetches the old-format results for the request and converts them to a SearchResponse.
	 */
	protected SearchResponse getSearchResponse(HttpServletRequest request) throws IOException {
		return OldSearchHelper.getNewResponseFromOldSearchResults(OldSearchHelper.getOldSearchResults(request, true), true);
	}

	@Override
	protected List<Action> getMultiThreadedAPICallAction(HttpServletRequest request) {
		// One action: the search through getSearchResponse; the callback stores its result.
		List<Action> actions = new ArrayList<Action>();
		actions.add(new Action() {
			@Override
			public Object execute(ActionParameters params) throws ActionException {
				try {
					((InnerActionParameters) params).add(getSearchResponse(((InnerActionParameters) params).request));
				} catch (IOException e) {
					LOGGER.error("error while getting search results", e);
				}
				return null;
			}
		});
		return actions;
	}

	@Override
	protected void onMultithreadAPICallback(HttpServletRequest request, InnerActionParameters asyncResult) {
		// Responses of other types, null ones and those with no entries are ignored.
		for (SeekResponse response : asyncResult.responses) {
			if (response instanceof SearchResponse && ((SearchResponse) response).getEntries() != null
					&& !((SearchResponse) response).getEntries().isEmpty()) {
				request.setAttribute("SEARCH_RESPONSE", response);
			}
		}
	}

	/**
	 * Returns the keywords Query.getKeywords takes from the query and may throw
	 * InvalidQueryException.
	 */
	public static String getSearchString(String q) throws InvalidQueryException {
		return Query.getKeywords(q);
	}

	/**
	 * Returns null, so this page supplies no breadcrumb.
	 */
	@Override
	public Breadcrumb buildBreadcrumb(HttpServletRequest request, SeekResponse response) {
		return null;
	}

}
