/*
 * Handles a registration request by copying form parameters into a User and a UserProfile held in
 * instance fields. It then checks required fields, the password and email confirmations and the
 * username characters, and returns a failed LoginXmlResponse at the first failing stage. On
 * success it serializes the profile to XML and registers through LoginAgent. It then hands a
 * SendEmailAction to an AsynchronousActionManager, which requests a registration email over HTTP,
 * and finally logs the user in by email. The private checks take no arguments and read the fields
 * that register fills in, so they are only meaningful after those fields are set.
 */
package com.evrinex.share.security;

import com.evrinex.framework.action.Action;
import com.evrinex.framework.action.ActionParameters;
import com.evrinex.framework.action.AsynchronousActionManager;
import com.evrinex.framework.security.LoginAgent;
import com.evrinex.framework.security.LoginXmlResponse;
import com.evrinex.framework.security.User;
import com.evrinex.framework.security.UserProfile;
import com.evrinex.framework.util.ActionException;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.ServiceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SeekRegister 
{	
    /**
     * Shared by register and by SendEmailAction.
     */
    private static Logger LOGGER = Logger.getLogger(SeekRegister.class);  	
    
	/**
	 * Servlet path appended to the email host URL when the registering user has no company id; the
	 * next constant replaces it when a company id is present.
	 */
	private static final String SENDMAIL_SERVLET = "rms";
	private static final String SENDMAIL_MFG_SERVLET = "rmsMfg";
	
	/**
	 * Holds the state of the latest register call; validateInputFields, passwordIsMatch,
	 * emailIsMatch and SendEmailAction read these fields instead of taking arguments.
	 */
	private User userObj = null;
	private UserProfile userProfile = null;
	/**
	 * Compared against userObj by passwordIsMatch and emailIsMatch.
	 */
	private String confirmPassword = "";
	private String confirmEmail = "";    

	/**
	 * Component name given to ServiceUtil to pick the server URL that prefixes the logo image path
	 * in the email.
	 */
	private static final String REGISTERED_WITH_SITE = "share-site";
	
	public SeekRegister()
	{		
		
	}
	
	/**
	 * A framework SecurityException thrown by any step becomes a failed response carrying the
	 * exception's message.
	 */
	public LoginXmlResponse register(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			String paramEmail = request.getParameter("email");
			String paramPassword = request.getParameter("password");
			String paramUserName = request.getParameter("userName");
			String paramSecAnswer = request.getParameter("securityAnswer");
			String paramSecQuestion = request.getParameter("securityQuestion");
			String paramConfirmPassword = request.getParameter("confirmPassword");
			String paramConfirmEmail = request.getParameter("confirmEmail");
			String paramCompanyId = request.getParameter("companyId");
			String paramCompanyName = request.getParameter("companyName");			
			
			this.confirmPassword = paramConfirmPassword;
			this.confirmEmail = paramConfirmEmail == null ? null : paramConfirmEmail.toLowerCase();

			if (!StringUtil.isEmpty(paramEmail))
			{
			}

			this.userObj = new User();
			this.userObj.setEmailAddress(paramEmail == null ? null : paramEmail.toLowerCase());
			this.userObj.setPassword(paramPassword);
			this.userObj.setUserName(paramUserName);
			this.userObj.setSecurityAnswer(paramSecAnswer);
			this.userObj.setSecurityQuestion(paramSecQuestion);
			this.userObj.setCompanyId(paramCompanyId);
			this.userObj.setCompanyName(paramCompanyName);


			/**
			 * After user object is setup, 
			 * continue with setting up UserProfile object
			 */
			this.userProfile = new UserProfile();
			
			// Missing request parameters leave the matching profile field null. Country is set
			// here and again further down, both times from the same parameter.
			userProfile.setCountry(request.getParameter("country"));
			userProfile.setIndustry(request.getParameter("industry"));
			userProfile.setJobTitle(request.getParameter("jobTitle"));
			userProfile.setZipCode(request.getParameter("zipcode"));

			String sendUpdates = request.getParameter("sendSeekContentUpdates");
			// Any nonempty value, even "no", turns updates on; only an absent or empty parameter
			// turns them off.
			if (StringUtil.isEmpty(sendUpdates))
			{
				userProfile.setSendSeekContentUpdates(false);
			}
			else
			{
				userProfile.setSendSeekContentUpdates(true);
			}
			
			userProfile.setBusinessPhone(request.getParameter("businessPhone"));
			userProfile.setCity(request.getParameter("city"));
			userProfile.setCompanyId(request.getParameter("companyId"));
			userProfile.setCompanyName(request.getParameter("companyName"));
			userProfile.setCompanyWebSiteAddress(request.getParameter("companyURL"));
			userProfile.setCountry(request.getParameter("country"));
			userProfile.setFirstName(request.getParameter("firstName"));
			userProfile.setLastName(request.getParameter("lastName"));
			userProfile.setState(request.getParameter("state"));
			userProfile.setStreetOne(request.getParameter("streetOne"));
			userProfile.setStreetTwo(request.getParameter("streetTwo"));
			userProfile.setClientIpAddress(HttpUtils.getUserIPAddress(request));
			userProfile.setTermsAndConditionState("accepted");

			// Validation runs first and can report several missing fields at once. Each later
			// check returns as soon as one mismatch is found.
			LoginXmlResponse respObject = validateInputFields();
			if (respObject.isSuccessful == false)
			{
				return respObject;
			}
			
			if (passwordIsMatch() == false)
			{
				respObject.addError("<div>" + "The passwords you entered do not match." + "</div>");
				respObject.isSuccessful = false;
				return respObject;
			}

			if (emailIsMatch() == false)
			{
				respObject.addError("<div>" + "Email addresses do not match." + "</div>");
				respObject.isSuccessful = false;
				return respObject;
			}

			// Accepts letters, digits, underscore and period, although the error text mentions
			// only numbers and letters.
			boolean userNameCheck = usernameIsAlphaNumeric(this.userObj);
			if (userNameCheck == false)
			{
				respObject.addError("<div>" + "Username can ONLY contain numbers and letters, please try again." + "</div>");
				respObject.isSuccessful = false;
				return respObject;
			}
		
			// The profile reaches LoginAgent.register as a single XML string, while the account
			// fields are passed separately.
			String xmlProfile = XStream.toXML(this.userProfile);
			
			LoginXmlResponse regResp = LoginAgent.register(this.userObj.getUserName(), this.userObj.getEmailAddress(), this.userObj.getPassword(), this.userObj.getSecurityQuestion(), this.userObj.getSecurityAnswer(), xmlProfile);
			if (regResp.isSuccessful == false)
			{
				return regResp;
			}
						
			// An ActionException raised while handing off the email is only logged as a warning,
			// so registration still goes on to the login below.
			try
			{
				AsynchronousActionManager manager = new AsynchronousActionManager(1);
				manager.execute(new SendEmailAction(this.userObj), null);
			}
			catch (ActionException e)
			{
				LOGGER.warn(e);
			}
					
			return LoginAgent.loginByEmail(request, response, this.userObj.getEmailAddress(), this.userObj.getPassword(), true);
			
		}
		catch (com.evrinex.framework.security.SecurityException ex)
		{
			LoginXmlResponse resp = new LoginXmlResponse();
			resp.addError(ex.getMessage());
			resp.isSuccessful = false;
			
			return resp;
		} 
	}
	
	/**
	 * Starts as successful and clears the flag on each failing field, so one response can carry
	 * several errors; empty username and password give two. The email format is checked only when
	 * the email is nonempty.
	 */
	private LoginXmlResponse validateInputFields()
	{
		/**
		 *  This is a method to check the data that is provided by the user
		 */

		
		LoginXmlResponse resp = new LoginXmlResponse();
		resp.isSuccessful = true;
		
		if (this.userObj == null || this.userProfile == null)
		{
			resp.addError("No User or UserProfile object exists, cannot validate");
			resp.isSuccessful = false;
			return resp;
		}
		
		if (StringUtil.isEmpty(this.userObj.getEmailAddress()))
		{
			resp.addError("Email address is required.");
			resp.isSuccessful = false;			
		}
		else if (StringUtil.isValidEmail(this.userObj.getEmailAddress()) == false)
		{
			resp.addError("Email address is not a valid email address.");
			resp.isSuccessful = false;							
		}
		
		if (StringUtil.isEmpty(this.userObj.getUserName()))
		{
			resp.addError("Username is required.");
			resp.isSuccessful = false;			
		}

		if (StringUtil.isEmpty(this.userObj.getPassword()))
		{
			resp.addError("Password is required.");
			resp.isSuccessful = false;			
		}

		if (StringUtil.isEmpty(this.userObj.getSecurityQuestion()))
		{
			resp.addError("Security question is required.");
			resp.isSuccessful = false;			
		}

		if (StringUtil.isEmpty(this.userObj.getSecurityAnswer()))
		{
			resp.addError("Security answer is required.");
			resp.isSuccessful = false;			
		}

		return resp;
		
	}
	
	/**
	 * True only when both values are nonempty and exactly equal; the comparison is case-sensitive.
	 */
	private boolean passwordIsMatch()
	{
		if (this.userObj == null)
		{
			return false;
		}
	
		if (StringUtil.isEmpty(userObj.getPassword()))
		{
			return false;
		}
		if (StringUtil.isEmpty(this.confirmPassword))
		{
			return false;
		}
		
		if (userObj.getPassword().equals(this.confirmPassword))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * True only when both values are nonempty and equal; both sides were lowercased in register.
	 */
	private boolean emailIsMatch()
	{
		if (this.userObj == null)
		{
			return false;
		}
	
		if (StringUtil.isEmpty(userObj.getEmailAddress()))
		{
			return false;
		}
		if (StringUtil.isEmpty(this.confirmEmail))
		{
			return false;
		}
		
		if (userObj.getEmailAddress().equals(this.confirmEmail))
		{
			return true;
		}
		
		return false;
	}
	
	private static boolean usernameIsAlphaNumeric(User userObj)
	{
		return SeekRegister.usernameIsAlphaNumeric(userObj.getUserName());
	}
	
	/**
	 * The empty check comes first because the pattern's * would also match an empty string. For
	 * example, "john.doe_1" passes and "john doe" fails.
	 */
	public static boolean usernameIsAlphaNumeric(String userName)
	{
		if (StringUtil.isEmpty(userName))
		{
			return false;
		}
		Pattern pattern = Pattern.compile("[a-zA-Z_\\.0-9]*");
		return pattern.matcher(userName).matches();
	}

	/**
	 * Builds a query URL for the email servlet, posts it and logs the reply; it always returns
	 * null. The URL values come from both the passed user and the outer userObj.
	 */
	private class SendEmailAction extends Action 
	{
		User user = null;
		
	    private SendEmailAction(User user)
	    {
           this.user = user;
	    }

		@Override
		public Object execute(ActionParameters params)
		{
			try
			{
				String fromEmail = PropertiesManager.getProperties().getProperty("com.evrinex.site.fromemail");
				
				// The ServiceUtil result is prefixed to the configured logo image property to form
				// the LOGO value.
				String logoURL = ServiceUtil.getRandomServerUrlForComponent(REGISTERED_WITH_SITE, true);
				
				String emailServlet = SENDMAIL_SERVLET;
				// A nonempty company id selects the manufacturer servlet and also adds the
				// configured content-ops recipient further down.
				if (StringUtil.isEmpty(userObj.getCompanyId()) == false)
				{
					emailServlet = SENDMAIL_MFG_SERVLET;
				}

				// Falls back to the local host URL when the host property is missing.
				String webUrl = PropertiesManager.getProperties().getProperty("com.evrinex.share.email.servlet.hosturl", "http://localhost:9013/") + emailServlet;

				// The username, email and company name are URL-encoded as UTF-8. The content-ops
				// address is appended after a comma without encoding, and so are FROMEMAIL and
				// LOGO.
				webUrl += "?" + "USERNAME=" + URLEncoder.encode(user.getUserName(), "UTF-8");				
				webUrl += "&" + "RECIPIENTS=" + URLEncoder.encode(user.getEmailAddress(), "UTF-8");
				
				if (StringUtil.isEmpty(userObj.getCompanyId()) == false)
				{
					webUrl += "," + PropertiesManager.getProperties().getProperty("com.evrinex.site.email.contentops", "catalog.ops@vendor.example");
				}
				
				if (StringUtil.isEmpty(userObj.getCompanyName()) == false)
				{
					webUrl += "&" + "COMPANYNAME=" + URLEncoder.encode(userObj.getCompanyName(), "UTF-8");					
				}
												
				webUrl += "&" + "FROMEMAIL=" + fromEmail;				
				webUrl += "&" + "SENDER=REGISTRATION";	
				webUrl += "&" + "LOGO=" + logoURL + PropertiesManager.getProperties().getProperty("com.evrinex.site.logoimage");

				byte[] smsServletResp = null;
				
				LOGGER.info("sending registration email for user: " + userObj.getEmailAddress());

				// An IOException leaves the reply null, so the debug log below prints null and no
				// error is raised.
				try
				{
					smsServletResp = HttpUtils.postToServer(webUrl, null, "");
				}
				catch (IOException e)
				{
					smsServletResp = null;
				}
				
				LOGGER.info("done sending registration email for user: " + userObj.getEmailAddress());				
				
				String response = null;
				if (smsServletResp != null)
				{
					response = new String(smsServletResp);
				}
				LOGGER.debug(response);	
				
			}
			catch (NullPointerException ne)
			{
				LOGGER.error(ne);
			}
			catch (Exception exe)
			{
				LOGGER.error(exe);
			}			
			
			return null;
		}
	}
	

}
