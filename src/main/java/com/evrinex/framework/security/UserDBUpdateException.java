/*
 * Checked exception for a failed User save; UserDBPersister.update wraps the PersistenceException
 * from serialize as its cause.
 */
package com.evrinex.framework.security;

public class UserDBUpdateException extends Exception
{
	public UserDBUpdateException()
	{
	}

	public UserDBUpdateException(String msg)
	{
		super(msg);
	}

	public UserDBUpdateException(String msg, Throwable t)
	{
		super(msg, t);
	}

	public UserDBUpdateException(Throwable t)
	{
		super(t);
	}
}
