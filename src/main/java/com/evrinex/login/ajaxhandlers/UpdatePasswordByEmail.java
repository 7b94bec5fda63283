/*
 * Sets a new password for the account named by the email parameter, but only when the token
 * decoded by SecureObjectTokenFactory carries the same email address. The reply is an XmlResponse
 * with no error on success, INVALID_CREDENTIALS when the emails differ or the update returns
 * false, UPDATE_DB_FAILED when the update throws UserDBUpdateException, and the exception message
 * for anything else.
 */
package com.evrinex.login.ajaxhandlers;

import com.evrinex.framework.ajax.AjaxHandler;
import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.security.LoginService;
import com.evrinex.framework.security.UserDBUpdateException;
import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;
import com.evrinex.site.controller.PasswordChangeInfoHolder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdatePasswordByEmail extends AjaxHandler
{
    /**
     * Constant names are sent to the client as error strings through toString().
     */
    public enum UpdatePasswordStatus
    {
        UPDATE_SUCCESSFUL,
        INVALID_CREDENTIALS,
        UPDATE_DB_FAILED
    }
	@Override
    public String handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String email = request.getParameter("email");
			String newPassword = request.getParameter("password");
			XmlResponse resp = new XmlResponse();
			boolean isSuccessful = false;
			// The token parameter is turned back into a PasswordChangeInfoHolder, and a token of
			// another type fails the cast and ends in the outer catch.
			PasswordChangeInfoHolder infoHolder = (PasswordChangeInfoHolder) SecureObjectTokenFactory.getInstance().transformToken(request.getParameter("token"));

            try
            {
                // The && short-circuits, so the password is updated only after the token's email
                // matches the parameter ignoring case; for example, two addresses that differ only
                // in letter case still match and the update runs.
                isSuccessful = infoHolder.emailAddress.equalsIgnoreCase(email) && LoginService.getInstance().updatePasswordByEmail(email,newPassword);
            }
            catch(UserDBUpdateException e)
            {
                resp.addError(UpdatePasswordStatus.UPDATE_DB_FAILED.toString());
                // Returning here keeps INVALID_CREDENTIALS from being added on top of the database
                // error.
                return resp.toXML();
            }
            
            if (!isSuccessful)
			{
               resp.addError(UpdatePasswordStatus.INVALID_CREDENTIALS.toString());
			}
			
			return resp.toXML();
		}
		catch (Exception e)
		{
			XmlResponse resp = new XmlResponse ();
			resp.addError(e.getMessage());
			return resp.toXML();
		}
	}
}
