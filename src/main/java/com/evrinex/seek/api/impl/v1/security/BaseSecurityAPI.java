package com.evrinex.seek.api.impl.v1.security;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.api.core.APIBase;
import com.evrinex.seek.api.core.response.ErrorResponse;
import com.evrinex.seek.api.core.response.SeekResponse;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * All security APIs should extend this class which defines some common
 * functionality for all security APIs
 *
 */
public abstract class BaseSecurityAPI extends APIBase {

    private static final Logger LOGGER = Logger.getLogger(BaseSecurityAPI.class);

    /**
     * @see com.evrinex.seek.api.core.APIBase#process(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected SeekResponse process(final HttpServletRequest request) {
        // Credentials come as plain request parameters and are checked in order, so a request
        // missing both reports only the missing user ID.
        final String userId = request.getParameter("id");
        final String password = request.getParameter("password");
        if (StringUtil.isEmpty(userId)) {
            return new ErrorResponse("User ID is a required parameter");
        }
        if (StringUtil.isEmpty(password)) {
            return new ErrorResponse("Password is a required parameter");
        }
        // Subclasses receive only non-empty userId and password. Any SecurityException they throw
        // becomes one generic message that does not say which credential failed.
        try {
            return process(request, userId, password);
        } catch (com.evrinex.framework.security.SecurityException e) {
            LOGGER.error(e);
            return new ErrorResponse("User ID or password is invalid");
        }
    }

    /**
     * All security APIs should override this method to indicate whether
     * authentication is required or not.
     *
     * @return Returns false
     */
    @Override
    protected boolean isAuthenticationRequired() {
        // Security APIs take the credentials as parameters instead of needing prior
        // authentication, so subclasses inherit false unless they override this.
        return false;
    }

    /**
     * @param request
     * @param userId
     * @param password
     * @return Returns the SeekResponse object
     * @throws com.evrinex.framework.security.SecurityException
     */
    protected abstract SeekResponse process(final HttpServletRequest request,
            final String userId, final String password) throws
            com.evrinex.framework.security.SecurityException;
}
