/*
 * Handles the page reached from a password-reset email. Each request decrypts the token parameter
 * into an email address and user name; a missing or unreadable token, or one lacking either field,
 * shows the page with an incorrect-URL error. A first visit without isPostback only shows the
 * form. A postback checks the two password fields, updates the password by email with the token as
 * proof, logs the user in and redirects. Cancel and finish both redirect to redirectURL, or to a
 * site server URL when that is absent or not local.
 */
package com.evrinex.site.controller;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.security.cryptography.CryptographyException;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.login.ajaxhandlers.UpdatePasswordByEmail;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class ChangePasswordController extends PasswordChangeBaseController
{
    /**
     * Request attribute set to the string false when the token is unusable; it is not set
     * otherwise.
     */
    public static final String CAN_CHANGE_PASSWORD = "CAN_CHANGE_PASSWORD";
    public static final String INCORRECT_URL = 
        "<div>Url is incorrect. Please copy and paste the url from your email.</div>";
    public static final String UNABLE_TO_CHANGE_PASSWORD = 
        "<div>We were unable to change your password. Please try again.</div>";
    public static final String NEW_CONFIRMED_PASSSWORD_NOT_MATCHING =
        "<div>New password and confirmed password do not match.</div>"; 
    public static final String PASSWORD_AND_CONFIRM_PASSWORD_REQUIRED =
        "<div>Password and confirm password are required.</div>"; 
    private static final Logger LOGGER = Logger.getLogger(ChangePasswordController.class);
	
    public ChangePasswordController(String page)
    {
        super(page);
    }
    
    @Override
    public ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        super.handleRequest(request, response);
        
        // Get redirect URL
        String redirectUrl = request.getParameter("redirectURL");
        // A non-local redirectURL is replaced, so the redirects below only go to local URLs or to
        // a server chosen for the site component.
        if(StringUtil.isEmpty(redirectUrl) || !ServiceUtil.isLocalUrl(request, redirectUrl)) redirectUrl = ServiceUtil.getRandomServerUrlForComponent("site");
        
        // Check if its cancel
        String isCancelled = request.getParameter("isCancelled");
        // Cancel is checked before the token, so it redirects even when the token is missing or
        // invalid.
        if(!StringUtil.isEmpty(isCancelled) && isCancelled.equalsIgnoreCase("true")) {
            response.sendRedirect(redirectUrl);
            return null;
        }
         
        String isPostback = request.getParameter("isPostback");
         
        // Get Token
        String token = request.getParameter("token");
        
        if(StringUtil.isEmpty(token))
        {
            return setCantChangePasswordAndReturn(request);
        }
        
        // Decrypt and retrive information 
        
        PasswordChangeInfoHolder infoHolder = null;
        try
        {
            // Decrypted on every request, postbacks included; a decrypt failure is logged and
            // shown as the incorrect-URL error.
            infoHolder = decrypt(token);
        }
        catch (CryptographyException e1)
        {
            LOGGER.warn("Exception occured while decrypting token", e1);
            return setCantChangePasswordAndReturn(request);
        }
        
        if(infoHolder == null) {
            return setCantChangePasswordAndReturn(request);
        }
        
        if(StringUtil.isEmpty(infoHolder.emailAddress) ||
           StringUtil.isEmpty(infoHolder.userName)) 
        {
            return setCantChangePasswordAndReturn(request);            
        }
        
        // Without isPostback only the form is shown, and no password fields are read.
        if(StringUtil.isEmpty(isPostback))
        {
            return new ModelAndView(getPage(request));
        }
        
        return updatePasswordAndLoginUser(request, response, redirectUrl, infoHolder);
    }
    
    /**
     * Always reports INCORRECT_URL, whatever made the token unusable.
     */
    private ModelAndView setCantChangePasswordAndReturn(HttpServletRequest request)
    {
        request.setAttribute(CAN_CHANGE_PASSWORD, "false");
        request.setAttribute("ERROR_STRING", INCORRECT_URL);
        return new ModelAndView(getPage(request));
    }
    
    /**
     * Runs only for a postback with a usable token; each validation failure re-renders the page
     * with an ERROR_STRING message.
     */
    private ModelAndView updatePasswordAndLoginUser(HttpServletRequest request, HttpServletResponse response, 
            String redirectUrl, PasswordChangeInfoHolder infoHolder) throws Exception
    {
        // Get the new password and confirm password and check for empty
        String password = request.getParameter("password");
        String confirmPassword = request.getParameter("confirmPassword");
        
        // Both fields must be non-empty before they are compared; the comparison is exact and
        // case-sensitive.
        if(StringUtil.isEmpty(password) || 
           StringUtil.isEmpty(confirmPassword)) 
        {
            // both the password and confirmpassword must be present
            request.setAttribute("ERROR_STRING", PASSWORD_AND_CONFIRM_PASSWORD_REQUIRED);
            return new ModelAndView(getPage(request));
        }
        
        // compare new password and confirm password
        if(!password.equals(confirmPassword))
        {
            request.setAttribute("ERROR_STRING", NEW_CONFIRMED_PASSSWORD_NOT_MATCHING);
            return new ModelAndView(getPage(request));
        }
        
        // call update password api that takes email and password, with the mail's token as proof.
        XmlResponse updatePasswordResponse = LoginAgent.updatePasswordByEmail(request, response, 
                infoHolder.emailAddress, password, request.getParameter("token"));
        // The raw token parameter was sent again with the email and new password. A null response
        // and any error both show UNABLE_TO_CHANGE_PASSWORD, and an INVALID_CREDENTIALS error gets
        // the same text.
        if(updatePasswordResponse == null || updatePasswordResponse.isError())
        {
            if(updatePasswordResponse != null && updatePasswordResponse.getError().contains(UpdatePasswordByEmail.UpdatePasswordStatus.INVALID_CREDENTIALS.toString())) {
                request.setAttribute("ERROR_STRING", UNABLE_TO_CHANGE_PASSWORD);
            }
            else {
                request.setAttribute("ERROR_STRING", UNABLE_TO_CHANGE_PASSWORD);                    
            }
            
            return new ModelAndView(getPage(request));
        }
        
        // login - pass the email and the password
        LoginXmlResponse loginResponse = LoginAgent.loginByEmail(request, response, infoHolder.emailAddress, password, true);
        
        // if login is successful redirect to original page
        if(loginResponse.isSuccessful)
        { 
            // Reached whether or not the login succeeded; both branches send the user to
            // redirectUrl and return null, so no view is rendered.
            response.sendRedirect(redirectUrl);
            return null;
        }
        else
        {
            response.sendRedirect(redirectUrl);
            return null;
        }
    }
}
