/*
 * Holds a login result for an XmlResponse: the redirect target, a success flag and user details,
 * with XML names registered once when the class loads.
 */
package com.evrinex.framework.security;

import com.evrinex.framework.ajax.XmlResponse;
import com.evrinex.framework.xstream.XStream;

public class LoginXmlResponse extends XmlResponse {

  public String redirectUrl = null;
  public boolean isSuccessful = false;
  public SecureUser secureUser = null;

  static {
    XStream.alias(SecurityConstants.LOGIN_XML_ELEMENT_NAME, LoginXmlResponse.class);
    XStream.alias(SecureUser.class.getSimpleName(), SecureUser.class);
  }
}
