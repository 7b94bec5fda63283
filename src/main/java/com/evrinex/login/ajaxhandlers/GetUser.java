/*
 * Looks up one user by uuid or, failing that, by email and returns the UserService response as
 * XML; when neither parameter is usable or a call throws, the shared resp is marked unsuccessful
 * and returned with an error.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.security.user.UserService;
import com.evrinex.framework.security.user.UserXmlResponse;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetUser extends AjaxHandler
{
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        // Created before the try so that the empty-parameter branch and the catch both fill the
        // same object, which the single return at the end sends.
        UserXmlResponse resp = new UserXmlResponse();
        try
		{
            String uuid = request.getParameter("uuid");
            String email = request.getParameter("email");
            // uuid takes precedence: if both uuid and email are non-empty by StringUtil.isEmpty,
            // only getUser(uuid) runs and email is ignored.
            if(!StringUtil.isEmpty(uuid))
            {
                return UserService.getInstance().getUser(uuid).toXML();
            }
            else if(!StringUtil.isEmpty(email))
            {
                return UserService.getInstance().getUserByEmail(email).toXML();
            }
            else
            {
                resp.isSuccessful = false;
                resp.addError("email and uuid field are empty.");
            }
		}
		catch (Exception e)
		{
            resp.isSuccessful = false;
			resp.addError(e.getMessage());
		}
        return resp.toXML();
	}
}
