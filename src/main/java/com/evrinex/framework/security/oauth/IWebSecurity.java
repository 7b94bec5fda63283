package com.evrinex.framework.security.oauth;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface is for webservice security. It allows generic interface for
 * for user authentication mechanism, like basic authentication
 * or oauth. 
 */
public interface IWebSecurity {

	/**
	 * This method authenticates {@link HttpServletRequest}
	 * 
	 * @param request
	 * @return boolean Authentication status
	 * @throws OAuthMissingParameterException
	 * @throws OAuthInvalidParameterException
	 * @throws OAuthRequestExpiredException
	 * @throws PrivateKeyNotFoundException 
	 */
	public boolean authenticate(HttpServletRequest request) throws OAuthMissingParameterException, OAuthInvalidParameterException, OAuthRequestExpiredException, PrivateKeyNotFoundException ;
}
