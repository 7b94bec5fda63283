/*
 * Records the ID and action type of a user's last job so the persistence framework can store it
 * under the LastJob name. The two-ID constructor and the setters reject empty user and job IDs
 * with TransactionException, but the action type is never checked against JobAction values.
 * getUserID carries the bare @PersistItem marker, as Task does on getKey and Transaction does on
 * getJobID.
 */
package com.evrinex.seek.common.transaction.model;

import com.evrinex.framework.persistence.annotation.PersistAttribute;
import com.evrinex.framework.persistence.annotation.PersistItem;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.TransactionAttributes;
import com.evrinex.seek.common.transaction.exception.TransactionException;

/**
 * last job type for a user
 * LastJob
 * UserID
 * JobID
 * JobActionType = 1 : upload
 */
@PersistItem(name = TransactionAttributes.LAST_JOB)
public class LastJob
{
    private String userID = null;
    /**
     * Keeps UNKNOWN (0) only when the no-argument constructor is used and setJobActionType is
     * never called.
     */
    private int jobActionType = JobAction.UNKNOWN;
    private String jobID = null;
    
    /**
     * Leaves both IDs null; the empty checks apply only once the setters are called.
     */
    public LastJob()
    {
    }
    
    /**
     * The user ID is checked first, so when both IDs are empty the message names the user ID.
     */
    public LastJob(String userID, int jobActionType, String jobID) throws TransactionException
    {
        if(StringUtil.isEmpty(userID))
            throw new TransactionException("User ID cannot be empty or null for last job");
        if(StringUtil.isEmpty(jobID))
            throw new TransactionException("Job ID cannot be empty or null for last job");
        
        this.userID = userID;
        this.jobActionType = jobActionType;
        this.jobID = jobID;
    }
    
    @PersistItem
	@PersistAttribute(name = TransactionAttributes.USER_ID)
	public String getUserID()
	{
		return userID;
	}
    
    @PersistAttribute(name = TransactionAttributes.JOB_ID)
 	public String getJobID()
 	{
 		return jobID;
 	}
    
    @PersistAttribute(name = TransactionAttributes.JOB_ACTION_TYPE)
	public Integer getJobActionType()
	{
		return jobActionType;
	}
    
    @PersistAttribute(name = TransactionAttributes.USER_ID)
	public void setUserID(String userID) throws TransactionException
	{
    	  // The assignment comes after the check, so when it fails the previous user ID stays in
    	  // place.
    	  if(StringUtil.isEmpty(userID))
              throw new TransactionException("User ID cannot be empty or null for last job");
		this.userID = userID;
	}
    
    /**
     * Takes an Integer but stores an int, so passing null throws NullPointerException on unboxing;
     * the getter boxes the value back into an Integer.
     */
    @PersistAttribute(name = TransactionAttributes.JOB_ACTION_TYPE)
	public void setJobActionType(Integer jobActionType) throws TransactionException
	{
		this.jobActionType = jobActionType;
	}

    @PersistAttribute(name = TransactionAttributes.JOB_ID)
 	public void setJobID(String jobID) throws TransactionException
 	{
    	  // As with the user ID, a rejected value leaves the old job ID unchanged.
    	  if(StringUtil.isEmpty(jobID))
              throw new TransactionException("Job ID cannot be empty or null for last job");
 		this.jobID = jobID;
 	}
}
