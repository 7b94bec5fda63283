/*
 * Implements the user operations by delegating to the User persistence methods and packing each
 * outcome into a UserXmlResponse. Each method builds a fresh response and does its work inside a
 * try block. On SecurityException it records a composed error code and sets isSuccessful to false
 * instead of propagating the exception, so callers inspect the response. A single shared instance
 * is reached through getInstance; it holds no per-call state, only the static logger.
 */
package com.evrinex.framework.security.user;

import com.evrinex.framework.security.SecurityException;
import com.evrinex.framework.security.User;
import com.evrinex.framework.security.UserProfile;
import com.evrinex.framework.util.StringUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class UserService implements IUserService {

    private static final Logger LOGGER = Logger.getLogger(UserService.class);
    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static final UserService USER_SERVICE = new UserService();

    private UserService() {
    }

    public static UserService getInstance() {
        return USER_SERVICE;
    }

    @Override
    public UserXmlResponse createUser(String email, String password, String username, String securityQuestion, String securityAnswer,
        String xmlprofile) throws SecurityException {
        UserXmlResponse response = new UserXmlResponse();

        try {
            User userObj = new User(password, email, username, xmlprofile);
            userObj.setSecurityQuestion(securityQuestion);
            userObj.setSecurityAnswer(securityAnswer);
            // Company id and name are copied from the profile XML onto the user before
            // registration; a RuntimeException from parsing is not caught here and leaves the
            // method.
            if (!StringUtil.isEmpty(xmlprofile)) {
                UserProfile up = UserProfile.fromXML(xmlprofile);
                userObj.setCompanyId(up.getCompanyId());
                userObj.setCompanyName(up.getCompanyName());
            }
            userObj.register();
            response.isSuccessful = true;
            // Reloading by uuid after register puts the stored record, not the in-memory object,
            // into the result.
            response.addResult(User.loadByUUID(userObj.getUUID()));

        } catch (SecurityException se) {
            // The error code is errorCode, then '_register', then '_' and causeId when one is set;
            // for example code 'duplicate' with cause 'email' gives 'duplicate_register_email',
            // and with no cause 'duplicate_register'.
            response.addError(se.getErrorCode() + "_" + "register" + (StringUtil.isEmpty(se.getCauseId()) ? "" : "_" + se.getCauseId()));
            response.isSuccessful = false;
        }

        return response;
    }

    @Override
    public UserXmlResponse createUserByUUID(String email, String username, String xmlprofile, String provider, String uuid)
        throws SecurityException {
        UserXmlResponse response = new UserXmlResponse();

        try {
            // Unlike createUser, no password or security question is set; the account is keyed by
            // the given uuid and provider.
            User userObj = new User(username, email, uuid, provider, xmlprofile);
            if (!StringUtil.isEmpty(xmlprofile)) {
                // A profile that fails to parse is only logged, and registration goes ahead
                // without company id and name.
                try {
                    final UserProfile up = UserProfile.fromXML(xmlprofile);
                    userObj.setCompanyId(up.getCompanyId());
                    userObj.setCompanyName(up.getCompanyName());
                } catch (RuntimeException e) {
                    LOGGER.warn("Could not unmarshal xml profile for user. UUID = " + uuid, e);
                }
            }

            userObj.registerByUUID();
            response.isSuccessful = true;
            response.addResult(User.loadByUUID(userObj.getUUID()));

        } catch (SecurityException se) {
            response.addError(se.getErrorCode() + "_" + "register" + (StringUtil.isEmpty(se.getCauseId()) ? "" : "_" + se.getCauseId()));
            response.isSuccessful = false;
        }

        return response;
    }

    @Override
    public UserXmlResponse updateUser(String uuid, String email, String password, String username, String securityQuestion, String securityAnswer,
        String xmlprofile) throws SecurityException {
        UserXmlResponse response = new UserXmlResponse();

        try {
            // A missing user is reported through this method's own catch, so it becomes an error
            // entry rather than an exception to the caller.
            User userObj = User.loadByUUID(uuid);
            if (userObj == null) {
                throw new SecurityException("update_exception", "User not found. uuid: '" + uuid + "'.", null);
            }

            // Each argument overwrites its field only when StringUtil.isEmpty does not report it
            // empty; otherwise the stored value is kept, so this method cannot set a field to an
            // empty value.
            if (!StringUtil.isEmpty(email)) {
                userObj.setEmailAddress(email);
            }

            if (!StringUtil.isEmpty(password)) {
                userObj.setPassword(password);
            }

            if (!StringUtil.isEmpty(username)) {
                userObj.setUserName(username);
            }

            if (!StringUtil.isEmpty(securityQuestion)) {
                userObj.setSecurityQuestion(securityQuestion);
            }

            if (!StringUtil.isEmpty(securityAnswer)) {
                userObj.setSecurityAnswer(securityAnswer);
            }

            if (!StringUtil.isEmpty(xmlprofile)) {
                userObj.setXmlProfile(xmlprofile);
            }

            userObj.save();
            response.isSuccessful = true;
            // The saved object itself is returned, not a fresh reload as the create methods do.
            response.addResult(userObj);

        } catch (SecurityException se) {
            response.addError(se.getErrorCode() + "_" + "user" + (StringUtil.isEmpty(se.getCauseId()) ? "" : "_" + se.getCauseId()));
            response.isSuccessful = false;
        }

        return response;
    }

    @Override
    public UserXmlResponse deleteUser(String uuid) throws SecurityException {
        UserXmlResponse response = new UserXmlResponse();

        try {
            User userObj = User.loadByUUID(uuid);
            if (userObj == null) {
                throw new SecurityException("delete_exception", "User not found. uuid: '" + uuid + "'.", null);
            }

            // Deletion only sets the disabled flag to 1 and saves; the user record itself is not
            // removed here.
            userObj.setIsDisabled(1);

            userObj.save();
            response.isSuccessful = true;
            response.addResult(userObj);

        } catch (SecurityException se) {
            response.addError(se.getErrorCode() + "_" + "user" + (StringUtil.isEmpty(se.getCauseId()) ? "" : "_" + se.getCauseId()));
            response.isSuccessful = false;
        }

        return response;
    }

    @Override
    public UserXmlResponse getUserByEmail(String email) throws SecurityException {
        UserXmlResponse response = new UserXmlResponse();

        try {
            // A lookup that returns null becomes an error entry built from the not-found exception
            // below, with '_user' appended to its error code.
            User userObj = User.loadByEmailAddress(email);
            if (userObj == null) {
                throw new SecurityException("object_not_found", "User not found. email: '" + email + "'.", null);
            }

            response.isSuccessful = true;
            response.addResult(userObj);
        } catch (SecurityException se) {
            response.addError(se.getErrorCode() + "_" + "user" + (StringUtil.isEmpty(se.getCauseId()) ? "" : "_" + se.getCauseId()));
            response.isSuccessful = false;
        }

        return response;
    }

    @Override
    public UserXmlResponse getUser(String uuid) throws SecurityException {
        UserXmlResponse response = new UserXmlResponse();

        try {
            User userObj = User.loadByUUID(uuid);
            if (userObj == null) {
                throw new SecurityException("object_not_found", "User not found. uuid: '" + uuid + "'.", null);
            }

            response.isSuccessful = true;
            response.addResult(userObj);
        } catch (SecurityException se) {
            response.addError(se.getErrorCode() + "_" + "user" + (StringUtil.isEmpty(se.getCauseId()) ? "" : "_" + se.getCauseId()));
            response.isSuccessful = false;
        }

        return response;
    }

    @Override
    public UserXmlResponse getUserList(String companyId, String companyName) throws SecurityException {
        UserXmlResponse response = new UserXmlResponse();

        try {
            // companyId and companyName are passed through unchanged; any filtering is left to
            // User.getUserList.
            List<User> users = User.getUserList(companyId, companyName);

            response.isSuccessful = true;
            // A null or empty list still counts as success, giving a successful response with no
            // results; users are added in list order.
            if (users != null && !users.isEmpty()) {
                for (int i = 0; i < users.size(); i++) {
                    response.addResult(users.get(i));
                }
            }
        } catch (SecurityException se) {
            response.addError(se.getErrorCode() + "_" + "user" + (StringUtil.isEmpty(se.getCauseId()) ? "" : "_" + se.getCauseId()));
            response.isSuccessful = false;
        }

        return response;
    }
}
