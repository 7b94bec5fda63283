/*
 * Maps the request's responseFormat parameter to a ResponseFormat, giving UNKNOWN when it is
 * absent, empty or unrecognised.
 */
package com.evrinex.seek.api.product;

import com.evrinex.framework.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ProductServletUtil {

	private static final Logger LOGGER = Logger.getLogger(ProductPage.class);

	/**
	 * Matching is case-insensitive, so responseFormat=redirect gives REDIRECT.
	 */
	public static ProductServletsConstants.ResponseFormat getResponseFormat(HttpServletRequest request) {
		String responseFormatString = request.getParameter(ProductServletsConstants.RESPONSE_FORMAT);
		ProductServletsConstants.ResponseFormat responseFormat = ProductServletsConstants.ResponseFormat.UNKNOWN;
		if (!StringUtil.isEmpty(responseFormatString)) {
			responseFormat = ProductServletsConstants.ResponseFormat.parse(responseFormatString);
		}
		return responseFormat;
	}
}
