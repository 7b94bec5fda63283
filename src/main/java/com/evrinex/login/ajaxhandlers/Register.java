/*
 * Registers a new account and answers in the login format: the profile, security question and
 * answer are URL-decoded, UserService.createUser creates the user, and its UserXmlResponse is
 * translated into a LoginXmlResponse. On success the created User's fields are copied into a
 * SecureUser, and on failure each non-empty error is copied across. Any exception yields a
 * LoginXmlResponse holding its message.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.security.SecureUser;
import com.evrinex.framework.security.User;
import com.evrinex.framework.security.user.UserService;
import com.evrinex.framework.security.user.UserXmlResponse;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Register extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String password = request.getParameter("password");
			String email = request.getParameter("email");
			String username = request.getParameter("userName");
			// These three parameters are URL-decoded once more as UTF-8, so a literal "+" in them
			// becomes a space and "%41" becomes "A"; a missing one makes URLDecoder.decode throw,
			// and the catch turns that into an error response.
			String xmlprofile = URLDecoder.decode(request.getParameter("xmlProfile"), "UTF-8");
			String securityQuestion = URLDecoder.decode(request.getParameter("securityQuestion"), "UTF-8");
			String securityAnswer = URLDecoder.decode(request.getParameter("securityAnswer"), "UTF-8");
            
            UserXmlResponse userXmlResponse = UserService.getInstance().createUser(email, password, username, securityQuestion ,securityAnswer , xmlprofile);
            LoginXmlResponse resp = new LoginXmlResponse();
            // The success flag is copied before branching, so it holds even when no SecureUser
            // gets set.
            resp.isSuccessful = userXmlResponse.isSuccessful;
            if(userXmlResponse.isSuccessful)
            {
                // The first result is taken to be the created User; an empty result list throws
                // here and ends in the catch.
                User user = (User)userXmlResponse.getResults().get((0));
                if(user!=null)
                {
                    // The SecureUser is filled field by field here, with the creation time as its
                    // timeStamp, rather than through User.getSecureUser.
                    SecureUser secureUser = new SecureUser();
				    secureUser.userName = user.getUserName();
				    secureUser.uuid = user.getUUID();
				    secureUser.emailAddress = user.getEmailAddress();
				    secureUser.ipAddress = user.getIPAddress();
				    secureUser.timeStamp = user.getCreateDateTime();
				    resp.secureUser = secureUser;
                }
            }
            else 
            {
                List<String> errors = userXmlResponse.getErrors();
                if(errors!=null)
                {
                    for(String error : errors)
                    {
                        // Error strings that StringUtil.isEmpty reports as empty are dropped.
                        if(!StringUtil.isEmpty(error))
                        {
                            resp.addError(error);
                        }
                    }
                }
            }
            return resp.toXML();
		}
		catch (Exception e)
		{
            LoginXmlResponse resp = new LoginXmlResponse();
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
