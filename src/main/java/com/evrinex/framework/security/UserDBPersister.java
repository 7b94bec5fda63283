/*
 * Static helpers that load, list, insert and update User records through the IPersister that
 * PersisterFactory returns for the "com.evrinex.persister" property, resolved afresh on every
 * call. Each lookup builds a field-to-value condition map, lets the persister fill a new
 * ObjectProvider, and takes the first element of its objects. When the factory returns null, the
 * loaders return null, the password updaters return false, and insert and update do nothing. The
 * password updaters chain a lookup, User.setPassword and update, so their failures reach the
 * caller as PersistenceException or UserDBUpdateException.
 */
package com.evrinex.framework.security;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.IPersister;
import com.evrinex.framework.persistence.ObjectProvider;
import com.evrinex.framework.persistence.PersisterFactory;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class UserDBPersister
{
	private static Logger LOGGER = Logger.getLogger(UserDBPersister.class);
	
	/**
	 * Credential lookup: the email and password go to the persister unchanged, together with
	 * isDisabled "0", so a disabled account gives null just as a wrong password does.
	 */
	public static User loadByEmailAddressAndPassword(String emailAddrArg, String passwordArg) throws PersistenceException
	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				// A missing persister returns null, the same result as no match, so callers cannot
				// tell the two cases apart.
				return (userObj);
			}
			else
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String, String> conditions = new HashMap<String, String>();
				conditions.put("emailAddress", emailAddrArg);
				conditions.put("password", passwordArg);
				// The flag is passed as the string "0"; without this entry a disabled account
				// would pass the check.
				conditions.put("isDisabled", "0");
				
				persister.deserialize(User.class, conditions, provider);
				if(provider.getObjects().size() != 0)
				{
					// Only the first of possibly several matches is returned; which one comes
					// first depends on the collection the provider holds.
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else
				{
					return(null);			
				}
			}		
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with email, password args: " + ex.getMessage());
			// Rethrown after logging, so the caller still receives the original exception.
			throw ex;
		}

		return(userObj);		
	}
	
	/**
	 * Lookup by uuid alone, with no isDisabled condition, so disabled users are returned too;
	 * unlike the other loaders, a failure is rethrown without being logged.
	 */
	public static User loadByUUID(String uuidArg) throws PersistenceException
	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				return (userObj);
			}
			else		
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String, String> conditions = new HashMap<String, String>();
				conditions.put("uuid", uuidArg);
				persister.deserialize(User.class, conditions, provider);
				if(provider.getObjects().size() != 0)
				{
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else
				{
					return(null);			
				}
			}		
		}
		catch(PersistenceException ex)
		{
			throw ex;
		}

		return(userObj);		
	}
	
	/**
	 * Email-only lookup with no isDisabled condition, so a disabled account is still found.
	 */
	public static User loadByEmailAddress(String emailAddrArg) throws PersistenceException
	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				return (userObj);
			}
			else		
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String,String> conditions = new HashMap<String,String>();
				conditions.put("emailAddress", emailAddrArg);
				persister.deserialize(User.class, conditions, provider);
				if(provider.getObjects().size() != 0)
				{
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else	
				{
					return(null);			
				}
			}		
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with email, password args: " + ex.getMessage());
			throw ex;
		}

		return(userObj);		
	}
		
	/**
	 * Same steps as loadByEmailAddressAndPassword but keyed on userName; a disabled account gives
	 * null.
	 */
	public static User loadByUserNameAndPassword(String usernameArg, String passwordArg) throws PersistenceException
	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				return (userObj);
			}
			else
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String, String> conditions = new HashMap<String, String>();
				conditions.put("userName", usernameArg);
				conditions.put("password", passwordArg);
				conditions.put("isDisabled", "0");
				
				persister.deserialize(User.class, conditions, provider);
				if(provider.getObjects().size() != 0)
				{
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else
				{
					return(null);			
				}
			}		
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with username, password args: " + ex.getMessage());
			throw ex;
		}

		return(userObj);		
	}
	
	/**
	 * userName-only lookup; disabled accounts are included.
	 */
	public static User loadByUserName(String usernameArg) throws PersistenceException
	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				return (userObj);
			}
			else
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String, String> conditions = new HashMap<String, String>();
				conditions.put("userName", usernameArg);
				persister.deserialize(User.class, conditions, provider);
				if(provider.getObjects().size() != 0)
				{
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else
				{
					return(null);			
				}
			}		
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with username, password args: " + ex.getMessage());
			throw ex;
		}

		return(userObj);		
	}

	
	/**
	 * Uses the persister's string-condition form of deserialize instead of a condition map.
	 */
	public static User loadByUserid(int useridArg) throws PersistenceException
	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				return (userObj);
			}
			else		
			{
				ObjectProvider provider = new ObjectProvider();
				// The int is formatted straight into the condition text, so useridArg 42 gives
				// "userid = 42".
				persister.deserialize(User.class, String.format("userid = %d", useridArg), provider);
				if(provider.getObjects().size() != 0)
				{
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else
				{
					return(null);			
				}
			}		
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with email, password args: " + ex.getMessage());
			throw ex;
		}

		return(userObj);		
	}
	
	
	
	/**
	 * All three values must match together for a user to be returned; disabled accounts are not
	 * excluded.
	 */
	public static User loadByEmailAddressAndSecurityQuestionAndAnswer(String emailAddrArg, String securityQuestionArg, String securityAnswerArg) throws PersistenceException
 	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				return (userObj);
			}
			else		
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String, String> conditions = new HashMap<String, String>();
				conditions.put("emailAddress", emailAddrArg);
				conditions.put("securityQuestion", securityQuestionArg);
				conditions.put("securityAnswer", securityAnswerArg);
				
				persister.deserialize(User.class, conditions, provider);
				if(provider.getObjects().size() != 0)
				{
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else
				{
					return(null);			
				}
			}		
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with email, securityQuestion and securityAnswer args: " + ex.getMessage());
			throw ex;
		}

		return(userObj);		
	}

	/**
	 * Each argument that StringUtil.isEmpty reports as empty is left out of the conditions, so
	 * passing two empty values sends an empty map to the persister. The result is never null: it
	 * is an empty list when there is no persister or no match.
	 */
	public static List<User> getUserList(String companyId, String companyName)
		throws PersistenceException
	{	
		List<User> users = new ArrayList<User>();
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty(
							"com.evrinex.persister"));
			if(persister != null)
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String, String> conditions = new HashMap<String, String>();
				if(!StringUtil.isEmpty(companyId))
					conditions.put("companyId", companyId);
				if(!StringUtil.isEmpty(companyName))
					conditions.put("companyName", companyName);

				persister.deserialize(User.class, conditions, provider);
				if(null != provider && provider.getObjects().size() != 0)
				{
					// Copies every element in the order given by toArray(), which is rebuilt on
					// each pass of the loop.
					for(int i = 0; i < provider.getObjects().size(); i++)
					{
						users.add((User)(provider.getObjects().toArray())[i]);
					}
				}
				else
					return (users);
			}			
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with email, securityQuestion and securityAnswer args: " + ex.getMessage());
			throw ex;
		}

		return (users);
	}
	
	
	/**
	 * Finds the user by email, security question and answer, sets the new password and saves it.
	 * It returns false only when there is no persister; a user that is not found raises
	 * PersistenceException instead.
	 */
	public static boolean updatePasswordByEmailAndSequrityQuestionAndAnswer(String emailAddrArg, String securityQuestionArg, String securityAnswerArg, String newPasswordArg) throws PersistenceException, UserDBUpdateException
 	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				return(false);
			}
			else		
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String, String> conditions = new HashMap<String, String>();
				conditions.put("emailAddress", emailAddrArg);
				conditions.put("securityQuestion", securityQuestionArg);
				conditions.put("securityAnswer", securityAnswerArg);
				
				persister.deserialize(User.class, conditions, provider);
				if(provider.getObjects().size() != 0)
				{
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else
				{
					// No match is an exception here, not null, so the caller can tell it apart
					// from the false returned for a missing persister.
					throw new PersistenceException("Unable to find user with email, securityQuestion, securityAnswer");
				}
			}

			try
			{
				// userObj is non-null here because the branch above throws when nothing matched.
				userObj.setPassword(newPasswordArg);
			}
			catch(SecurityException se)
			{
				LOGGER.error("Exception caught while setting password on user object.");
				// Wrapping the SecurityException turns it into a PersistenceException, so the
				// outer catch below logs and rethrows it like a lookup failure.
				throw new PersistenceException(se);
			}
			
			// Update user object in the db
			UserDBPersister.update(userObj);
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with email, securityQuestion, securityAnswer and new password args: " + ex.getMessage());
			throw ex;
		}
		catch(UserDBUpdateException ex)
		{
			// update already turns its PersistenceException into UserDBUpdateException, so storage
			// failures during the save arrive here and not in the catch above.
			LOGGER.warn(ex);
			throw ex;
		}
		
		// Also reached when update found no persister and wrote nothing, because update returns
		// silently in that case.
		return (true);
	}
	
	/**
	 * Sets the password of the first user matching the email, with no security-question or
	 * isDisabled check; it otherwise follows the same lookup, setPassword and update steps and
	 * raises the same exceptions as the method above.
	 */
	public static boolean updatePasswordByEmail(String emailAddrArg, String newPasswordArg) throws PersistenceException, UserDBUpdateException
 	{
		User userObj = null;
		
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister == null)
			{
				return(false);
			}
			else		
			{
				ObjectProvider provider = new ObjectProvider();
				HashMap<String, String> conditions = new HashMap<String, String>();
				conditions.put("emailAddress", emailAddrArg);

				persister.deserialize(User.class, conditions, provider);
				if(provider.getObjects().size() != 0)
				{
					userObj = (User)(provider.getObjects().toArray())[0];
				}
				else
				{
					throw new PersistenceException("Unable to find user with email, securityQuestion, securityAnswer");
				}
			}

			try
			{
				userObj.setPassword(newPasswordArg);
			}
			catch(SecurityException se)
			{
				LOGGER.error("Exception caught while setting password on user object.");
				throw new PersistenceException(se);
			}
			
			// Update user object in the db
			UserDBPersister.update(userObj);
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to load user with email, securityQuestion, securityAnswer and new password args: " + ex.getMessage());
			throw ex;
		}
		catch(UserDBUpdateException ex)
		{
			LOGGER.warn(ex);
			throw ex;
		}
		
		return (true);
	}
	
	/**
	 * Writes a new record through serialize with false as the second argument, where update passes
	 * true; with no persister it returns without writing or throwing.
	 */
	public static void insert(User userObj) throws PersistenceException
	{	
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister != null)
			{
				persister.serialize(userObj, false);
			}		
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to insert User record: " + ex.getMessage());
			throw ex;
		}

		return;
	}
		
	/**
	 * Declares only UserDBUpdateException: a PersistenceException from serialize is logged and
	 * wrapped, with the original kept as the cause.
	 */
	public static void update(User userObj) throws UserDBUpdateException
	{
		try
		{
			IPersister persister = PersisterFactory.getInstance(PropertiesManager.getProperties().getProperty("com.evrinex.persister"));		
			if(persister != null)
			{
				persister.serialize(userObj, true);
			}		
		}
		catch(PersistenceException ex)
		{
			LOGGER.warn("Unable to update User record: " + ex.getMessage());
			throw new UserDBUpdateException(ex);
		}

		return;
	}
}
