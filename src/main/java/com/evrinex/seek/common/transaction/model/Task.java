/*
 * Holds one step of a transaction: the owning job ID, action and status codes, a last-step flag,
 * an optional part atom location, a time stamp and a message. getKey builds one string from the
 * job ID, action, status and location, so changing any of these changes the key. The constructors
 * never set jobID, so it stays null until setJobID is called, and until then the key begins with
 * "null".
 */
package com.evrinex.seek.common.transaction.model;

import com.evrinex.framework.persistence.annotation.PersistAttribute;
import com.evrinex.framework.persistence.annotation.PersistItem;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.transaction.enums.TransactionAttributes;
import com.evrinex.seek.common.transaction.exception.TransactionException;

import java.util.Date;

/**
 * A single step of a transaction, keyed by job ID, action type, status and part atom location.
 */
@PersistItem(name = TransactionAttributes.TASK)
public class Task
{
    private String jobID = null;
    /**
     * Set at creation, including for the no-argument constructor, so a task always has a time
     * until setTimeStamp replaces it, possibly with null.
     */
    private Date timeStamp = new Date();
    private String message = null;
    
    private int jobActionType = JobAction.UNKNOWN;
    private int jobStatus = JobStatus.UNKNOWN;
    /**
     * Its accessors are named getIsLast and setLast; both carry the IS_LAST attribute name.
     */
    private boolean isLast = false;
    private String partAtomLocation = null;
    
    public Task()
    {}

    /**
     * Sets everything except jobID, timeStamp and message, and checks nothing, so the declared
     * TransactionException is not thrown here.
     */
    public Task(int jobActionType, int jobStatus, boolean isLast, String partAtomLocation) throws TransactionException
    {
    	this.isLast = isLast;
        this.jobActionType = jobActionType;
        this.jobStatus = jobStatus;
        this.partAtomLocation = partAtomLocation;
    }

    /**
     * Defaults to NOT_STARTED (1), not the last step, and no location; e.g. Task(INDEX) with jobID
     * J1 gives the key "J1_256_1_".
     */
    public Task(int jobActionType) throws TransactionException
    {
        this(jobActionType, JobStatus.NOT_STARTED, false, null);
    }

    public Task(int jobActionType, int jobStatus) throws TransactionException
    {
        this(jobActionType, jobStatus, false, null);
    }
    
    public Task(int jobActionType, int jobStatus, boolean isLast) throws TransactionException
    {
        this(jobActionType, jobStatus, isLast, null);
    }
    
    /**
     * Because jobID comes first, + concatenates strings instead of adding the two ints; "_" keeps
     * the parts apart. A null jobID becomes "null" and a null location adds nothing; e.g. "J1",
     * PROCESS 65, IN_PROGRESS 4 and no location give "J1_65_4_".
     */
    @PersistItem()
	public String getKey()
    {
		return jobID + "_" + jobActionType + "_" + jobStatus + "_" + ((partAtomLocation == null) ? "" : partAtomLocation);
	}
    
    @PersistAttribute(name = TransactionAttributes.JOB_ACTION_TYPE)
    public int getJobActionType()
    {
        return jobActionType;
    }
    
    @PersistAttribute(name = TransactionAttributes.JOB_ACTION_TYPE)
    public void setJobActionType(int jobActionType)
    {
        this.jobActionType = jobActionType;
    }
    
    @PersistAttribute(name = TransactionAttributes.JOB_STATUS_TYPE)
    public int getJobStatus()
    {
        return jobStatus;
    }
    
    /**
     * Changing the status also changes getKey; e.g. "J1_65_4_" becomes "J1_65_8_" when DONE (8) is
     * set.
     */
    @PersistAttribute(name = TransactionAttributes.JOB_STATUS_TYPE)
    public void setJobStatus(int jobStatus)
    {
        this.jobStatus = jobStatus;
    }
    
    @PersistAttribute(name = TransactionAttributes.IS_LAST)
    public boolean getIsLast()
    {
        return isLast;
    }
    
    @PersistAttribute(name = TransactionAttributes.IS_LAST)
    public void setLast(boolean last)
    {
        this.isLast = last;
    }
    
    @PersistAttribute(name = TransactionAttributes.PART_ATOM_LOCATION)
    public String getPartAtomLocation()
    {
        return partAtomLocation;
    }
    
    /**
     * A null location and an empty one produce the same key, ending in "_".
     */
    @PersistAttribute(name = TransactionAttributes.PART_ATOM_LOCATION)
    public void setPartAtomLocation(String partAtomLocation)
    {
        this.partAtomLocation = partAtomLocation;
    }
    
    @PersistAttribute(name = TransactionAttributes.JOB_ID)
	public String getJobID()
	{
		return jobID;
	}
    
    /**
     * Unlike Transaction.setJobID, there is no empty check, so a null ID appears in the key as the
     * text "null".
     */
    @PersistAttribute(name = TransactionAttributes.JOB_ID)
	public void setJobID(String jobID)
	{
		this.jobID = jobID;
	}

    @PersistAttribute(name = TransactionAttributes.TIME_STAMP)
	public Date getTimeStamp()
	{
		return timeStamp;
	}

    @PersistAttribute(name = TransactionAttributes.TIME_STAMP)
	public void setTimeStamp(Date timeStamp)
	{
		this.timeStamp = timeStamp;
	}

    @PersistAttribute(name = TransactionAttributes.MESSAGE)
	public String getMessage()
	{
		return message;
	}

    @PersistAttribute(name = TransactionAttributes.MESSAGE)
	public void setMessage(String message)
	{
		this.message = message;
	}
    
}
