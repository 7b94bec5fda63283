package com.evrinex.internalservices.contactme.model;

import java.util.Date;

/**
 * This class holds data from the ContactMe servlet about a particular visitor and submit.
 */
public class ContactMeInfoHolder {

	/** The id of this holder in the DAO */
	private long id;

	/** The submitted contact me information as XML. */
	private String contactMeXml = null;

	/** Where the visitor is coming from */
	private String ipAddress = null;

	/** The time of this ContactMe contact */
	private Date contactTime = null;

	/**
	 * Get hibernate id of the this contactMe object
	 * 
	 * @return id of the object
	 */
	public long getId() {
		return id;
	}

	/**
	 * Set the id of this contact me object
	 * 
	 * @param id
	 *            of the this contactme object
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the contact me xml
	 */
	public String getContactMeXml() {
		return contactMeXml;
	}

	/**
	 * Sets the contact me information as XML.
	 * 
	 * @param contactMeXml
	 *            the contact me xml
	 */
	public void setContactMeXml(String contactMeXml) {
		this.contactMeXml = contactMeXml;
	}

	/**
	 * Returns the IP address of the person that submitted this contact.
	 * 
	 * @return the ip address of the person that submitted this contact.
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * Sets the Ip address of the person that submitted this contact.
	 * 
	 * @param ipAddress
	 *            the ip address of the person that submitted this contact.
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Returns the contact time of this contact.
	 * 
	 * @return the contact time of this contact.
	 */
	public Date getContactTime() {
		return contactTime;
	}

	/**
	 * Sets the contact time of this contact.
	 * 
	 * @param contactTime
	 *            the contact time of this contact
	 */
	public void setContactTime(Date contactTime) {
		this.contactTime = contactTime;
	}
}
