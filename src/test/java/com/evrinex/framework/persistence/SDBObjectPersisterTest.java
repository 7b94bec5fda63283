/*
 * Switches the configured persister to SDBObjectPersister for the whole class, with domain files
 * in a fresh temporary folder. Setup also creates the configured domain once before the tests run.
 * Teardown restores the earlier persister value, clears the folder property, and resets
 * TransactionManager's cached persister through reflection. The tests build names from nanoTime,
 * so records left by other tests in the same domain do not match their queries.
 */
package com.evrinex.framework.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.api.amazon.sdb.ListDomains;
import com.evrinex.framework.security.User;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.script.SDBCommands;
import com.evrinex.seek.common.transaction.TransactionManager;
import com.evrinex.seek.common.transaction.model.Transaction;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With com.evrinex.persister set to the SimpleDB persister (SimpleDB stand-in of stubs/, domains
 * stored under -Dsimpledb.dir), script/SDBCommands creates and deletes domains, a registered User is
 * stored and read back, and the job-status log (TransactionManager) is written and read back.
 */
public class SDBObjectPersisterTest {

	/**
	 * The configured persister class before setup, put back in teardown.
	 */
	private static String oldPersister;

	@BeforeClass
	public static void useSimpleDB() throws Exception {
		System.setProperty("simpledb.dir", Files.createTempDirectory("simpledb").toString());
		oldPersister = PropertiesManager.getProperties().getProperty("com.evrinex.persister");
		PropertiesManager.getProperties().setProperty("com.evrinex.persister", SDBObjectPersister.class.getName());
		// Creates the domain named by com.evrinex.persister.domain, where the User and transaction
		// records below are stored.
		SDBCommands.main(new String[] { "create", PropertiesManager.getProperties().getProperty("com.evrinex.persister.domain") });
	}

	@AfterClass
	public static void restore() throws Exception {
		PropertiesManager.getProperties().setProperty("com.evrinex.persister", oldPersister);
		System.clearProperty("simpledb.dir");
		// TransactionManager keeps the persister it first got: let the later tests get the configured one
		Field persister = TransactionManager.class.getDeclaredField("transactionPersister");
		persister.setAccessible(true);
		// The field is static, so the target object is null; clearing it makes the next caller
		// fetch a persister again.
		persister.set(null, null);
	}

	@Test
	public void sdbCommandsCreateThenDelete() throws Exception {
		SDBCommands.main(new String[] { "create", "scratch-domain" });
		assertTrue(new ListDomains().list().contains("scratch-domain"));
		// The command word is matched here in upper case, unlike create. The deletion must also
		// remove the domain's .sdb file from the storage folder.
		SDBCommands.main(new String[] { "DELETE", "scratch-domain" });
		assertFalse(new ListDomains().list().contains("scratch-domain"));
		assertFalse(new File(System.getProperty("simpledb.dir"), "scratch-domain.sdb").exists());
	}

	@Test
	public void userIsStoredAndLoaded() throws Exception {
		String name = "sdbuser" + System.nanoTime();
		// A name unique through nanoTime lets the query below expect exactly one user.
		User user = new User("secret", name + "@example.com", name, "<profile/>");
		user.setUserId("42");
		user.register();

		// Selects users by the userName attribute, written in the bracketed query form.
		Collection<Object> found = PersisterFactory.getInstance().deserialize(User.class, "['userName' = '" + name + "']");
		assertEquals(1, found.size());
		User loaded = (User) found.iterator().next();
		// The id is set as the string "42" and read back as the number 42.
		assertEquals(42, loaded.getUserId());
		assertEquals(name + "@example.com", loaded.getEmailAddress());
		assertEquals("<profile/>", loaded.getXmlProfile());
		assertEquals(user.getUUID(), loaded.getUUID());
	}

	@Test
	public void jobStatusLogIsWrittenAndRead() throws Exception {
		String userId = "sdb" + System.nanoTime() + "@example.com";
		Transaction transaction = TransactionManager.createNewTransaction(userId, "agg:samplefeed", new Date(), 1);
		TransactionManager.logStatus(userId, transaction.getJobID(), 17, 4, false, "");
		// Two status entries with different task numbers, 17 and 33, must give two tasks on the
		// transaction.
		TransactionManager.logStatus(userId, transaction.getJobID(), 33, 2, false, "");

		Transaction read = TransactionManager.getTransaction(transaction.getJobID());
		assertEquals(userId, read.getUserID());
		assertEquals(2, read.getTaskList().size());
		// The newly created transaction is the user's last pending one.
		assertEquals(transaction.getJobID(), TransactionManager.getLastPendingTransaction(userId).getJobID());
	}

	@Test
	public void doubleKeepsItsPrecision() throws Exception {
		SDBObjectPersister persister = new SDBObjectPersister();
		// a method taking a double, as a setter of a double attribute does
		Method setter = Double.class.getMethod("valueOf", double.class);
		// The value is zero-padded to 20 digits before the point (16 zeros, then 1234), and all
		// ten fraction digits are kept.
		assertEquals("00000000000000001234.5678901234", persister.getValueString(1234.5678901234));
		assertEquals(1234.5678901234, persister.getValueObject(persister.getValueString(1234.5678901234), setter));
		// a value written through float before still reads back
		assertEquals(3.5, persister.getValueObject("00000000000000000003.5", setter));
	}

	@Test
	public void tasksOfOneJobAreKeptApart() throws Exception {
		String userId = "sdb" + System.nanoTime() + "@example.com";
		Transaction transaction = TransactionManager.createNewTransaction(userId, "agg:samplefeed", new Date(), 1);
		// upload 1 successful 72 and precrawl 17 started 2, neither with a location
		TransactionManager.logStatus(userId, transaction.getJobID(), 1, 72, false, null);
		TransactionManager.logStatus(userId, transaction.getJobID(), 17, 2, false, null);
		// Entries for different task numbers, both without a location, must stay two separate
		// tasks rather than merging into one.
		assertEquals(2, TransactionManager.getTransaction(transaction.getJobID()).getTaskList().size());
	}
}
