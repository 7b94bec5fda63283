/*
 * Defines the string names under which the persistence annotations in LastJob, Task and
 * Transaction store each type and property; a getter and its setter carry the same constant so
 * both map to one stored value.
 */
package com.evrinex.seek.common.transaction.enums;

public interface TransactionAttributes
{
    // Elements
    public static final String LAST_JOB = "LastJob";
    public static final String TRANSACTION = "Transaction";
    public static final String JOB_ID = "JobID";
    public static final String CALLER_JOB_ID = "CallerJobID";
    public static final String USER_ID = "UserID";    
    public static final String FEED_ID = "FeedID";
    public static final String TIME_STAMP = "TimeStamp";         // last update time stamp
    public static final String JOB_ACTION_TYPE = "JobActionType"; 
    public static final String JOB_STATUS_TYPE = "JobStatusType";    
    
    // attributes
    public static final String IS_LAST = "IsLast";
    // elements
    public static final String TASK = "Task";
    
    public static final String PART_ATOM_LOCATION = "PartAtomLocation";    
    public static final String MESSAGE = "Message";
    public static final String VERSION = "Version";
}
