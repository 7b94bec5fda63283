package com.evrinex.share.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.security.User;
import com.evrinex.seek.common.product.model.ProductInfo;
import com.evrinex.seek.common.util.ProductUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Handler for listing products submitted by a user.
 */
public class SubmittedEntryLister extends AjaxHandler {
	
	private static final Logger LOGGER = Logger.getLogger(SubmittedEntryLister.class);
	
	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		XmlResponse xmlResponse = new XmlResponse();
		try {
			User user = User.getUserContext(request, response);
			if (user == null) {
				throw new com.evrinex.framework.security.SecurityException("authentication_exception", "User cannot delete entries without logging in");
			}
			//get products submitted by a user
			List<ProductInfo> productsList = ProductUtils.getProductsInfoForUser(user.getUserName(), true, false);
			//If a list exists then construct an XML string of the list to be rendered in the UI
			if (productsList != null && productsList.size() > 0) {
				return ProductInfo.getXmlFromProductInfoList(productsList);
			}
		} catch (Exception e) {
			xmlResponse.addError(e.getMessage());
			LOGGER.error("Exception caught while getting list of entries", e);
		}
		return xmlResponse.toXML();
	}
	
}
