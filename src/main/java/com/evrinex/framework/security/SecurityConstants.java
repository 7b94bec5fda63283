/*
 * Collects the string keys the security layer uses for parameters, cookie and session names, XML
 * element names and separators, so all callers share one spelling.
 */
package com.evrinex.framework.security;

public interface SecurityConstants {

  String REDIRECT_URL = "redirectURL";
  String LOGIN_XML_ELEMENT_NAME = "loginResult";
  String USER_XML_ELEMENT_NAME = "userResponse";
  String FAILURE_REDIRECT_URL = "failureRedirectURL";
  String REFERER = "referer";
  String ACTION = "action";
  String ACTION_PARAMS = "actionParams";
  /**
   * '|' is a regex metacharacter, so it must be quoted if given to String.split or other regex
   * methods.
   */
  String ACTION_PARAMS_SEPARATOR = ";";
  String ACTION_PARAMS_KEY_VALUE_SEPARATOR = "|";
  String IS_POSTBACK = "isPostback";
  String IS_CANCELLED = "isCancelled";
  String REMEMBER_ME = "rememberMe";
  String UUID = "uuid";
  String USER_NAME = "userName";
  String PASSWORD = "password";
  String EMAIL_ADDRESS = "email";
  String XML_PROFILE = "xmlProfile";
  String SECURITY_QUESTION = "securityQuestion";
  String SECURITY_ANSWER = "securityAnswer";
  String COMPANY_NAME = "companyName";
  String COMPANY_ID = "companyId";
  String PROVIDER = "provider";
  String CONFIRM_EMAIL = "confirmEmail";
  String CONFIRM_PASSWORD = "confirmPassword";
  String LOGIN_COOKIE_NAME = "loginCookie";
  String USER_OBJECT_SESSION_ATTRIBUTE = "userObject";
}
