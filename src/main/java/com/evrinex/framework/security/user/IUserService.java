/*
 * Contract for user account operations: create with a password or with an external provider id,
 * update, disable, and look up one user or a company's users. Every method reports its outcome in
 * a UserXmlResponse.
 */
package com.evrinex.framework.security.user;

import com.evrinex.framework.security.SecurityException;

public interface IUserService {

    public UserXmlResponse createUser(String email, String password, String username, String securityQuestion, String securityAnswer,
        String xmlprofile) throws SecurityException;

    /**
     * Registers an account identified by a caller-supplied uuid and provider instead of a
     * password.
     */
    public UserXmlResponse createUserByUUID(String email, String username, String xmlprofile, String provider, String uuid)
        throws SecurityException;

    public UserXmlResponse updateUser(String uuid, String email, String password, String username, String securityQuestion,
        String securityAnswer, String xmlprofile) throws SecurityException;

    public UserXmlResponse deleteUser(String uuid) throws SecurityException;

    public UserXmlResponse getUserByEmail(String email) throws SecurityException;

    public UserXmlResponse getUser(String uuid) throws SecurityException;

    public UserXmlResponse getUserList(String companyId, String companyName) throws SecurityException;

}
