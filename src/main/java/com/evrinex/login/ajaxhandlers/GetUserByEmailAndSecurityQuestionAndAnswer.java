/*
 * Authenticates a user by email plus security question and answer through LoginService and returns
 * a LoginXmlResponse as XML, which carries the user's SecureUser and isSuccessful true on a match,
 * or an error and isSuccessful false when no user is returned.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.LoginService;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.security.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetUserByEmailAndSecurityQuestionAndAnswer extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String email = request.getParameter("email");
			String securityQuestion = request.getParameter("securityQuestion");
			String securityAnswer = request.getParameter("securityAnswer");
			LoginXmlResponse resp = new LoginXmlResponse();
			User user = LoginService.getInstance().authenticateByEmailAndSequrityQuestionAndAnswer(email, securityQuestion, securityAnswer);

			// A null user means the three values did not identify anyone, and the error text is
			// wrapped in a div element for the client to show.
			if (user == null)
			{
				resp.addError("<div>Email address and password do not match.</div>");
				resp.isSuccessful = false;
			}
			else
			{
				resp.secureUser = User.getSecureUser(user);
				resp.isSuccessful = true;
			}

			return resp.toXML();
		}
		catch (Exception e)
		{
            // A new response is built here because the one from the try block is out of scope, and
            // only the exception message is added to it.
            LoginXmlResponse resp = new LoginXmlResponse();
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
