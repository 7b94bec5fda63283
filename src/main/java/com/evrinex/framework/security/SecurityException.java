/*
 * Checked exception for the security layer that adds an error code, set only through the
 * constructors, and a cause id that can be set separately.
 */
package com.evrinex.framework.security;

/**
 * Exception for the security layer, carrying an error code.
 */
public class SecurityException extends Exception {

  public static final String ERROR_CODE_DELIMITOR = "_";
  /**
   * Stays null when the no-argument constructor is used, so getErrorCode can return null.
   */
  private String errorCode;
  private String causeId;

  /**
   * Constructor.
   */
  public SecurityException(String errorCode, String msg, Exception e) {
    super(msg, e);
    this.errorCode = errorCode;
  }

  /**
   * Constructor.
   */
  public SecurityException() {
  }

  /**
   * Constructor.
   */
  public SecurityException(String errorCode, String s) {
    super(s);
    this.errorCode = errorCode;
  }

  /**
   * Constructor.
   */
  public SecurityException(String errorCode, String s, Throwable throwable) {
    super(s, throwable);
    this.errorCode = errorCode;
  }

  /**
   * @return error code
   */
  public String getErrorCode() {
    return errorCode;
  }

  /**
   * No constructor sets the cause id, so callers attach it afterwards if it is needed.
   */
  public void setCauseId(String causeId) {
    this.causeId = causeId;
  }

  public String getCauseId() {
    return causeId;
  }
}
