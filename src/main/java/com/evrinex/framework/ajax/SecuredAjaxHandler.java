package com.evrinex.framework.ajax;

import com.evrinex.framework.security.User;
import com.evrinex.framework.security.redirection.LoginRedirector;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends AjaxHandler Validates the presence of a user session Messages the
 * Extended Ajax Handler if the user context was validated User will be
 * redirected to the LoginRedirector if the user session can't be validated
 * 
 */
public abstract class SecuredAjaxHandler extends AjaxHandler {

	@Override
	public String handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String strResponse = null;
		User userObj = null;

		// check for a valid user context
		userObj = User.getUserContext(request, response);

		if (userObj == null) {
			strResponse = LoginRedirector.redirect(request, response,
					LoginRedirector.RedirectorType.AJAX_REDIRECTOR);
		} else {
			strResponse = handleSecuredRequest(request, response, userObj);
		}
		return strResponse;
	}

	/**
	 * Method to be overriden by when implementing the SecuredAjaxHandler
	 * 
	 * @param request
	 * @param response
	 * @param user
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract String handleSecuredRequest(HttpServletRequest request,
			HttpServletResponse response, User user) throws ServletException, IOException;

}
