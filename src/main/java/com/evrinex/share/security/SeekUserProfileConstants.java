/*
 * Names the request parameters that hold the profile fields register reads. Each value equals the
 * literal used in SeekRegister, for example ZIPCODE is "zipcode".
 */
package com.evrinex.share.security;

public class SeekUserProfileConstants
{
	public static final String 		INDUSTRY = "industry";					
	public static final String		JOBTITLE = "jobTitle";
	public static final String      COUNTRY = "country";				
	public static final String      ZIPCODE = "zipcode";					
	/**
	 * Names the parameter whose mere presence with any nonempty value turns content updates on.
	 */
	public static final String      SENDSEEKCONTENTUPDATES = "sendSeekContentUpdates";
	public static final String		FIRST_NAME = "firstName";
	public static final String 		LAST_NAME = "lastName";
	public static final String		COMPANY_NAME = "companyName";
	public static final String		STREET_ONE = "streetOne";
	public static final String		STREET_TWO = "streetTwo";
	public static final String		CITY = "city";
	public static final String		STATE = "state";
	public static final String		BUSINESS_PHONE = "businessPhone";
	public static final String		COMPANY_URL = "companyURL";
	public static final String		COMPANY_ID = "companyId";
}
