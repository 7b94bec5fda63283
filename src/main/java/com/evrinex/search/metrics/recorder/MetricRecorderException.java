/*
 * Subclass of Exception whose four constructors only forward an optional message, cause, or both
 * to the superclass.
 */
package com.evrinex.search.metrics.recorder;

/**
 *
 * This is a checked exception for metric recorders.
 *
 */
public class MetricRecorderException extends Exception
{
	public MetricRecorderException()
    {
	    super();
    }

    public MetricRecorderException(String message)
    {
        super(message);
    }

    public MetricRecorderException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MetricRecorderException(Throwable root)
    {
        super(root);
    }
}
