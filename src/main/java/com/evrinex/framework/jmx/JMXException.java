/*
 * Checked exception for JMX failures; the two message constructors record the stack trace again
 * after calling super.
 */
package com.evrinex.framework.jmx;

public class JMXException extends Exception
{

	public JMXException(String message)
	{
		super(message);
		super.fillInStackTrace();
	}

	public JMXException(String message, Throwable cause)
	{
		super(message, cause);
		super.fillInStackTrace();
	}

	public JMXException(Throwable cause)
	{
		super(cause);
	}

}
