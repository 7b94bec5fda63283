/*
 * Answers an AJAX query with the plain text "true" or "false", telling whether the product URL in
 * the request is flagged according to FlagContentHelper. Any failure is logged and answered as
 * "false".
 */
package com.evrinex.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.site.community.FlagContentHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class determines if the requested content is flagged for
 * inappropriateness or not.
 *
 */
public class CheckIfFlagged extends AjaxHandler {

	public static final String PRODUCT_URL_PARAM = "productUrl";
	private static final Logger LOGGER = Logger
			.getLogger(CheckIfFlagged.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			boolean isFlagged = false;
			try {
				isFlagged = FlagContentHelper.isFlagged(request.
						getParameter(PRODUCT_URL_PARAM));
			} catch (PersistenceException e) {
				// The parameter was not kept in a variable, so it is read again here for the log
				// message; a missing parameter is logged as an empty string instead of null.
				String productUrl = request.getParameter(PRODUCT_URL_PARAM);
				if (productUrl == null) {
					productUrl = "";
				}
				LOGGER.error("Exception caught while looking for flag file for " + productUrl, e);
				return "false";
			}
			return isFlagged ? "true" : "false";
		} catch (Exception e) {
			LOGGER.error(e);
			return "false";
		}

	}

}
