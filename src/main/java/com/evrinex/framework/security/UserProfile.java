/*
 * Holds a user's registration details as plain fields and turns XML back into a profile through
 * the XStream helper. Only companyId and companyName have getters; every other field is set
 * through its setter and then carried only in the serialized XML. The static block ties the
 * element name to this class, so it takes effect once the class is first used.
 */
package com.evrinex.framework.security;

import com.evrinex.framework.xstream.XStream;

/**
 * Registration details of a user, kept as XML in the user's xmlProfile column.
 */
public class UserProfile implements IUserProfile
{
	/**
	 * Runs once, when the class is initialised, so the alias is in place before fromXML below
	 * reads any XML.
	 */
	static
	{
		// Registers "userProfile" as the element name for this class with the shared helper.
		XStream.alias("userProfile", UserProfile.class);
	}
	
	private String firstName;
	private String lastName;
	private String companyId;
	private String companyName;
	private String companyWebSiteAddress;
	private String industry;
	private String jobTitle;
	private String businessPhone;
	private String streetOne;
	private String streetTwo;
	private String city;
	private String state;
	private String zipCode;
	private String country;
	private String clientIpAddress;
	private String termsAndConditionState;
	/**
	 * A primitive, so it is false until set, never null.
	 */
	private boolean sendSeekContentUpdates;
	
	public UserProfile()
	{
	}
	
	/**
	 * Reads a profile written by XStream.toXML.
	 */
	public static UserProfile fromXML(String xml)
	{
		// The cast throws ClassCastException when the XML holds an object of another type, so
		// callers must pass XML written from a UserProfile.
		return (UserProfile) XStream.fromXML(xml);
	}
	
	public String getCompanyId()
	{
		return companyId;
	}
	
	public String getCompanyName()
	{
		return companyName;
	}
	
	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
	
	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}
	
	public void setCompanyId(String companyId)
	{
		this.companyId = companyId;
	}
	
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}
	
	public void setCompanyWebSiteAddress(String companyWebSiteAddress)
	{
		this.companyWebSiteAddress = companyWebSiteAddress;
	}
	
	public void setIndustry(String industry)
	{
		this.industry = industry;
	}
	
	public void setJobTitle(String jobTitle)
	{
		this.jobTitle = jobTitle;
	}
	
	public void setBusinessPhone(String businessPhone)
	{
		this.businessPhone = businessPhone;
	}
	
	public void setStreetOne(String streetOne)
	{
		this.streetOne = streetOne;
	}
	
	public void setStreetTwo(String streetTwo)
	{
		this.streetTwo = streetTwo;
	}
	
	public void setCity(String city)
	{
		this.city = city;
	}
	
	public void setState(String state)
	{
		this.state = state;
	}
	
	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}
	
	public void setCountry(String country)
	{
		this.country = country;
	}
	
	public void setClientIpAddress(String clientIpAddress)
	{
		this.clientIpAddress = clientIpAddress;
	}
	
	public void setTermsAndConditionState(String termsAndConditionState)
	{
		this.termsAndConditionState = termsAndConditionState;
	}
	
	public void setSendSeekContentUpdates(boolean sendSeekContentUpdates)
	{
		this.sendSeekContentUpdates = sendSeekContentUpdates;
	}
}
