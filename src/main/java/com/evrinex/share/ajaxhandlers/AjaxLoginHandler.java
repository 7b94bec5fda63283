/*
 * Serves an AJAX login: reads the email and password request parameters, passes them to
 * LoginAgent.loginByEmail and returns its LoginXmlResponse as XML. Any exception is logged as a
 * warning and replaced by a failure response with a fixed message, so the caller always receives
 * XML.
 */
package com.evrinex.share.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The ajax handler to issue the login request
 * 
 * 
 */
public class AjaxLoginHandler extends AjaxHandler {

	private static final Logger LOGGER = Logger.getLogger(AjaxLoginHandler.class);

	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			String email = request.getParameter("email");
			String password = request.getParameter("password");

			LoginXmlResponse r = LoginAgent.loginByEmail(request, response, email, password, false);
			return r.toXML();
		} catch (Exception e) {
			LOGGER.warn("Login request failed", e);
		}

		// Reached only after an exception; its text stays in the log and is not sent back.
		LoginXmlResponse resp = new LoginXmlResponse();
		resp.isSuccessful = false;
		resp.addError("failed to authenticate against LoginService.");
		return resp.toXML();
	}
}
