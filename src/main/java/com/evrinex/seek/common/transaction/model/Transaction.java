/*
 * Models one job run by a user on a feed: its IDs, action and status codes, time stamp, message,
 * version and the list of Task steps added to it. Each accessor pair maps to a
 * TransactionAttributes name, and getJobID carries the @PersistItem marker; the task list
 * accessors carry no persistence annotation. The full constructor stores its values unchecked, and
 * the shorter ones fill in NOT_STARTED and, where no time stamp is given, the current time. Only
 * setJobID, setUserID and setFeedID reject empty values, and the task list stays null until
 * addTask or setTaskList is used.
 */
package com.evrinex.seek.common.transaction.model;

import com.evrinex.framework.persistence.annotation.PersistAttribute;
import com.evrinex.framework.persistence.annotation.PersistItem;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.transaction.enums.TransactionAttributes;
import com.evrinex.seek.common.transaction.exception.TransactionException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * JobID
 * UserID
 * FeedID
 * CallerJobID
 * TimeStamp (last operation)
 * Message
 * Version
 * JobActionType (0 unknown; see JobAction class)
 * JobStatusType (see JobStatus class)
 * Task(s)
 * 
 */
@PersistItem(name = Transaction.TRANSACTION)
public class Transaction implements TransactionAttributes
{
    private static final Logger LOGGER = Logger.getLogger(Transaction.class);
    
    private String message = null;
	private String version = null;
    
	private String jobID = null;
	private String callerJobID = null;
	private String userID = null;
	private String feedID = null;
	private Date timeStamp = null;
	private int jobActionType = JobAction.UNKNOWN;
	/**
	 * Stays UNKNOWN (0) only with the no-argument constructor; every other constructor sets it, to
	 * NOT_STARTED (1) unless the full constructor is given another value.
	 */
	private int jobStatus = JobStatus.UNKNOWN;
	/**
	 * Null until the first addTask or setTaskList call, so getTaskList can return null instead of
	 * an empty list.
	 */
	private List<Task> taskList = null;
	
	public Transaction()
	{}
	
	/**
	 * Stores every argument as given, so this path can create a Transaction with null or empty IDs
	 * that the setters would reject.
	 */
	public Transaction(String jobID, String userID, String feedID, int jobActionType, String callerJobID, Date timeStamp, int jobStatus)
	{
		this.jobID = jobID;
		this.userID = userID;
		this.feedID = feedID;
		this.jobActionType = jobActionType;
		this.callerJobID = callerJobID;
		this.timeStamp = timeStamp;
		this.jobStatus = jobStatus;
	}
	
	/**
	 * The declared TransactionException cannot arise here, because the delegated constructor
	 * performs no checks; callerJobID is null and the time stamp is the current time.
	 */
	public Transaction(String jobID, String userID, String feedID, int jobActionType) throws TransactionException
	{
		this(jobID, userID, feedID, jobActionType, null, new Date(), JobStatus.NOT_STARTED);	
	}
	
	public Transaction(String jobID, String userID, String feedID, int jobActionType, String callerJobID) throws TransactionException
	{
		this(jobID, userID, feedID, jobActionType, callerJobID, new Date(), JobStatus.NOT_STARTED);	
	}
	
	/**
	 * Keeps NOT_STARTED but uses the time stamp as passed, which may be null.
	 */
	public Transaction(String jobID, String userID, String feedID, int jobActionType, String callerJobID, Date timeStamp) throws TransactionException
	{
		this(jobID, userID, feedID, jobActionType, callerJobID, timeStamp, JobStatus.NOT_STARTED);	
	}
	
	/**
	 * Creates the list on first use and appends the task as is: null entries and duplicates are
	 * kept, and the task's jobID is not set from this transaction.
	 */
	public void addTask(Task task)
	{
		if(taskList == null)
		    taskList = new ArrayList<Task>();
		taskList.add(task);
	}
	
    @PersistItem
	@PersistAttribute(name = TransactionAttributes.JOB_ID)
	public String getJobID()
	{
		return jobID;
	}
	
	
    @PersistAttribute(name = TransactionAttributes.CALLER_JOB_ID)
	public String getCallerJobID()
	{
		return callerJobID;
	}
	
	
    @PersistAttribute(name = TransactionAttributes.USER_ID)
	public String getUserID()
	{
		return userID;
	}
	
	
    @PersistAttribute(name = TransactionAttributes.FEED_ID)
	public String getFeedID()
	{
		return feedID;
	}
	

    @PersistAttribute(name = TransactionAttributes.TIME_STAMP)
	public Date getTimeStamp()
	{
		return timeStamp;
	}
	
	
    @PersistAttribute(name = TransactionAttributes.JOB_ACTION_TYPE)
	public int getJobActionType()
	{
		return jobActionType;
	}

    @PersistAttribute(name = TransactionAttributes.JOB_STATUS_TYPE)	
	public int getJobStatus()
	{
		return jobStatus;
	}

    @PersistAttribute(name = TransactionAttributes.JOB_ID)
	public void setJobID(String jobID) throws TransactionException
	{
		// Throws before assigning, so a rejected value leaves the old job ID in place.
		if(StringUtil.isEmpty(jobID))
		    throw new TransactionException("JobID for transaction cannot be empty or null");
		this.jobID = jobID;
	}
	
    @PersistAttribute(name = TransactionAttributes.CALLER_JOB_ID)
	public void setCallerJobID(String callerJobID)
	{
		this.callerJobID = callerJobID;
	}

    @PersistAttribute(name = TransactionAttributes.USER_ID)
	public void setUserID(String userID) throws TransactionException
	{
    	if(StringUtil.isEmpty(userID))
            throw new TransactionException("User ID for transaction cannot be empty or null");
		this.userID = userID;
	}
	
    /**
     * Follows the same check-then-assign pattern as setJobID and setUserID, whereas setCallerJobID
     * accepts any value, including null.
     */
    @PersistAttribute(name = TransactionAttributes.FEED_ID)
	public void setFeedID(String feedID) throws TransactionException
	{
    	if(StringUtil.isEmpty(feedID))
            throw new TransactionException("Feed ID for transaction cannot be empty or null");
		this.feedID = feedID;
	}
	

    @PersistAttribute(name = TransactionAttributes.TIME_STAMP)
	public void setTimeStamp(Date timeStamp)
	{
		this.timeStamp = timeStamp;
	}
	
	
    @PersistAttribute(name = TransactionAttributes.JOB_ACTION_TYPE)
	public void setJobActionType(int jobActionType) throws TransactionException
	{
		// Despite the declared exception, the action code is stored without any check.
		this.jobActionType = jobActionType;
	}

    @PersistAttribute(name = TransactionAttributes.JOB_STATUS_TYPE)	
	public void setJobStatus(int jobStatus)
	{
		this.jobStatus = jobStatus;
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

    @PersistAttribute(name = TransactionAttributes.VERSION)
    public String getVersion()
    {
        return version;
    }

    @PersistAttribute(name = TransactionAttributes.VERSION)
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
	 * @return the taskList
	 */
	public List<Task> getTaskList()
	{
		// Returns the field itself, so changes made through the returned list change this
		// transaction's tasks.
		return taskList;
	}

	/**
	 * @param taskList the taskList to set
	 */
	public void setTaskList(List<Task> taskList)
	{
		// Replaces the list reference; later addTask calls append to the list passed in, or create
		// a new one if null was passed.
		this.taskList = taskList;
	}
}
