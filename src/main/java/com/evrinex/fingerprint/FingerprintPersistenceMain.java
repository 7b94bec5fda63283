/*
 * Runs a console check of fingerprint persistence: it saves a feed holding one item, reads them
 * back and prints their ids and tags, then adds a component to the item, saves the item again and
 * looks up the component by its URI. The framework must be initialized before any Spring bean is
 * fetched. Saving goes through the "fingerprintDao" interface bean, while the lookups are called
 * on the "wrappedFingerprintDao" bean cast to HibernateFingerprintDaoImpl.
 */
package com.evrinex.fingerprint;

import com.evrinex.fingerprint.model.Feed;
import com.evrinex.fingerprint.model.Item;
import com.evrinex.fingerprint.model.ItemComponent;
import com.evrinex.fingerprint.persistence.FingerprintDao;
import com.evrinex.fingerprint.persistence.HibernateFingerprintDaoImpl;
import com.evrinex.framework.Initializer;
import com.evrinex.framework.InitializerException;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.spring.Spring;

import java.util.List;

public class FingerprintPersistenceMain {

	public static void main(String[] args) throws InitializerException, PersistenceException,
			UnsupportedOperationException {
		// Must run first, since the Spring.getBean calls below depend on the initialized
		// framework.
		Initializer.init();
		FingerprintDao dao = (FingerprintDao) Spring.getBean("fingerprintDao");
		
		//test feed
		String feedid = "feedid";
		String title = "feed title";
		Feed feed = new Feed();
		feed.setTitle(title);
		feed.setFeedId(feedid);
		
		//test item
		Item item1 = new Item();
		item1.setEntryId("eid1");
		item1.setAuthors("item1 author");
		// A title taken from the current time differs on each run, so rows from repeated runs can
		// be told apart.
		item1.setTitle("" + System.currentTimeMillis());
		
		// The item and the feed are linked in both directions before the feed is persisted.
		item1.setFeed(feed);
		feed.addItem(item1);
		dao.persist(feed);
		
		HibernateFingerprintDaoImpl fpDaoImpl = (HibernateFingerprintDaoImpl)Spring.getBean("wrappedFingerprintDao");
		Feed feedInDb = fpDaoImpl.getFeed(feed.getFeedId());
		System.out.println("Feed id = " + feedInDb.getId());
		System.out.println("Item count = " + feedInDb.getItems().size());
		// Looks up the item again by its entry id within the stored feed, so the printed id and
		// tag are those of the saved row.
		Item lastItem = fpDaoImpl.getLatestItem(item1.getEntryId(), feedInDb);
		System.out.println("Item id = " + lastItem.getId());
		System.out.println("Item tag = " + lastItem.getTag());
		
		//item component
		ItemComponent ic1 = new ItemComponent();
		ic1.setUri("http://test.com/abc.dwg");
		ic1.setTitle(item1.getTitle());
		ic1.setAuthors(item1.getAuthors());
		item1.addItemComp(ic1);
		// The object returned by persist is kept, so the tag printed next comes from the saved
		// instance.
		item1 = (Item)dao.persist(item1);
		
		System.out.println(item1.getTag());
		// The component is found again by the same URI it was given above.
		List<ItemComponent> icInDb = fpDaoImpl.selectItemComponents(ic1.getUri());
		System.out.println("item component count = " + icInDb.size());
		System.out.println("item component id = " + icInDb.get(0).getId());
		System.out.println("item component tag = " + icInDb.get(0).getTag());
	}
}
