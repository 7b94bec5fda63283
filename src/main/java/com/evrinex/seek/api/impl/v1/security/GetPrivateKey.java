/*
 * Looks up the private key for a user whose id and password the base class has already checked for
 * presence, and wraps it in a GetPrivateKeyResponse. An OAuthException is mapped to one of two
 * error messages, chosen by its concrete type. A SecurityException is left for the base class,
 * which reports invalid credentials.
 */
package com.evrinex.seek.api.impl.v1.security;

import com.evrinex.framework.security.oauth.KeyGenerator;
import com.evrinex.framework.security.oauth.OAuthException;
import com.evrinex.framework.security.oauth.PrivateKeyNotFoundException;
import com.evrinex.seek.api.core.TransformerFactory;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.GetPrivateKeyResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.impl.v1.transformers.IdentityTransformer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Implementation of the API to get the private key.
 *
 */
public class GetPrivateKey extends BaseSecurityAPI {

    private static final Logger LOGGER = Logger.getLogger(GetPrivateKey.class);

    static {
        try {
            // Executed once on class initialisation; registration errors are logged and swallowed
            // rather than failing the load.
            TransformerFactory.registerTransformer("security.getPrivateKey", "v1", new IdentityTransformer());
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * @see com.evrinex.seek.api.impl.v1.security.BaseSecurityAPI
     * #process(javax.servlet.http.HttpServletRequest, java.lang.String,
     * java.lang.String)
     */
    @Override
    @SuppressWarnings("RefusedBequest")
    protected SeekResponse process(final HttpServletRequest request,
            final String userId, final String password) throws com.evrinex.framework.security.SecurityException {
        try {
            return new GetPrivateKeyResponse(KeyGenerator.getPrivateKey(userId, password));
        } catch (OAuthException e) {
            // PrivateKeyNotFoundException is caught here as an OAuthException and singled out so
            // the client learns that no key exists for the id. Every other OAuthException falls
            // through to the generic message.
            if (e instanceof PrivateKeyNotFoundException) {
                return new ErrorResponse("A private key for this id doesn't exist.");
            }
            return new ErrorResponse("An error has occurred while getting requeted key");
        }
    }
}
