/*
 * Defines the shared string keys for the User persistence item and each of its attributes, which
 * User uses in its annotations and in validateRequiredFields error lists.
 */
package com.evrinex.framework.security;

public interface UserAttributes
{
    public static final String USER = "user";
    public static final String USERID = "userid";
    public static final String UUID = "uuid";
    /**
     * These values match the User field names exactly, including case, so the name in an error
     * list is the field's own name.
     */
    public static final String USERNAME = "userName";
    public static final String PASSWORD = "password";
    public static final String EMAILADDRESS = "emailAddress";
    public static final String XMLPROFILE = "xmlProfile";
    public static final String ISDISABLED = "isDisabled";
    /**
     * Unlike its constant name, the value is createDateTime, the name of the creation time field.
     */
    public static final String TIME_STAMP="createDateTime";
    public static final String SECURITY_QUESTION = "securityQuestion";
    public static final String SECURITY_ANSWER = "securityAnswer";  
    public static final String COMPANYID = "companyId";  
    public static final String COMPANYNAME = "companyName";  
    public static final String PROVIDER="provider";
}
