/*
 * Checks a username, password and company name with PlatoUser.authenticate and returns the outcome
 * as XML. On success the user object is the result. Otherwise an error entry is added when a
 * parameter is empty, when authenticate returns null, or when it throws.
 */
package com.evrinex.plato.site.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlAjaxResponseMarshaller;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.plato.profile.PlatoUser;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SpmtAuthenticate extends AjaxHandler {
	private static final Logger LOGGER = Logger.getLogger(SpmtAuthenticate.class);

	public SpmtAuthenticate() {
		super();
	}

	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		XmlResponse xmlResp = new XmlResponse();

		String username = "";
		String pwd = "";
		String companyName = "";

		try {
			username = request.getParameter("username");
			pwd = request.getParameter("password");
			companyName = request.getParameter("companyname");
			// An empty value is reported without calling authenticate at all.
			if (StringUtil.isEmpty(username) || StringUtil.isEmpty(pwd) || StringUtil.isEmpty(companyName)) {
				xmlResp.addError("Missing arguments.");
			} else {
				PlatoUser userObj = null;
				userObj = PlatoUser.authenticate(username, pwd, companyName);
				if (userObj == null) {
					xmlResp.addError(String.format("Authentication failed for user %s for company %s.", username, companyName));
				} else {
					xmlResp.addResult(userObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(String.format("failed to authenticate. %s", e.getMessage()));
			// The exception's message goes only to the log; the client gets a generic failure that
			// names just the user and the company.
			xmlResp.addError(String.format("Authentication for user %s for company %s failed.", username, companyName));
			return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);
		}

		return XmlAjaxResponseMarshaller.getInstance().toXML(xmlResp);
	}
}
