/*
 * Servlet that, when responseFormat is REDIRECT, redirects the client to the productUrl parameter
 * with the base directory inserted after the product directory. XML and unrecognised formats get a
 * plain-text message instead. A request without productUrl gets an empty response. A redirect
 * target that ServiceUtil.isLocalUrl rejects is dropped with a warning.
 */
package com.evrinex.seek.api.product;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * API to redirect to the base mode of a given product page
 * (<code>productUrl</code> parameter, with <code>responseFormat=REDIRECT</code>).
 */
public class ProductPage extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ProductPage.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			String productPageUrl = request.getParameter(ProductServletsConstants.PRODUCT_PAGE_URL);
			ProductServletsConstants.ResponseFormat productPageResponseFormat = ProductServletUtil.getResponseFormat(request);
			// Checked before the format, so a missing url gives an empty response whatever format
			// was asked for.
			if (StringUtil.isEmpty(productPageUrl)) {
				LOGGER.warn("Product page url is not present in query");
				return;
			}

			switch (productPageResponseFormat) {
			case XML:
				response.getWriter().println("XML format is not supported");
				response.getWriter().flush();
				break;
			case REDIRECT:
				if (!ServiceUtil.isLocalUrl(request, productPageUrl)) {
					LOGGER.warn("Product page url does not point to this server");
					break;
				}
				sendRedirect(response, productPageUrl);
				break;
			default:
				response.getWriter().println(
						"Invalid format specified for the response. Please set the value of \"responseFormat\" variable");
				response.getWriter().flush();
				break;
			}
		} catch (Exception e) {
			// Exceptions are only logged, so the client receives whatever was written before the
			// failure.
			LOGGER.error(e);
		}
	}

	private void sendRedirect(HttpServletResponse response, String productPageUrl) throws IOException {
		
		// put base mode in the url since no user interface elements are made 
		// customizeable in this controller
		String redirectUrl = productPageUrl;
		String productDir = PropertiesManager.getProperties().getProperty("com.evrinex.product.dir", "/product");
		// With the default "/product", "/product/latest/x" becomes "/product/base/latest/x";
		// replace rewrites every occurrence of the directory string.
		redirectUrl = redirectUrl.replace(productDir, productDir + ProductServletsConstants.BASE_DIR);

		response.sendRedirect(redirectUrl);
	}
}
