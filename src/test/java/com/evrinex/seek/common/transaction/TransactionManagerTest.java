/*
 * Exercises TransactionManager against MariaDB: a job is created, stays pending while tasks are
 * logged with a false flag, and stops being pending once a task is logged with a true flag. A
 * second test checks that a stored transaction's timestamp reads back with its time of day.
 */
package com.evrinex.seek.common.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrinex.seek.common.transaction.model.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item 5: the job-status log (Transaction, Task, LastJob) through the object persister on MariaDB
 * (conf/schema.sql; DB user from -Ddb.user/-Ddb.pass, default evrinex/evrinex).
 */
public class TransactionManagerTest {

	@BeforeClass
	public static void dbUser() {
		// Sets the credentials as system properties for the persister, keeping any value already
		// passed on the command line.
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
	}

	@Test
	public void pendingJobUntilItsLastTaskEnds() throws Exception {
		// A nanoTime-based user has no pending jobs left from earlier runs.
		String user = "tx" + System.nanoTime() + "@example.com";
		Transaction transaction = TransactionManager.createNewTransaction(user, "agg:feed", new Date(), 1);

		// The false flag is expected to keep the job open, so the pending lookup returns it.
		TransactionManager.logStatus(user, transaction.getJobID(), 17, 4, false, "");
		assertEquals(transaction.getJobID(), TransactionManager.getLastPendingJobForUser(user, 1));
		// While that job is pending, a new transaction for the same user is expected to come back
		// as null.
		assertNull("a second job started while one is pending", TransactionManager.createNewTransaction(user, "agg:feed", new Date(), 1));

		TransactionManager.logStatus(user, transaction.getJobID(), 129, 72, true, null);
		Transaction done = TransactionManager.getTransaction(transaction.getJobID());
		// Each logStatus call is expected to add one task, and the final call's status becomes the
		// job status.
		assertEquals(72, done.getJobStatus());
		assertEquals(2, done.getTaskList().size());
		assertNull(TransactionManager.getLastPendingJobForUser(user, 1));
	}

	@Test
	public void loadedTransactionKeepsItsTimeOfDay() throws Exception {
		Date at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 13:14:15");
		Transaction transaction = TransactionManager.createNewTransaction("tx" + System.nanoTime() + "@example.com", "agg:feed", at, 1);
		// Equality of whole Dates means the date and the seconds must survive storage, not just
		// the day.
		assertEquals(at, new Date(TransactionManager.getTransaction(transaction.getJobID()).getTimeStamp().getTime()));
	}
}
