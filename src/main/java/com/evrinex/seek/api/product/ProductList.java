package com.evrinex.seek.api.product;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.product.xml.ProductPageListXmlResponse;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.product.model.ProductInfo;
import com.evrinex.seek.common.util.EntryUtil;
import com.evrinex.seek.common.util.ProductUtils;
import com.evrinex.site.controller.ProductCustomController;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * API to list the products available under a given product provider(manufacturer, aggregator or user).
 * Input parameters used by the API.
 * 
 * 1. <code>agg</code> - Aggregator name/code 
 * 2. <code>manuf</code> - Manufacturer name/code (optional parameter,)
 * 3. <code>user</code> - User id (optional parameter)
 * 4. <code>urlInclusionMethod</code> - How the product page should be included in the output web page 
 * The value can be either "EMBEDED" or "BRANDED". Default is EMBEDED
 * 
 * Example usages
 * 1. /SEEK/API/PAGE/list?agg=&lt;aggregator&gt; (It will give all the products under the aggregator for all its manufacturers)
 * 2. /SEEK/API/PAGE/list?agg=&lt;aggregator&gt;&amp;manuf=&lt;manufacturer&gt; (It will give all products under the aggregator
 * 		for the given manufacturer only)
 * 3. /SEEK/API/PAGE/list?user=&lt;user id&gt; - Will work as we use aggregator name/code & manufacturer name/code
 * while finding the products
 *
 */
public class ProductList extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ProductList.class);
	private static final AsynchronousActionManager actionManager = new AsynchronousActionManager(PropertiesManager
			.getProperties().getIntProperty("com.evrinex.seek.api.productList.thread.count", 30));

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			ProductServletsConstants.ResponseFormat listFormat = ProductServletUtil.getResponseFormat(request);
			response.setCharacterEncoding("UTF-8");
			switch (listFormat) {
			case XML:
				ProductServletsConstants.UrlInclusionMethod urlInclusionMethod = 
										ProductServletsConstants.UrlInclusionMethod.parse(request
										.getParameter(ProductServletsConstants.URL_INCLUSION_METHOD));	
				if (urlInclusionMethod.equals(ProductServletsConstants.UrlInclusionMethod.UNKNOWN))
				{
					urlInclusionMethod = ProductServletsConstants.UrlInclusionMethod.EMBEDED;	
				}
					
				List<String> productPageUrls = getProductPageUrls(request);
				if (productPageUrls == null) {
					response.getWriter().println("Provider type is missing in the API parameters");
					response.getWriter().flush();
					return;
				}
				ProductPageListXmlResponse xmlResponse = new ProductPageListXmlResponse();
				for (String url : productPageUrls) {
					try {
						InnerParameters parameters = new InnerParameters();
						parameters.url = url;						
						parameters.xmlResponse = xmlResponse;
						parameters.urlInclusionMethod = urlInclusionMethod;
						actionManager.execute(new InnerAction(), parameters);
					} catch (Exception e) {
						LOGGER.error("Skipping entry.. url: '" + url + "'.", e);
					}
				}
				actionManager.waitUntilExecuted();
				switch (listFormat) {
				case XML:
					response.setContentType("text/xml");
					response.getWriter().println(xmlResponse.toXML());
					response.getWriter().flush();
					break;
				default:
					break;
				}
				break;
			case REDIRECT:
				response.getWriter().println("REDIRECT format is not supported");
				response.getWriter().flush();
				return;
			default:
				response.getWriter().println(
						"Invalid format specified for the response. Please set the value of \"responseFormat\" variable");
				response.getWriter().flush();
				return;
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}
	}

	private List<String> getProductPageUrls(HttpServletRequest request) {
		String aggregator = null;
		aggregator = request.getParameter(ProductServletsConstants.AGGREGATOR);
		String manufacturer = null;
		manufacturer = request.getParameter(ProductServletsConstants.MANUFACTURER);
		String user = null;
		user = request.getParameter(ProductServletsConstants.USER);

		if (StringUtil.isEmpty(user) && StringUtil.isEmpty(manufacturer) && StringUtil.isEmpty(aggregator)) {
			LOGGER.warn("Provider type is missing in the API parameters");
			return null;
		}

		List<String> productPageUrls = null;
		if (!StringUtil.isEmpty(aggregator)) {
			productPageUrls = ProductUtils.getProductPageUrlsForAggregator(aggregator, manufacturer, false,true);
		} else if (!StringUtil.isEmpty(user)) {
			productPageUrls = ProductUtils.getProductPageUrlsForUser(user, false,true);
		} else if (!StringUtil.isEmpty(manufacturer)) {
			productPageUrls = ProductUtils.getProductPageUrlsForManufacturer(manufacturer, false,true);
		}
		return productPageUrls;
	}

	/**
	 * Modifies product page url.
	 * 
	 * @param productPageUrl
	 *            Product page URL
	 * @param urlInclusionMethod
	 * 			  How the product page should be included in the output web page
	 * @return the absolute custom product page URL
	 */
	private static String modifyProductPageURL(String productPageUrl,
			ProductServletsConstants.UrlInclusionMethod urlInclusionMethod) {
		String host = ServiceUtil.getRandomServerUrlForComponent("site");

		if (productPageUrl.startsWith("/")) {
			productPageUrl = productPageUrl.substring(1);
		}

		// modifies the productPageUrl to associate the custom graphic paths with this url.
		// This code changes the productPageUrl only when it returns product/latest/...
		productPageUrl=productPageUrl.replace("product/latest", "product/custom/latest");

		productPageUrl = host + productPageUrl;


		switch (urlInclusionMethod) {
			case EMBEDED:
				productPageUrl = productPageUrl + "?CUSTOM_TYPE="
								+ ProductCustomController.EMBEDDED_ID;
				break;
			case BRANDED:
				productPageUrl = productPageUrl + "?CUSTOM_TYPE="
								+ ProductCustomController.BRANDED_ID;
				break;
			default:
				break;
		}
		
		return productPageUrl;
	}
	
	private class InnerParameters implements ActionParameters {
		String url;		
		ProductPageListXmlResponse xmlResponse = null;
		ProductServletsConstants.UrlInclusionMethod urlInclusionMethod;
	}

	private class InnerAction extends Action {
		@Override
		public Object execute(ActionParameters params) throws ActionException {
			Entry entry = null;

			InnerParameters parameters = (InnerParameters) params;
			try {
				parameters.url = parameters.url.substring(0, parameters.url.indexOf("/partatom.xml"));
				entry = EntryUtil.getEnrichedEntry(parameters.url, true);
				if (entry != null) {
					LOGGER.debug("Working on url: '" + parameters.url + "' entry: '"
							+ ((entry != null) ? entry.getId() : "") + "'.");

					String displayUrl = ProductUtils.getDisplayURLFromEntry(entry);
										
					ProductInfo prodInfo = new ProductInfo();
					prodInfo.entryId = entry.getId();
					prodInfo.title = entry.getTitle();
					prodInfo.productUrl = ProductList.modifyProductPageURL(displayUrl, parameters.urlInclusionMethod);					
					prodInfo.manufacturerPartNo = EntryUtil.getManufPartNo(entry.getItem(), null);		
					prodInfo.manufacturer = EntryUtil.getManufacturer(entry.getItem(), null);		
										
					parameters.xmlResponse.addProductInfo(prodInfo);
				}		
			} catch (Exception e) {
				LOGGER.error("Skipping entry.. url: '" + parameters.url + "' entry: '"
						+ ((entry != null) ? entry.getId() : "") + "'.", e);
			}
			return null;
		}
	}
}
