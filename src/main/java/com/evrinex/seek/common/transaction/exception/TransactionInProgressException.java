/*
 * An exception that also carries the ID of the job found in progress; a caller that catches it
 * reads that ID through getJobIDInProgress.
 */
package com.evrinex.seek.common.transaction.exception;

public class TransactionInProgressException extends TransactionException
{
    /**
     * Has no setter, so it keeps whatever the constructor was given, which may be null.
     */
    private String jobIDInProgress = null;

    /**
     * Calls the superclass's no-argument constructor implicitly, so only the job ID is supplied.
     */
    public TransactionInProgressException(String jobIDInProgress)
    {
        this.jobIDInProgress = jobIDInProgress;
    }

    public TransactionInProgressException(String message, String jobIDInProgress)
    {
        super(message);
        this.jobIDInProgress = jobIDInProgress;
    }

    public TransactionInProgressException(String message, Throwable cause, String jobIDInProgress)
    {
        super(message, cause);
        this.jobIDInProgress = jobIDInProgress;
    }

    public TransactionInProgressException(Throwable cause, String jobIDInProgress)
    {
        super(cause);
        this.jobIDInProgress = jobIDInProgress;
    }

    /**
     * @return the jobIDInProgress
     */
    public String getJobIDInProgress()
    {
        return jobIDInProgress;
    }


}
