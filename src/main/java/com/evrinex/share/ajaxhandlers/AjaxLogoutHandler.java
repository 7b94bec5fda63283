/*
 * Logs the current user out through LoginAgent and answers with an empty body.
 */
package com.evrinex.share.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.LoginAgent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The ajax handler for processing the logout request
 * 
 * 
 */
public class AjaxLogoutHandler extends AjaxHandler {
	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Exceptions from logout are not caught here and propagate to the caller.
		LoginAgent.logout(request, response);
		return "";
	}

}
