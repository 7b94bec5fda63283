/*
 * Represents a user who has been checked against a company profile. authenticate loads the profile
 * through Company, checks the name and password against its user list, and copies the company name
 * and feed id onto a new PlatoUser.
 */
package com.evrinex.plato.profile;

import com.evrinex.framework.auth.User;
import com.evrinex.framework.exception.PersistenceException;

import org.apache.log4j.Logger;

public class PlatoUser extends User {

  private static final Logger LOGGER = Logger.getLogger(PlatoUser.class);
  
  @SuppressWarnings("unused")
  private String companyName;
  @SuppressWarnings("unused")
  private String feedid;

  public PlatoUser() {
    super();
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }
  
    public static PlatoUser authenticate(String user, String pass,
            String company) {
        try {
        Company c = Company.loadProfile(company);
        // Null is returned both for a failed match and for any exception; exceptions are logged
        // with their message.
        if (!c.userExists(user, pass)) {
            return null;
        }
        PlatoUser userObj = new PlatoUser();
        // userName and password are fields inherited from User.
        userObj.userName = user;
        userObj.password = pass;

        userObj.companyName = c.getCompanyName();
        userObj.feedid = c.getFeedid();
        return userObj;

        } catch (PersistenceException pe) {
            LOGGER.error(pe.getMessage());
            return null;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return null;
        }
    }
}
