/*
 * Checks each authentication and password-update request for missing arguments and rejects them
 * with a PARAMS_NOT_VALID SecurityException. Requests that pass go to the matching static method
 * on User. A single instance is created when the class loads and is reached through getInstance,
 * because the constructor is private. It keeps no per-request state, so all callers share it.
 * Results and any further errors come straight from User without being wrapped here.
 */
package com.evrinex.framework.security;

import com.evrinex.framework.util.StringUtil;

import org.apache.log4j.Logger;

public class LoginService implements ILoginService {

  private static Logger LOGGER = Logger.getLogger(LoginService.class);
  /**
   * Built during class initialization, so getInstance never returns null and needs no locking.
   */
  private static final LoginService LOGIN_SERVICE = new LoginService();

  private LoginService() {
  }

  public static LoginService getInstance() {
    return LOGIN_SERVICE;
  }

  @Override
  public User authenticateByUsername(String username, String password) throws SecurityException {
    // StringUtil.isEmpty decides what counts as missing; if either argument fails it, the call
    // stops before User is touched.
    if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
      throw new SecurityException(SecurityErrorCodes.PARAMS_NOT_VALID, "missing required arguments");
    }
    // The User result is returned as it is, with no check made on it here.
    return User.loadByUserNameAndPassword(username, password);
  }

  @Override
  public User authenticateByUsername(String username) throws SecurityException {
    // This overload takes no password, so only the name is checked and only the name is passed on
    // to User.
    if (StringUtil.isEmpty(username)) {
      throw new SecurityException(SecurityErrorCodes.PARAMS_NOT_VALID, "missing required arguments");
    }
    return User.loadByUserName(username);
  }

  @Override
  public User authenticateByEmail(String email, String password) throws SecurityException {
    if (StringUtil.isEmpty(email) || StringUtil.isEmpty(password)) {
      throw new SecurityException(SecurityErrorCodes.PARAMS_NOT_VALID, "missing required arguments");
    }
    return User.loadByEmailAddressAndPassword(email, password);
  }

  @Override
  public User authenticateByEmail(String email) throws SecurityException {
    if (StringUtil.isEmpty(email)) {
      throw new SecurityException(SecurityErrorCodes.PARAMS_NOT_VALID, "missing required arguments");
    }
    return User.loadByEmailAddress(email);
  }

  @Override
  public User authenticateByEmailAndSequrityQuestionAndAnswer(String email, String securityQuestion, String securityAnswer) throws SecurityException {
    // All three values must be non-empty, so a blank answer is rejected here and never passed on.
    if (StringUtil.isEmpty(email) || StringUtil.isEmpty(securityQuestion) || StringUtil.isEmpty(securityAnswer)) {
      throw new SecurityException(SecurityErrorCodes.PARAMS_NOT_VALID, "missing required arguments");
    }
    return User.loadByEmailAddressAndSecurityQuestionAndAnswer(email, securityQuestion, securityAnswer);
  }

  @Override
  public boolean updatePasswordByEmailAndSequrityQuestionAndAnswer(String email, String securityQuestion, String securityAnswer, String newPassword) throws SecurityException, UserDBUpdateException {
    // All four values are checked before any update. A missing new password therefore fails with
    // SecurityException and never reaches the User call, which is the only place here that
    // UserDBUpdateException can come from.
    if (StringUtil.isEmpty(email) || StringUtil.isEmpty(securityQuestion) || StringUtil.isEmpty(securityAnswer) || StringUtil.isEmpty(newPassword)) {
      throw new SecurityException(SecurityErrorCodes.PARAMS_NOT_VALID, "missing required arguments");
    }
    // The boolean from User is returned as the outcome, and this class adds no meaning to it.
    return User.updatePasswordByEmailAndSequrityQuestionAndAnswer(email, securityQuestion, securityAnswer, newPassword);
  }

  @Override
  public boolean updatePasswordByEmail(String email, String newPassword) throws SecurityException, UserDBUpdateException {
    // Unlike the security-question variant, this path needs only the email and the new password.
    if (StringUtil.isEmpty(email) || StringUtil.isEmpty(newPassword)) {
      throw new SecurityException(SecurityErrorCodes.PARAMS_NOT_VALID, "missing required arguments");
    }
    return User.updatePasswordByEmail(email, newPassword);
  }

  @Override
  public boolean authorize(User user, String resource) throws SecurityException {
    throw new UnsupportedOperationException("not yet implemented");
  }

  @Override
  public void logout(User user) throws SecurityException {
    throw new UnsupportedOperationException("not yet implemented");
  }
}
