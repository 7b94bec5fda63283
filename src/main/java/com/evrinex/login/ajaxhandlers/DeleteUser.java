/*
 * Deletes the account of the user that User.getValidUser finds for this request and returns
 * UserService's response as XML, or an error response holding the exception message if anything
 * throws.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.SecureUser;
import com.evrinex.framework.security.User;
import com.evrinex.framework.security.user.UserService;
import com.evrinex.framework.security.user.UserXmlResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteUser extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			SecureUser user = User.getValidUser(request);
			// The uuid comes from that user and never from a request parameter, so when
			// getValidUser returns null, deleteUser is called with a null uuid.
			String uuid = user == null ? null : user.uuid;
			return UserService.getInstance().deleteUser(uuid).toXML();
		}
		catch (Exception e)
		{
            UserXmlResponse resp = new UserXmlResponse();
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
