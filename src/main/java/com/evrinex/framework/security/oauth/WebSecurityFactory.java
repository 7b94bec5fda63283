package com.evrinex.framework.security.oauth;

import com.evrinex.framework.exception.FactoryException;

/**
 * Hands out the web service security implementation for a security type.
 */
public final class WebSecurityFactory {

	/**
	 * Supported security mechanisms.
	 */
	public enum SecurityType {
		OAuth
	}

	private static final IWebSecurity OAUTH = new OAuth();

	private WebSecurityFactory() {
	}

	/**
	 * @throws FactoryException when the type is null or has no implementation
	 */
	public static IWebSecurity getWebSecurityIntance(SecurityType type) throws FactoryException {
		if (type == SecurityType.OAuth) {
			return OAUTH;
		}
		throw new FactoryException("No web security implementation for type " + type);
	}
}
