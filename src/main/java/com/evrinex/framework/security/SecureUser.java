/*
 * Plain holder for a user's name, email, uuid, timestamp and IP address; every field starts null.
 */
package com.evrinex.framework.security;

import java.util.Date;

public class SecureUser {

  public String userName = null;
  public String emailAddress = null;
  public String uuid = null;
  public Date timeStamp = null;
  public String ipAddress = null;
}
