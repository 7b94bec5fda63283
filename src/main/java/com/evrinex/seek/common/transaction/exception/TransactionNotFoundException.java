/*
 * A TransactionException subtype for a missing transaction; each constructor only passes its
 * arguments to the superclass, so callers can catch this case apart from others.
 */
package com.evrinex.seek.common.transaction.exception;

public class TransactionNotFoundException extends TransactionException
{
    public TransactionNotFoundException()
    {
    }

    public TransactionNotFoundException(String message)
    {
        super(message);
    }

    public TransactionNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TransactionNotFoundException(Throwable cause)
    {
        super(cause);
    }

}
