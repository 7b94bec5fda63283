/*
 * Looks up the access key for a user whose id and password the base class has already checked for
 * presence. The key from KeyGenerator.getAccessKey is wrapped in a GetAccessKeyResponse. An
 * OAuthException becomes an ErrorResponse, while a SecurityException is left for the base class to
 * report as invalid credentials.
 */
package com.evrinex.seek.api.impl.v1.security;

import com.evrinex.framework.security.oauth.KeyGenerator;
import com.evrinex.framework.security.oauth.OAuthException;
import com.evrinex.seek.api.core.TransformerFactory;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.GetAccessKeyResponse;
import com.evrinex.seek.api.core.response.SeekResponse;
import com.evrinex.seek.api.impl.v1.transformers.IdentityTransformer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Implementation of the API to get the access key.
 *
 */
public class GetAccessKey extends BaseSecurityAPI {

    private static final Logger LOGGER = Logger.getLogger(GetAccessKey.class);

    static {
        try {
            // Executed once on class initialisation; registration errors are logged and swallowed
            // rather than failing the load.
            TransformerFactory.registerTransformer("security.getAccessKey", "v1", new IdentityTransformer());
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * @see com.evrinex.seek.api.impl.v1.security.BaseSecurityAPI
     * #process(javax.servlet.http.HttpServletRequest,
     * java.lang.String, java.lang.String)
     */
    @Override
    @SuppressWarnings("RefusedBequest")
    protected SeekResponse process(final HttpServletRequest request,
            final String userId, final String password) throws com.evrinex.framework.security.SecurityException {
        try {
            // Only the id and password are used here; any other request parameters are ignored.
            return new GetAccessKeyResponse(KeyGenerator.getAccessKey(userId, password));
        } catch (OAuthException e) {
            return new ErrorResponse("An error has occurred while generating keys");
        }
    }
}
