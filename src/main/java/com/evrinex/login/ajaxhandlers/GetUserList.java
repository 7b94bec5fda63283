/*
 * Lists users for the company given by the companyId and companyName parameters and returns
 * UserService.getUserList's response as XML.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.user.UserService;
import com.evrinex.framework.security.user.UserXmlResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetUserList extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String companyId = request.getParameter("companyId");
            String companyName = request.getParameter("companyName");
            // Both parameters are passed exactly as read, and either one is null when it is absent
            // from the request.
            return UserService.getInstance().getUserList(companyId, companyName).toXML();
		}
		catch (Exception e)
		{
            UserXmlResponse resp = new UserXmlResponse();
            // On any exception the response is explicitly marked unsuccessful and carries the
            // exception message.
            resp.isSuccessful = false;
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
