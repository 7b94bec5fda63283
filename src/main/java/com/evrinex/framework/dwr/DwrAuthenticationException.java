/*
 * Checked exception with no behaviour of its own; each of its four constructors passes message and
 * cause straight to Exception.
 */
package com.evrinex.framework.dwr;

public class DwrAuthenticationException extends Exception
{
	public DwrAuthenticationException()
	{
	}

	public DwrAuthenticationException(String message)
	{
		super(message);
	}

	public DwrAuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DwrAuthenticationException(Throwable cause)
	{
		super(cause);
	}
}
