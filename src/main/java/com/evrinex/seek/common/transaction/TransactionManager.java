package com.evrinex.seek.common.transaction;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.persistence.IPersister;
import com.evrinex.framework.persistence.PersisterFactory;
import com.evrinex.framework.util.PersistenceUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.transaction.enums.JobAction;
import com.evrinex.seek.common.transaction.enums.JobStatus;
import com.evrinex.seek.common.transaction.exception.TransactionException;
import com.evrinex.seek.common.transaction.exception.TransactionInProgressException;
import com.evrinex.seek.common.transaction.exception.TransactionNotFoundException;
import com.evrinex.seek.common.transaction.model.LastJob;
import com.evrinex.seek.common.transaction.model.Task;
import com.evrinex.seek.common.transaction.model.Transaction;
import com.evrinex.seek.common.transaction.util.TransactionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A utility class to allow logging of a <code>Transaction</code> that can then
 * allow accessing of the status of that particular <code>Transaction</code>
 */
public class TransactionManager {
    // reference to the given persister object
    private static IPersister transactionPersister = null;

    // writing to a logger
    private static final Logger LOGGER = Logger.getLogger(TransactionManager.class);

    /**
     * Manually exercises creating a transaction and logging task statuses.
     * 
     * @param args
     */
    public static void main(String[] args) throws Exception {
        // Each logStatus call writes a Task row and rewrites the user's LastJob row through the
        // shared persister.
        Transaction transaction = TransactionManager.createNewTransaction("user@example.com", "agg:samplefeed", new Date(), JobAction.UPLOAD);
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PRECRAWL, JobStatus.IN_PROGRESS, false, "");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PRECRAWL, JobStatus.FAILED, false, "");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.CRAWL, JobStatus.STARTED, false, "");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.CRAWL, JobStatus.IN_PROGRESS, false, "");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.CRAWL, JobStatus.SUCCESSFUL, false, "");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS, JobStatus.STARTED, true, "/partatom1");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS, JobStatus.STARTED, true, "/partatom2");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS, JobStatus.IN_PROGRESS, true, "/partatom1");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS, JobStatus.IN_PROGRESS, true, "/partatom2");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS_PICTURES, JobStatus.STARTED, true, null);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS_PICTURES, JobStatus.IN_PROGRESS, true, null);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS, JobStatus.SUCCESSFUL, true, "/partatom2");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS, JobStatus.SUCCESSFUL, true, "/partatom1");
        Thread.sleep(1000);
        TransactionManager.logStatus("user@example.com", transaction.getJobID(), JobAction.PROCESS_PICTURES, JobStatus.SUCCESSFUL, true, null);

    }

    /**
     * starts a new transaction
     * 
     * @param callerJobID
     * @param userID
     * @param feedID
     * @param timeStamp
     * @param actionType
     *            - refer <code>com.evrinex.seek.indexertool.IndexerToolConstants#Jobs</code>
     * @return the new transaction, or null if it could not be created
     */
    public static Transaction createNewTransaction(String callerJobID, String userID, String feedID, Date timeStamp, int actionType) {
        Transaction newTransaction = null;
        try {
            // this method will throw an exception if there is a pending job in
            // progress
            String lastPendingJobID = null;
            // A pending job whose action type matches blocks a new transaction. See
            // getLastPendingJobForUser for the bitmask rule.
            if ((lastPendingJobID = findLastPendingJobForUser(userID, actionType)) != null) {
                throw new TransactionInProgressException(String.format("There is already a transaction in progress : %s", lastPendingJobID));
            }

            // initializes a transaction with the initial job status
            newTransaction = new Transaction(TransactionUtil.createNewJobID(), userID, feedID, actionType, callerJobID, timeStamp, JobStatus.NOT_STARTED);
            // logging to database
            logTransactionInternal(newTransaction, false);
            return newTransaction;
        } catch (IllegalArgumentException e) {
            LOGGER.error(e);
        } catch (PersistenceException e) {
            LOGGER.error(e);
        } catch (TransactionInProgressException e) {
            LOGGER.error(e.getJobIDInProgress(), e);
        } catch (TransactionException e) {
            LOGGER.error(e);
        }
        // Every checked failure is logged and yields null, so callers must test the result.
        return newTransaction;
    }

    /**
     * starts a new transaction
     * 
     * @param userID
     * @param feedID
     * @param timeStamp
     * @param actionType
     * @return the new transaction, or null if it could not be created
     */
    public static Transaction createNewTransaction(String userID, String feedID, Date timeStamp, int actionType) {
        return TransactionManager.createNewTransaction(null, userID, feedID, timeStamp, actionType);

    }

    /**
     * updates the status of a <code>Transaction</code>
     * 
     * @param userId
     * @param jobID
     * @param taskJobType
     *            - refer <code>com.evrinex.seek.indexertool.IndexerToolConstants#Jobs</code>
     * @param taskJobStatus
     *            - refer <code>com.evrinex.seek.indexer.IndexerConstants#Job_Status</code>
     * @param isLastTask
     * @param partAtomLocation
     */
    public static void logStatus(String userId, String jobID, int taskJobType, int taskJobStatus, boolean isLastTask, String partAtomLocation) {
        try {
            // create new task object with the given input and add job id to the
            // task
            Task task = new Task(taskJobType, taskJobStatus, isLastTask, partAtomLocation);
            // The job id must be set before logStatusInternal, which copies it into the LastJob
            // row.
            task.setJobID(jobID);
            // logging to database
            TransactionManager.logStatusInternal(userId, task);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e);
        } catch (PersistenceException e) {
            LOGGER.error(e);
        } catch (TransactionNotFoundException e) {
            LOGGER.error(jobID, e);
        } catch (TransactionException e) {
            LOGGER.error(jobID, e);
        } catch (Exception e) {
            LOGGER.error(jobID, e);
        }
    }

    /**
     * 
     * @param jobID
     * @return
     * @throws PersistenceException
     * @throws TransactionException
     */
    public static Transaction getTransaction(String jobID) throws PersistenceException, TransactionException {
        Transaction transaction = null;
        // check for valid job id
        if (StringUtil.isEmpty(jobID)) {
            // This is unchecked, so it reaches callers that catch only the declared exceptions.
            throw new IllegalArgumentException("Invalid job id for transaction");
        }
        Collection<Object> collection = null;

        // build query for the given job id
        Map<String, String> searchAttributeToValueMap = new HashMap<String, String>();
        searchAttributeToValueMap.put("JobID", jobID);
        String query = PersistenceUtil.buildQuery(searchAttributeToValueMap);
        // The same JobID query is reused below to load the Task rows.
        collection = TransactionManager.getTransactionPersister().deserialize(Transaction.class, query);

        // if valid transaction
        if (collection != null && !collection.isEmpty()) {
            if (collection.size() != 1) {
                throw new TransactionException(String.format("duplicate transactions found for same jobID : %s", jobID));
            }
            transaction = (Transaction) collection.toArray()[0];

            // retrieve the list of all tasks and add it to the transaction
            collection = TransactionManager.getTransactionPersister().deserialize(Task.class, query);
            transaction.setTaskList(TransactionManager.getTaskList(collection));

            // populate overall job status for the transaction for all it's
            // tasks
            transaction.setJobStatus(TransactionManager.getJobStatus(transaction.getJobStatus(), transaction.getTaskList()));
            return transaction;

        }

        return null;
    }

    /**
     * @param userId
     * @return
     */
    public static Transaction getLastPendingTransaction(String userId) {
        return getLastPendingTransaction(userId, -1);
    }

    /**
     * @param userId
     * @param jobActionType
     * @return
     */
    public static Transaction getLastPendingTransaction(String userId, int jobActionType) {
        // This placeholder has status 8 and no job id. It is returned when there is no last job or
        // it is of another action type. -1 means any type and is stored as 0. Null is returned
        // only on errors.
        Transaction transaction = new Transaction(null, userId, null, jobActionType == -1 ? JobAction.UNKNOWN : jobActionType, null, new Date(), JobStatus.DONE);

        try {
            Transaction lastTransaction = getLastTransactionForUser(userId);
            if (null == lastTransaction) {
                return transaction;
            } else if (jobActionType != -1 && ((jobActionType & lastTransaction.getJobActionType()) != lastTransaction.getJobActionType())) {
                // since the caller wants to get the last pending feed for a
                // specific operation, if an operation of different kind is
                // taking place, consider previous ones as completed
                return transaction;
            }
            return lastTransaction;
        } catch (PersistenceException e) {
            LOGGER.error(e);
        } catch (TransactionException e) {
            LOGGER.error(e);
        }
        return null;
    }

    /**
     * Gets the last job for a user and returns its jobID if it is of the
     * given action type and not complete, else returns null.
     * 
     * @param userID
     * @param jobActionType
     * @return transaction jobID
     */
    public static String getLastPendingJobForUser(String userID, int jobActionType) {
        try {
            return findLastPendingJobForUser(userID, jobActionType);
        } catch (PersistenceException e) {
            LOGGER.error(e);
        } catch (TransactionException e) {
            LOGGER.error(e);
        }
        // A lookup error is logged and read as no pending job.
        return null;
    }

    /**
     * The user's last pending job of the action type, or null; lookup errors propagate.
     */
    private static String findLastPendingJobForUser(String userID, int jobActionType) throws PersistenceException, TransactionException {
        Transaction lastTransaction = getLastTransactionForUser(userID);
        // No last job, a last job of another action type, or one whose status has bit 8 set
        // (whatever its other bits) is not pending.
        if (null == lastTransaction || (jobActionType & lastTransaction.getJobActionType()) != lastTransaction.getJobActionType()
                || (lastTransaction.getJobStatus() & JobStatus.DONE) == JobStatus.DONE) {
            return null;
        }
        return lastTransaction.getJobID();
    }

    /**
     * @return persister object
     * @throws PersistenceException
     */
    private static IPersister getTransactionPersister() throws PersistenceException {
        // The persister is created once, on first use, and shared by every call.
        synchronized (TransactionManager.class) {
            if (null == transactionPersister) {
                transactionPersister = PersisterFactory.getInstance();
            }
        }

        return transactionPersister;
    }

    /**
     * For a particular user return the last job transaction object
     * 
     * @param userID
     *            - The user ID
     * 
     * @return
     * @throws TransactionException
     * @throws PersistenceException
     */
    private static Transaction getLastTransactionForUser(String userID) throws PersistenceException, TransactionException {

        Collection<Object> lastJobListForUser = null;

        Map<String, String> searchAttributeToValueMap = new HashMap<String, String>();

        searchAttributeToValueMap.put("UserID", userID);

        String query = PersistenceUtil.buildQuery(searchAttributeToValueMap);

        // A user has at most one LastJob row, which points to that user's most recent job.
        lastJobListForUser = getTransactionPersister().deserialize(LastJob.class, query);

        String lastJobID;
        if (null != lastJobListForUser && !lastJobListForUser.isEmpty()) {

            if (lastJobListForUser.size() != 1) {
                throw new TransactionException(String.format("More than one \"LastJob\" found for the user: User ID = %s", userID));
            }

            LastJob lastJob = (LastJob) lastJobListForUser.toArray()[0];

            if (null == lastJob) {
                return null;
            }

            lastJobID = lastJob.getJobID();
            // This may be null when the LastJob row names a job with no Transaction row.
            return getTransaction(lastJobID);
        }

        return null;
    }

    /**
     * logs a transaction object to the database
     * 
     * @param newTransaction
     * @param forUpdate
     * @throws PersistenceException
     */
    private static void logTransactionInternal(Transaction newTransaction, boolean forUpdate) throws PersistenceException {
        TransactionManager.getTransactionPersister().serialize(newTransaction, forUpdate);
    }

    /**
     * update a task object to an existing parent transaction
     * 
     * @param userId
     * @param task
     * @throws TransactionException
     * @throws IllegalArgumentException
     * @throws PersistenceException
     */
    private static void logStatusInternal(String userId, Task task) throws TransactionException, IllegalArgumentException, PersistenceException {

        // log transaction - status
        try {
            // The finally block updates LastJob even when the task write fails. The task exception
            // then still propagates, unless the LastJob write throws and replaces it.
            getTransactionPersister().serialize(task, false);
        } finally {
            // update last job
            LastJob lastJob = new LastJob(userId, task.getJobActionType(), task.getJobID());
            try {
                // Tries an update first and falls back to an insert when the update throws a
                // PersistenceException.
                getTransactionPersister().serialize(lastJob, true);
            } catch (PersistenceException e) {
                getTransactionPersister().serialize(lastJob, false);
            }

        }
    }

    /**
     * returns the list of tasks
     * 
     * @param collection
     *            - unsorted list
     * @return
     */
    private static List<Task> getTaskList(Collection collection) {
        List<Task> list = new ArrayList<Task>();

        // This is an unchecked copy. Every element must be a Task, or the cast below throws.
        list.addAll(collection);

        // Sorting puts tasks with equal last flag, action type and location next to each other, in
        // ascending status.
        Collections.sort(list, new InnerTaskComparator());

        List<Task> tasks = new ArrayList<Task>();

        // Only getting the latest task. If there are two or more tasks for same
        // jobactiontype and partAtom location, then the higher job status
        // should be used
        for (Object object : list) {
            Task task = (Task) object;

            // add the task unless it matches the previous one in action type
            // and partAtom location
            if (tasks.isEmpty()
                    || tasks.get(tasks.size() - 1).getJobActionType() != task.getJobActionType()
                    || !((tasks.get(tasks.size() - 1).getPartAtomLocation() == null && task.getPartAtomLocation() == null) || (tasks.get(tasks.size() - 1).getPartAtomLocation() != null && tasks
                            .get(tasks.size() - 1).getPartAtomLocation().equals(task.getPartAtomLocation())))) {
                tasks.add(task);
            } else {
                // This raises the status on the first task of the run itself. For example,
                // (65,"/a",2), (65,"/a",4), (65,"/b",2) becomes (65,"/a",4), (65,"/b",2).
                if (tasks.get(tasks.size() - 1).getJobStatus() < task.getJobStatus())
                    tasks.get(tasks.size() - 1).setJobStatus(task.getJobStatus());
            }
        }
        return tasks;
    }

    /**
     * Returns the overall job status based on all tasks
     * Condition 1) If there are no tasks present, return the transaction job
     * status from the parent object.
     * Condition 2) If the last task is a final task, more than one such task
     * could exist (one per part atom), so the lowest status among the final
     * tasks is returned.
     * Condition 3) If the last task is not a final task, the status of the
     * first task with status 40 or 24 is returned, otherwise 2.
     * @param jobStatus
     * @param tasks
     * @return
     */
    private static int getJobStatus(int jobStatus, List<Task> tasks) {
        if (null != tasks && !tasks.isEmpty()) {
            // by default, if the last task is not a final task, then it is
            // inProgress
            int status = 2;
            // The sort puts every last task after every non-last one. So the final element is last
            // whenever any task is.
            if (tasks.get(tasks.size() - 1).getIsLast()) {
                // condition 2 above
                // special case - when there can be more than one such tasks
                // (for example, more than one tasks - "LINK" task)
                status = -1;
                for (Task task : tasks) {
                    if (task.getIsLast()) {
                        if (status == -1) {
                            status = task.getJobStatus();
                        } else if (task.getJobStatus() < status) {
                            status = task.getJobStatus();
                        }
                    }
                }

            } else {
                // condition 3 above
                for (Task task : tasks) {
                    // The scan follows sorted order, so among several matches the first by action
                    // type, then location, wins.
                    if (task.getJobStatus() == JobStatus.FAILED || task.getJobStatus() == JobStatus.CANCELED) {
                        return task.getJobStatus();
                    }
                }
            }
            return status;
        }

        // condition 1 above
        return jobStatus;
    }

    /**
     * An inner comperator class that sorts the tasks. Priority given to:
     * Not last - Last, JobActionType, PArtAtomLocation, Job Status
     * 
     */
    private static class InnerTaskComparator implements Comparator {

        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o, Object o1) {
            Task task1 = (Task) o;
            Task task2 = (Task) o1;

            if (task1.getIsLast() && !task2.getIsLast()) {
                return 1;
            } else if (!task1.getIsLast() && task2.getIsLast()) {
                return -1;
            } else if (task1.getJobActionType() > task2.getJobActionType()) {
                return 1;
            } else if (task1.getJobActionType() < task2.getJobActionType()) {
                return -1;
            } else if (task1.getPartAtomLocation() != null && !task1.getPartAtomLocation().equals(task2.getPartAtomLocation())) {
                if (task2.getPartAtomLocation() != null)
                    return task1.getPartAtomLocation().compareTo(task2.getPartAtomLocation());
                // task2 has a null location here, so the task with a location sorts after it.
                return 1;
            } else if (task2.getPartAtomLocation() != null && !task2.getPartAtomLocation().equals(task1.getPartAtomLocation())) {
                if (task1.getPartAtomLocation() != null)
                    return task2.getPartAtomLocation().compareTo(task1.getPartAtomLocation());
                return -1;
            } else if (task1.getJobStatus() > task2.getJobStatus()) {
                return 1;
            } else if (task1.getJobStatus() < task2.getJobStatus()) {
                return -1;
            }
            return 0;
        }

    }
}
