/*
 * Carries an email address and a user name, both null until set.
 */
package com.evrinex.site.controller;

public class PasswordChangeInfoHolder {
    public String emailAddress = null;
    String userName = null;
}
