/*
 * Validates the parameters of a filters request and forwards it to the search engine as a
 * "Filters" command. q is required and URL-encoded, spreadCutoff and bin must fall in the
 * APIConstants ranges, includeCount must be true or false, and sortBy must name a SorterType.
 * Valid values are packed into a Query serialized as XML, and the engine's reply bytes become a
 * FiltersResponse.
 */
package com.evrinex.seek.api.impl.v1;

import com.evrinex.framework.Constants;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIConstants;
import com.evrinex.seek.api.core.Query;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.FiltersResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.search.engine.filters.SorterType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Filters extends APISearchEngine {

	/**
	 * Used when spreadCutoff is absent or not a number.
	 */
	private static final int DEFAULT_SPREAD_CUT_OFF = 1;
	/**
	 * Used when sortBy is absent.
	 */
	private static final String DEFAULT_SORT_BY = SorterType.SPREAD.toString();
	private static final Logger LOGGER = Logger.getLogger(Filters.class);

	@Override
	protected SeekResponse process(HttpServletRequest request) {

		String query = HttpUtils.getEncodedQueryParameter(request, "q");
		String spreadCutOffStr = request.getParameter("spreadCutoff");
		String binStr = request.getParameter("bin");
		String sortBy = request.getParameter("sortBy");

		if (StringUtil.isEmpty(query)) {
			Filters.LOGGER.warn("Empty query in API");
			return new ErrorResponse("Parameter q is a required parameter.");
		}

		try {

			query = URLEncoder.encode(query, Constants.DEFAULT_ENCODING);

		} catch (final UnsupportedEncodingException e) {
			// The one-argument encode uses the platform default charset.
			query = URLEncoder.encode(query);
		}

		// Falls back to the default when the parameter is missing or not a number.
		Integer spreadCutOff = DEFAULT_SPREAD_CUT_OFF;

		// A non-numeric value keeps the default of 1, but a parsed number is range-checked below
		// and rejected rather than replaced, so "abc" runs with 1 while "500" is an error when
		// above the APIConstants maximum.
		try {
			if (!StringUtil.isEmpty(spreadCutOffStr)) {
				spreadCutOff = Integer.valueOf(spreadCutOffStr);
			}
		} catch (NumberFormatException e) {
			Filters.LOGGER.warn(String.format("Could not parse input value for spread cut off %s defaulting to %s", spreadCutOffStr, String.valueOf(DEFAULT_SPREAD_CUT_OFF)), e);
		}
		if (spreadCutOff.compareTo(APIConstants.MINIMUM_SPREAD_CUT_OFF) < 0 || spreadCutOff.compareTo(APIConstants.MAXIMUM_SPREAD_CUT_OFF) > 0) {
			Filters.LOGGER.info("Input spread cut off value is out of range" + spreadCutOff.toString());
			return new ErrorResponse("Spread cut off value should be between 1 & 100 (inclusive)");
		}

		// A missing or non-numeric bin stays 0 and then goes through the same inclusive range
		// check.
		int bin = 0;
		try {
			if (!StringUtil.isEmpty(binStr)) {
				bin = Integer.valueOf(binStr);
			}
		} catch (final NumberFormatException e) {
			Filters.LOGGER.warn(String.format("Could not parse input value for bin %s", binStr), e);
		}
		if (bin < APIConstants.MINIMUM_BIN_SIZE || bin > APIConstants.MAXIMUM_BIN_SIZE) {
			Filters.LOGGER.warn("Input bin is out of range " + bin);
			return new ErrorResponse("Bin value should be between 0 & 15 (inclusive)");
		}

		boolean includeCount = true; // By default search completes counting of
										// number of matching documents

		final String includeCountParam = request.getParameter("includeCount");

		// An absent parameter keeps true; only "true" or "false", in any case, is accepted, and
		// anything else ends the request with an error.
		if (!StringUtil.isEmpty(includeCountParam)) {

			if (includeCountParam.equalsIgnoreCase("true")) {

				includeCount = true;

			} else if (includeCountParam.equalsIgnoreCase("false")) {

				includeCount = false;

			} else {

				return new ErrorResponse("Include count value could only be true or false.");
			}
		}

		if (StringUtil.isEmpty(sortBy)) {
			sortBy = DEFAULT_SORT_BY;
		} else {
			try {
				// Only validates the value; sortBy goes to the Query as sent, so "spread" passes
				// and is forwarded in lowercase.
				SorterType.valueOf(sortBy.toUpperCase());
			} catch (IllegalArgumentException e) {
				LOGGER.warn("Invalid value for sortBy parameter. Value = " + sortBy, e);
				return new ErrorResponse("Requested value for sortBy parameter is not supported.");
			}
		}

		final Query queryObject = new Query(query, sortBy, includeCount, spreadCutOff, bin);

		final String queryXml = queryObject.toXML(true);

		// The locale chooses the search engine server in getSearchEngineResponse.
		return getSearchEngineResponse(getRequestLocale(request), "Filters", queryXml);

	}

	@Override
	protected SeekResponse getResponse(final byte[] bytes) {
		return FiltersResponse.fromBytes(bytes);
	}

}
