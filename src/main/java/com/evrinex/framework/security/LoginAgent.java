/*
 * Acts as a client of a remote login server and manages the login cookie for the servlet response.
 * Most public methods build a URL from the protocol and server properties plus a handler path,
 * URL-encode their arguments into the query string, POST to it through HttpUtils.postToServer and
 * turn the XML reply into a response object. Every password argument is run through EncodingUtil's
 * MD5 encoding and sent in a form-encoded body. Login and user-load replies pass through
 * generateAuthenticationResponse, which stamps the caller's IP address on the SecureUser and, when
 * asked, encrypts it into an HttpOnly "loginCookie"; logout overwrites that cookie with an expired
 * one. IO failures are caught and logged, and come back as unsuccessful responses or false rather
 * than exceptions.
 */
package com.evrinex.framework.security;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.exception.EncodingException;
import com.evrinex.framework.security.cryptography.CryptographyException;
import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;
import com.evrinex.framework.security.user.UserXmlResponse;
import com.evrinex.framework.util.EncodingUtil;
import com.evrinex.framework.util.HttpUtils;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xstream.XStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LoginAgent {
	private static Logger LOGGER = Logger.getLogger(LoginAgent.class);
	private static User dummy = new User();
	
	
	private static final String SEEK_AUTH_COOKIE_HEADER = "Seek-Auth-Cookie";
	/**
	 * Optional cookie domain, read once when the class loads. When it is empty, neither login nor
	 * logout cookies get a domain attribute, so both paths read this same value.
	 */
	private static final String LOGIN_COOKIE_DOMAIN =  PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.loginAgent.domain");
	/**
	 * Cookie lifetime in seconds, computed once at class load from a day count: with the default
	 * of 42 days it is 42 × 24 × 60 × 60 = 3,628,800 seconds. It is applied only to remember-me
	 * logins.
	 */
	private static final int LOGIN_COOKIE_EXPIRATION_TIME =  PropertiesManager.getProperties().getIntProperty("com.evrinex.framework.security.loginAgent.cookie.expTimeInDays", 42) * 24 * 60 * 60;

	/**
	 * Logs in through the LoginByEmail handler: the email is lowercased and URL-encoded into the
	 * query string, while the password goes MD5-encoded in the POST body. The reply bytes are
	 * decoded with the platform default charset and passed to generateAuthenticationResponse with
	 * addCookie true, so a successful login sets the login cookie on resp, persistent only when
	 * rememberMe is set. EncodingException from hashing and IOException from encoding or the POST
	 * both end in an unsuccessful response carrying the exception message.
	 */
	public static LoginXmlResponse loginByEmail(HttpServletRequest req, HttpServletResponse resp, String email, String password, boolean rememberMe) {
		
		  try {

			  StringBuilder sb = new StringBuilder();
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			  sb.append("://");
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			  sb.append("/ajax/login/ajaxhandlers/LoginByEmail");
			  sb.append("?email=");
			  sb.append(URLEncoder.encode(email.toLowerCase(), "UTF-8"));
			  
			  byte[] myUserObj = HttpUtils.postToServer(sb.toString(), null, ("password=" + EncodingUtil.encode(password, EncodingUtil.ALGO.MD5)).getBytes(), "application/x-www-form-urlencoded");
		
			  return generateAuthenticationResponse(req, resp, new String(myUserObj), true, rememberMe);
		  } catch (EncodingException ee) {
		    	String msg = ee.getMessage();
		    	LOGGER.error(msg);
		    	LoginXmlResponse r = new LoginXmlResponse ();
		    	r.isSuccessful = false;
		    	r.addError(msg);
		    	return r;
		  } catch (IOException ioe) {
			  	String msg = ioe.getMessage();
			  	LOGGER.error(msg);
			  	LoginXmlResponse r = new LoginXmlResponse();
				r.isSuccessful = false;
				r.addError(msg);
				return r;
		  }
		}
	

	/**
	 * Same flow as loginByEmail against the LoginByUsername handler, except the user name is
	 * URL-encoded as given, with no lowercasing, so its case reaches the server unchanged.
	 */
	public static LoginXmlResponse loginByUsername(HttpServletRequest req, HttpServletResponse resp, String username, String password, boolean rememberMe) {
		  try {
			  StringBuilder sb = new StringBuilder();
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			  sb.append("://");
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			  sb.append("/ajax/login/ajaxhandlers/LoginByUsername");
			  sb.append("?userName=");
			  sb.append(URLEncoder.encode(username, "UTF-8"));
			  byte[] myUserObj = HttpUtils.postToServer(sb.toString(), null, ("password=" + EncodingUtil.encode(password, EncodingUtil.ALGO.MD5)).getBytes(), "application/x-www-form-urlencoded");
			
			  return generateAuthenticationResponse(req, resp, new String(myUserObj), true, rememberMe);
		  } catch (EncodingException ee) {
		    	String msg = ee.getMessage();
		    	LOGGER.error(msg);
		    	LoginXmlResponse r = new LoginXmlResponse ();
		    	r.isSuccessful = false;
		    	r.addError(msg);
		    	return r;
		  } catch (IOException ioe) {
			  	String msg = ioe.getMessage();
			  	LOGGER.error(msg);
			  	LoginXmlResponse r = new LoginXmlResponse();
				r.isSuccessful = false;
				r.addError(msg);
				return r;
		  }
		}
	
	/**
	 * Looks up a user by email plus security question and answer, with an empty POST body. The
	 * reply goes through generateAuthenticationResponse with addCookie and rememberMe false, so on
	 * success the caller gets the SecureUser with the request's IP stamped on it, but no cookie is
	 * set.
	 */
	public static LoginXmlResponse loadUserByEmailAndSecurityQuestionAndAnswer(HttpServletRequest req, HttpServletResponse resp, String email, String securityQuestion, String securityAnswer) {
		  try {

			  StringBuilder sb = new StringBuilder();
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			  sb.append("://");
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			  sb.append("/ajax/login/ajaxhandlers/GetUserByEmailAndSecurityQuestionAndAnswer");
			  sb.append("?email=");
			  sb.append(URLEncoder.encode(email.toLowerCase(), "UTF-8"));
			  sb.append("&securityQuestion=");
			  // If UTF-8 were reported unsupported, the fallback uses the single-argument encode,
			  // which uses the platform default charset. The email encode above has no such
			  // fallback; its UnsupportedEncodingException is an IOException and reaches the outer
			  // catch.
			  try {
				  securityQuestion = URLEncoder.encode(securityQuestion, "UTF-8");  
			  } catch( UnsupportedEncodingException UEE ) {
				  securityQuestion = URLEncoder.encode(securityQuestion);
			  }
			  sb.append(securityQuestion);
			  sb.append("&securityAnswer=");
			  try {
				  securityAnswer = URLEncoder.encode(securityAnswer, "UTF-8");
			  } catch( UnsupportedEncodingException UEE ) {
				  securityAnswer = URLEncoder.encode(securityAnswer);
			  }
			  sb.append(securityAnswer);
			  
			  
			  byte[] myUserObj = HttpUtils.postToServer(sb.toString(), null, "");
		
			  return generateAuthenticationResponse(req, resp, new String(myUserObj), false, false);
		  } catch (IOException ioe) {
			  	String msg = ioe.getMessage();
			  	LOGGER.error(msg);
			  	LoginXmlResponse r = new LoginXmlResponse();
				r.isSuccessful = false;
				r.addError(msg);
				return r;
		  }
	}
	
	/**
	 * Fetches a user by name from GetUserByUserName and, like the security-question lookup, builds
	 * the response without setting a cookie. Only IOException is caught, which includes an
	 * UnsupportedEncodingException from the encode.
	 */
	public static LoginXmlResponse loadUserByUserName(HttpServletRequest req, HttpServletResponse resp, String userName) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			sb.append("://");
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			sb.append("/ajax/login/ajaxhandlers/GetUserByUserName");
			sb.append("?userName=");
			sb.append(URLEncoder.encode(userName, "UTF-8"));
			  
			  
			byte[] myUserObj = HttpUtils.postToServer(sb.toString(), null, "");
		
			return generateAuthenticationResponse(req, resp, new String(myUserObj), false, false);
		} catch (IOException ioe) {
			String msg = ioe.getMessage();
			LOGGER.error(msg);
			LoginXmlResponse r = new LoginXmlResponse();
			r.isSuccessful = false;
			r.addError(msg);
			return r;
		}
	}
	
	
	/**
	 * Asks the GetUserSecurityQuestionByEmail handler for the user's question and returns the
	 * reply parsed by XmlResponse.fromXml as it stands, with no SecureUser handling. On
	 * IOException the returned XmlResponse only carries the error message; no isSuccessful flag is
	 * set on this path.
	 */
	public static XmlResponse getSecurityQuestionByEmailAddress(HttpServletRequest req, HttpServletResponse resp, String email) {
		
		try {			
			StringBuilder sb = new StringBuilder();
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			  sb.append("://");
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			  sb.append("/ajax/login/ajaxhandlers/GetUserSecurityQuestionByEmail");
			  sb.append("?email=");
			  sb.append(URLEncoder.encode(email.toLowerCase(), "UTF-8"));
			  
			byte[] securityQuestionResponse = HttpUtils.postToServer(sb.toString(), null, "");
		
			return XmlResponse.fromXml(new String(securityQuestionResponse));
		}
		catch ( IOException ioe) {
			String msg = ioe.getMessage();
			LOGGER.error(msg);
			XmlResponse r = new XmlResponse();
			r.addError(msg);
			return r;
		}
	}
	
	/**
	 * Sends a new password for an email to UpdatePasswordByEmail. The body joins the MD5-encoded
	 * password and the URL-encoded token with "&", so the token must be non-null; the reply is
	 * returned parsed as an XmlResponse and no cookie is touched.
	 */
	public static XmlResponse updatePasswordByEmail(HttpServletRequest req, HttpServletResponse resp, String email, String newPassword, String token) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			sb.append("://");
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			sb.append("/ajax/login/ajaxhandlers/UpdatePasswordByEmail");
			sb.append("?email=");
			sb.append(URLEncoder.encode(email.toLowerCase(), "UTF-8"));
		
			byte[] updatePasswordResponse = HttpUtils.postToServer(sb.toString(), null, ("password=" + EncodingUtil.encode(newPassword, EncodingUtil.ALGO.MD5) + "&token=" + URLEncoder.encode(token, "UTF-8")).getBytes(), "application/x-www-form-urlencoded");
		
			return XmlResponse.fromXml(new String(updatePasswordResponse));
		} catch (EncodingException ee) {
			String msg = ee.getMessage();
			LOGGER.error(msg);
			XmlResponse r = new XmlResponse ();
			r.addError(msg);
			return r;
		} catch (IOException ioe) {
			  	String msg = ioe.getMessage();
			  	LOGGER.error(msg);
			  	XmlResponse r = new XmlResponse();
				r.addError(msg);
				return r;
		}
	}
	
	/**
	 * Resets the password after the server checks email, question and answer. The question and
	 * answer go in the query string with the same UTF-8-or-default fallback as the lookup above,
	 * and only the MD5-encoded password goes in the body.
	 */
	public static XmlResponse updatePasswordByEmailAndSecurityQuestionAndAnswer(HttpServletRequest req, HttpServletResponse resp, String email, String securityQuestion, String securityAnswer, String newPassword) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			sb.append("://");
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			sb.append("/ajax/login/ajaxhandlers/UpdatePasswordByEmailAndSecurityQuestionAndAnswer");
			sb.append("?email=");
			sb.append(URLEncoder.encode(email.toLowerCase(), "UTF-8"));
			sb.append("&securityQuestion=");
			try {
				securityQuestion = URLEncoder.encode(securityQuestion, "UTF-8");  
			  } catch( UnsupportedEncodingException UEE ) {
				  securityQuestion = URLEncoder.encode(securityQuestion);
			  }
			sb.append(securityQuestion);
			
			sb.append("&securityAnswer=");
			
			try {
				securityAnswer = URLEncoder.encode(securityAnswer, "UTF-8");  
			  } catch( UnsupportedEncodingException UEE ) {
				  securityAnswer = URLEncoder.encode(securityAnswer);
			  }
			sb.append(securityAnswer);
			
			
			byte[] updatePasswordResponse = HttpUtils.postToServer(sb.toString(), null, ("password=" + EncodingUtil.encode(newPassword, EncodingUtil.ALGO.MD5)).getBytes(), "application/x-www-form-urlencoded");
		
			return XmlResponse.fromXml(new String(updatePasswordResponse));
		} catch (EncodingException ee) {
			String msg = ee.getMessage();
			LOGGER.error(msg);
			XmlResponse r = new XmlResponse ();
			r.addError(msg);
			return r;
		} catch (IOException ioe) {
			  	String msg = ioe.getMessage();
			  	LOGGER.error(msg);
			  	XmlResponse r = new XmlResponse();
				r.addError(msg);
				return r;
		}
	}
	
	
	/**
	 * Creates an account through the Register handler: user name, email, question, answer and XML
	 * profile all go URL-encoded in the query string and must be non-null, while the password is
	 * sent MD5-encoded in the body. Unlike the login methods, the email is not lowercased and the
	 * reply is cast straight to LoginXmlResponse without generateAuthenticationResponse, so no
	 * cookie or IP is set; a RuntimeException from XStream.fromXML or the cast is not caught here.
	 */
	public static LoginXmlResponse register(String username, String email, String password, String securityQuestion,String securityAnswer,String xmlprofile) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			sb.append("://");
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			sb.append("/ajax/login/ajaxhandlers/Register");
			sb.append("?userName=");
			sb.append(URLEncoder.encode(username, "UTF-8"));
			sb.append("&email=");
			sb.append(URLEncoder.encode(email, "UTF-8"));
			sb.append("&securityQuestion=");
			sb.append(URLEncoder.encode(securityQuestion, "UTF-8"));
			sb.append("&securityAnswer=");
			sb.append(URLEncoder.encode(securityAnswer, "UTF-8"));

			sb.append("&xmlProfile=");
			sb.append(URLEncoder.encode(xmlprofile, "UTF-8"));
			byte[] myRespObj = HttpUtils.postToServer(sb.toString(), null, ("password=" + EncodingUtil.encode(password, EncodingUtil.ALGO.MD5)).getBytes(), "application/x-www-form-urlencoded");
		
			return (LoginXmlResponse)XStream.fromXML(new String(myRespObj));
		} catch (EncodingException ee) {
			String msg = ee.getMessage();
			LOGGER.error(msg);
			LoginXmlResponse r = new LoginXmlResponse ();
			r.isSuccessful = false;
			r.addError(msg);
			return r;
		} catch (IOException ioe) {
			String msg = ioe.getMessage();
			LOGGER.error(msg);
			LoginXmlResponse r = new LoginXmlResponse ();
			r.isSuccessful = false;
			r.addError(msg);
			return r;
		}
	}
	
	/**
	 * Creates a user tied to an external uuid and provider through CreateUserByUUID, with an empty
	 * POST body. Email and XML profile are added only when non-empty; user name, uuid and provider
	 * are always sent. The reply is read as a UserXmlResponse, and its first User result becomes
	 * the SecureUser of the returned response; no cookie is set and no IP is stamped.
	 */
	public static LoginXmlResponse registerByUUID(String username, String email, String xmlprofile, String uuid, String provider) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			sb.append("://");
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			sb.append("/ajax/login/ajaxhandlers/CreateUserByUUID");
			sb.append("?userName=");
			sb.append(URLEncoder.encode(username, "UTF-8"));
			if ( !StringUtil.isEmpty(email)) {
				sb.append("&email=");
				sb.append(URLEncoder.encode(email, "UTF-8"));
			}
			if ( !StringUtil.isEmpty(xmlprofile)) {
				sb.append("&xmlProfile=");
				sb.append(URLEncoder.encode(xmlprofile, "UTF-8"));
			}
			sb.append("&uuid=");
			sb.append(URLEncoder.encode(uuid, "UTF-8"));
			sb.append("&provider=");
			sb.append(URLEncoder.encode(provider, "UTF-8"));
			byte[] myRespObj = HttpUtils.postToServer(sb.toString(), null, "");
		
			UserXmlResponse userXmlResponse = getUserXmlResponseFromXml(new String(myRespObj));
			// A null parse, from an empty or unparsable reply, and a reply the server marked
			// unsuccessful both end here. The server's error strings are copied over when present;
			// otherwise the failure carries no error text.
			if ( userXmlResponse == null || !userXmlResponse.isSuccessful) {
				LoginXmlResponse r = new LoginXmlResponse ();
				r.isSuccessful = false;
				if ( userXmlResponse != null ) {
					List<String> errors = userXmlResponse.getErrors();
					if ( errors != null ) {
			        	for (String error : errors ) {
			        		r.addError(error);
			        	}
			        	return r;
		        	} 
				}
				return r;
			}
			
			// This can still be null when the successful reply holds no results or its first
			// result is not a User.
			SecureUser secureUser = getSecureUserFromUserResponse(userXmlResponse);
        	if ( secureUser == null ) {
        		LoginXmlResponse r = new LoginXmlResponse();
        		r.isSuccessful = false;
        		return r;
        	}
        	LoginXmlResponse r = new LoginXmlResponse();
        	r.isSuccessful = true;
    		r.secureUser = secureUser;
    		return r;
			
		} catch (IOException ioe) {
			String msg = ioe.getMessage();
			LOGGER.error(msg);
			LoginXmlResponse r = new LoginXmlResponse ();
			r.isSuccessful = false;
			r.addError(msg);
			return r;
		}
	}


	

	/**
	 * Parses a raw login reply with XStream and hands its SecureUser to the overload below only
	 * when the server reported success. Any RuntimeException during parsing, or a null result,
	 * becomes an unsuccessful response with a fixed unmarshalling error; an unsuccessful parsed
	 * reply is returned as is, keeping the server's own errors.
	 */
	private static LoginXmlResponse generateAuthenticationResponse(HttpServletRequest req, HttpServletResponse response, String myUserObjXml, boolean addCookie, boolean rememberMe) {
		  // Convert response from XML to LoginXmlResponse and validate
		  LoginXmlResponse resp = new LoginXmlResponse();
		  try {
			  resp = (LoginXmlResponse)XStream.fromXML(myUserObjXml);
		  } catch (RuntimeException e) {
			  LOGGER.error("Could not unmarshall user response.", e);
			  resp = null;
		  }
		  if ( resp == null ) {
			  resp = new LoginXmlResponse();
			  resp.isSuccessful = false;
			  resp.addError("Could not unmarshall user response.");
		  }
		  if ( !resp.isSuccessful ) {
			  return resp;
		  }
		  return generateAuthenticationResponse(req, response, resp.secureUser, addCookie, rememberMe);
	  }

	
	/**
	 * Turns a SecureUser into a successful LoginXmlResponse. The request's IP address is written
	 * onto the user first, whether or not a cookie is made, so it is part of the encrypted token.
	 * With addCookie set, SecureObjectTokenFactory encrypts the user through SecureUserMarshaller
	 * into the cookie value; a CryptographyException there yields an unsuccessful response and no
	 * cookie.
	 */
	private static LoginXmlResponse generateAuthenticationResponse(HttpServletRequest req, HttpServletResponse response, SecureUser secureUserObj, boolean addCookie, boolean rememberMe) {
	    // Create secure token for the user and set it as the login cookie
		  try {
		        secureUserObj.ipAddress = HttpUtils.getUserIPAddress(req);
			 // Encrypt user
	        if ( addCookie ) {
		        String secureToken = null;
			    secureToken = SecureObjectTokenFactory.getInstance().transformObject(secureUserObj, new SecureUserMarshaller());
			    
			    Cookie loginCookie = new Cookie("loginCookie", secureToken);
			    
				// Path "/" makes the cookie apply to the whole site; logout sets the same path and
				// domain so that its expired cookie replaces this one.
				loginCookie.setPath("/");
				// HttpOnly keeps page scripts from reading the token, and the Secure flag follows
				// the request, so a login over HTTPS gets a cookie the browser only sends back
				// over HTTPS.
				loginCookie.setHttpOnly(true);
				loginCookie.setSecure(req.isSecure());
	        	if ( !StringUtil.isEmpty(LOGIN_COOKIE_DOMAIN) ) {
	        		loginCookie.setDomain(LOGIN_COOKIE_DOMAIN);
	        	}
			    // Without rememberMe no max age is set, which by the servlet Cookie default leaves
			    // a browser-session cookie that goes when the browser closes; with it the cookie
			    // lives LOGIN_COOKIE_EXPIRATION_TIME seconds.
			    if ( rememberMe ) {
			    	 loginCookie.setMaxAge(LOGIN_COOKIE_EXPIRATION_TIME);
			    } 
			    response.addCookie(loginCookie);
	        }
		  
	        LoginXmlResponse r = new LoginXmlResponse();
		    r.secureUser = secureUserObj;
		    r.isSuccessful = true;
		    return r;
	    	} catch (CryptographyException ce) {
		    	String msg = "Failed to encrypt user: " + ce.getMessage();
		    	LOGGER.error(msg);
		    	LoginXmlResponse r = new LoginXmlResponse();
				r.isSuccessful = false;
				r.addError(msg);
				return r;
	    	}
	      	
	  }
	
	
	// Returns a successful response holding the SecureUser if the current user is logged in, else an unsuccessful response.
	public static LoginXmlResponse getValidUser(HttpServletRequest request) {
		SecureUser u = User.getValidUser(request);
		if ( u != null ) {
			LoginXmlResponse r = new LoginXmlResponse();
			r.secureUser = u;
			r.isSuccessful = true;
			return r;
		}
		LoginXmlResponse r = new LoginXmlResponse();
		r.isSuccessful = false;
		r.addError("");
		return r;
	}

	/**
	 * Ends the login by sending "loginCookie" with an empty value and max age 0, which tells the
	 * browser to delete it. Browsers match cookies by name, path and domain, so the path and
	 * optional domain here must stay the same as in generateAuthenticationResponse for the login
	 * cookie to be removed.
	 */
	public static void logout(HttpServletRequest request, HttpServletResponse response) {
		Cookie loginCookie = new Cookie("loginCookie", "");
		loginCookie.setPath("/");
		if ( !StringUtil.isEmpty(LOGIN_COOKIE_DOMAIN) ) {
			loginCookie.setDomain(LOGIN_COOKIE_DOMAIN);
		}
		loginCookie.setMaxAge(0);
		response.addCookie(loginCookie);
	}
	
	/**
	 * Checks a user name and password against the same LoginByUsername handler as loginByUsername,
	 * but only returns the reply's success flag: no cookie, no SecureUser and no IP stamping.
	 * Encoding and IO failures are logged and give false.
	 */
	public static boolean isValidUser(String username,String password){
		  try {

			  StringBuilder sb = new StringBuilder();
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			  sb.append("://");
			  sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			  sb.append("/ajax/login/ajaxhandlers/LoginByUsername");
			  sb.append("?userName=");
			  sb.append(URLEncoder.encode(username, "UTF-8"));
			  
			  
			  LoginXmlResponse resp = new LoginXmlResponse();
			  
			  resp = (LoginXmlResponse )XStream.fromXML(new String(HttpUtils.postToServer(sb.toString(), null, ("password=" + EncodingUtil.encode(password, EncodingUtil.ALGO.MD5)).getBytes(), "application/x-www-form-urlencoded")));
			 
			  return resp.isSuccessful;
		  } catch (EncodingException ee) {
		    	String msg = ee.getMessage();
		    	LOGGER.error(msg);
		    	return false;
		  } catch (IOException ioe) {
			  	String msg = ioe.getMessage();
			  	LOGGER.error(msg);
			  	LoginXmlResponse r = new LoginXmlResponse();
				r.isSuccessful = false;
			  	return false;
		  }
  
		}
	/**
	 * <p>
	 * This function loads the user (if it can be found) into a SecureUser, creates a cookie,
	 * and returns a custom LoginXmlResponse object created upon successful unmarshalling.
	 * <p>
	 * NOTE THAT NULL is only returned if no uuid string is passed as a parameter.
	 * On an IO Exception an unsuccessful LoginXmlResponse is returned.
	 *  @param request HttpServletRequest
	 *  @param response HttpServletResponse
	 *  @param uuid String
	 *  @param rememberme boolean
	 *  @return LoginXmlResponse 
	 */
	public static LoginXmlResponse loadUserByUUID(HttpServletRequest request, HttpServletResponse response, String uuid, boolean rememberme){
		// Returns before any request is made, so callers must check for null before reading
		// isSuccessful.
		if ( StringUtil.isEmpty(uuid)) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			sb.append("://");
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			sb.append("/ajax/login/ajaxhandlers/GetUser");
			sb.append("?uuid=");
			sb.append(URLEncoder.encode(uuid, "UTF-8"));
			// The GetUser reply is parsed as a UserXmlResponse; an empty, unparsable or
			// unsuccessful reply, or one whose first result is not a User, gives null here.
			SecureUser secureUser = getSecureUserFromUserResponse(new String(HttpUtils.postToServer(sb.toString(), null, "")));
			if ( secureUser == null ) {
				LoginXmlResponse r = new LoginXmlResponse();
				r.isSuccessful = false;
				return r;
			}
			// The uuid passed in overwrites whatever uuid the server returned, so the cookie token
			// carries the caller's value.
			secureUser.uuid = uuid;
			// The cookie is always requested here; only its lifetime depends on rememberme.
			return generateAuthenticationResponse(request, response, secureUser, true, rememberme);
		} catch ( IOException ioe ) {
			LOGGER.error(ioe.getMessage());
			LoginXmlResponse r = new LoginXmlResponse();
    		r.isSuccessful = false;
    		return r;
		}
		
		
	}
	/**
	 * <p>
	 * This function loads the user (if it can be found) into a SecureUser, and additionally
	 * creates an authentication cookie if specified. 
	 * <p>
	 * NOTE THAT NULL IS ONLY RETURNED if no email is passed as a parameter!
	 * On an IO Exception an unsuccessful LoginXmlResponse is returned.
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param email String
	 * @param addCookie boolean
	 * @param rememberme boolean
	 * @return LoginXmlResponse, or null if the email is empty.
	 */
	public static LoginXmlResponse loadUserByEmail(HttpServletRequest request, HttpServletResponse response, String email, boolean addCookie, boolean rememberme) {
		if ( StringUtil.isEmpty(email)) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.prototol"));
			sb.append("://");
			sb.append(PropertiesManager.getProperties().getProperty("com.evrinex.framework.security.server"));
			sb.append("/ajax/login/ajaxhandlers/GetUser");
			sb.append("?email=");
			// Unlike loginByEmail, the address is not lowercased before encoding, so it reaches
			// GetUser in the case given.
			sb.append(URLEncoder.encode(email, "UTF-8"));
			SecureUser secureUser = getSecureUserFromUserResponse(new String(HttpUtils.postToServer(sb.toString(), null, "")));
			if ( secureUser == null ) {
				LoginXmlResponse r = new LoginXmlResponse();
				r.isSuccessful = false;
				return r;
			}
			// With addCookie false this still returns the SecureUser with the request IP set, just
			// without writing a cookie.
			return generateAuthenticationResponse(request, response, secureUser, addCookie, rememberme);
		} catch ( IOException ioe ) {
			LOGGER.error(ioe.getMessage());
			LoginXmlResponse r = new LoginXmlResponse();
    		r.isSuccessful = false;
    		return r;
		}
		
		
	}
	
	/**
	 * Parses a GetUser-style XML reply into a UserXmlResponse. Empty input returns null without
	 * parsing, and any RuntimeException from UserXmlResponse.fromXml is logged and also becomes
	 * null, so callers only need to test for null.
	 */
	private static UserXmlResponse getUserXmlResponseFromXml(String userResponse) {
		
		if ( StringUtil.isEmpty(userResponse)) {
			return null;
		} 
		UserXmlResponse userXmlResponse = new UserXmlResponse();
		try {
			 userXmlResponse = (UserXmlResponse)UserXmlResponse.fromXml(userResponse);
		} catch ( RuntimeException e ) {
			LOGGER.error(e);
			userXmlResponse  = null;
		}
		
		return userXmlResponse;
	}
	
	/**
	 * String entry point that parses and then converts, so a null at either stage comes out as
	 * null.
	 */
	private static SecureUser getSecureUserFromUserResponse(String userResponse) {
		return getSecureUserFromUserResponse(getUserXmlResponseFromXml(userResponse));
	}

	/**
	 * Builds a SecureUser from the first result of a successful reply, copying email, user name
	 * and UUID, and the User's creation time as timeStamp. Null, an unsuccessful reply, a null or
	 * empty result list, or a first element that is not a User all give null; results after the
	 * first are ignored.
	 */
	private static SecureUser getSecureUserFromUserResponse(UserXmlResponse userXmlResponse) {
		if ( userXmlResponse == null || !userXmlResponse.isSuccessful ) {
			return null;
        }
		List<Object>results = userXmlResponse.getResults();

		if ( results == null || results.isEmpty() ) {
			return null;
		}
		Object user = results.get(0);
        if ( user == null || !(user instanceof User) ) {
        	return null;
        }
        SecureUser secureUser = new SecureUser();
        secureUser.emailAddress = ((User)user).getEmailAddress();
        secureUser.timeStamp = ((User)user).getCreateDateTime();
        secureUser.userName = ((User)user).getUserName();
        secureUser.uuid = ((User)user).getUUID();
        return secureUser;
	}

	

	
}
