/*
 * Checked exception for encryption and decryption failures; each constructor passes its message
 * and cause to Exception, so the Exception and Throwable overloads behave alike.
 */
package com.evrinex.framework.security.cryptography;

public class CryptographyException extends Exception
{
	public CryptographyException(String msg, Exception e)
	{
		super(msg, e);
		
	}
	
	public CryptographyException()
	{
	}

	public CryptographyException(String msg)
	{
		super(msg);
	}

	public CryptographyException(String msg, Throwable t)
	{
		super(msg, t);
	}

	public CryptographyException(Throwable t)
	{
		super(t);
	}
}
