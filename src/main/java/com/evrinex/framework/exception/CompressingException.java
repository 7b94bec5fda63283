/*
 * Checked exception that adds nothing to Exception; each of the four constructors hands its
 * message and cause to the superclass unchanged.
 */
package com.evrinex.framework.exception;

public class CompressingException extends Exception
{
    public CompressingException()
    {
    }

    public CompressingException(String message)
    {
        super(message);
    }

    public CompressingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CompressingException(Throwable cause)
    {
        super(cause);
    } 
}
