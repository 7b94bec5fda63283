package com.evrinex.framework.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item 5: a User registered and loaded through the object persister (PersisterFactory ->
 * MySQLObjectPersister, secure columns encrypted) on MariaDB. Needs the database of
 * conf/schema.sql and the project's DB user (-Ddb.user/-Ddb.pass, default evrinex/evrinex).
 */
public class UserPersisterTest {

	@BeforeClass
	public static void dbUser() {
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
	}

	@Test
	public void registersLoadsAndRejectsDuplicates() throws Exception {
		String name = "user" + System.nanoTime();
		new User("secret", name + "@example.com", name, "<profile/>").register();

		User loaded = User.loadByUserNameAndPassword(name, "secret");
		assertEquals(name + "@example.com", loaded.getEmailAddress());
		assertEquals("<profile/>", loaded.getXmlProfile());
		assertTrue(loaded.getUserId() > 0);
		assertEquals(loaded.getUUID(), User.loadByEmailAddress(name + "@example.com").getUUID());

		try {
			new User("other", "other-" + name + "@example.com", name, "").register();
			fail("duplicate user name accepted");
		} catch (SecurityException e) {
			assertEquals("userName", e.getCauseId());
		}

		// the login cookie of that user, under the key of the property file
		SecureObjectTokenFactory tokens = SecureObjectTokenFactory.getInstance();
		String cookie = tokens.transformObject(User.getSecureUser(loaded), new SecureUserMarshaller());
		assertEquals(name, ((SecureUser) tokens.transformToken(cookie, new SecureUserMarshaller())).userName);
	}
}
