package com.evrinex.internalservices.contactme.persistence;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.IPersister;
import com.evrinex.internalservices.contactme.model.ContactMeInfoHolder;

import java.util.List;

/**
 * DAO to persist ContactMeObjects.
 */
public interface IContactMeInfoPersister extends IPersister {

	/**
	 * Saves the information about this {@link ContactMeInfoHolder}.
	 * 
	 * @param infoHolder
	 *            the infoHolder wrapping contact me info
	 * 
	 * @throws PersistenceException
	 *             thrown if this infoHolder could not be persisted.
	 */
	public void saveContactMeInfoHolder(ContactMeInfoHolder infoHolder) throws PersistenceException;

	/**
	 * Retrieves corresponding ContactMeInfoHolders, if any, from the IP address passed in.
	 * 
	 * @param ipAddress
	 *            the IP address to search by
	 * @return the matching ContactMeInfoHolders
	 * @throws PersistenceException
	 *             thrown if the lookup fails
	 */
	public List<ContactMeInfoHolder> getContactMeInfoHoldersFromIPAddress(String ipAddress) throws PersistenceException;

}
