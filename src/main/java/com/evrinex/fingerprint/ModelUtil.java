/*
 * Converts between seek Entry objects and the fingerprint model objects (Feed, Item,
 * ItemComponent), in both directions. getPojo turns one Entry into either a Feed holding one Item
 * or a bare Item. getEntries turns a Feed into a set of Entries, one per item, all sharing one
 * converted feed. Authors go between list form and one delimited string using a separator read
 * from properties when the class loads. Product and link ids are built from an item's guid and tag
 * by getFingerprintId.
 */
package com.evrinex.fingerprint;

import com.evrinex.fingerprint.model.Feed;
import com.evrinex.fingerprint.model.Item;
import com.evrinex.fingerprint.model.ItemComponent;
import com.evrinex.fingerprint.model.Manufacturer;
import com.evrinex.fingerprint.model.Persistable;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Family;
import com.evrinex.seek.common.entry.Link;
import com.evrinex.seek.common.entry.Part;
import com.evrinex.seek.common.entry.Product;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ModelUtil {

	/**
	 * Both delimiters are read once, at class load, from PropertiesManager; the joins and splits
	 * below all use these values.
	 */
	private static final String STRING_DELIMITER = PropertiesManager.getProperties()
			.getProperty("com.evrinex.seek.value.separator");
	private static final String FINGERPRINT_DELIMITER = PropertiesManager
			.getProperties().getProperty("com.evrinex.fingerprint.delimitor");

	/**
	 * If the entry carries a feed, the result is that Feed with the converted item added to it and
	 * pointing back to it; otherwise only the Item is returned.
	 */
	public static Persistable getPojo(Entry entry) {
		Feed pojoFeed = entryToPojoFeed(entry);
		if (pojoFeed != null) {
			Item item = entryToPojoItem(entry);
			pojoFeed.addItem(item);
			item.setFeed(pojoFeed);
			return pojoFeed;
		}
		return entryToPojoItem(entry);
	}

	/**
	 * Returns null for a null feed. A feed with no items still yields one Entry that carries only
	 * the feed, so the feed's data is not lost; null items are skipped.
	 */
	public static Set<Entry> getEntries(Feed feed) {
		if (feed != null) {
			Set<Entry> set = new HashSet<Entry>();
			com.evrinex.seek.common.entry.Feed entryFeed = pojoToEntryFeed(feed);

			if (feed.getItems() != null && !feed.getItems().isEmpty()) {
				for (Item item : feed.getItems()) {
					if (item != null) {
						Entry entry = pojoToEntry(item);
						entry.setFeed(entryFeed);
						entry.setFeedId(entryFeed.getId());
						set.add(entry);
					}
				}
			} else {
				Entry entry = new Entry();
				entry.setFeed(entryFeed);
				entry.setFeedId(entryFeed.getId());
				set.add(entry);
			}
			return set;
		}
		return null;
	}

	/**
	 * A model item with parts becomes a Family holding one Part per part item; an item without
	 * parts becomes a single Part. Category, summary, title and links are copied onto the entry.
	 */
	private static Entry pojoToEntry(Item item) {
		Entry entry = new Entry();
		entry.setId(item.getEntryId());
		if (!StringUtil.isEmpty(item.getAuthors())) {
			entry.setAuthors(Arrays.asList(StringUtil.stringToArray(
					item.getAuthors(), STRING_DELIMITER)));
		}
		if (item.getCategory() != null) {
			Category category = new Category();
			category.setId(item.getCategory().getCategoryId());
			category.setScheme(item.getCategory().getScheme());
			category.setTerm(item.getCategory().getTerm());
			category.setLabel(item.getCategory().getLabel());
			// The category is stored under its term as the key.
			entry.addCategory(item.getCategory().getTerm(), category);
		}

		entry.setSummary(item.getDescription());
		entry.setTitle(item.getTitle());

		Product product = null;
		if (item.getParts() != null && !item.getParts().isEmpty()) {
			product = new Family();
			for (Item partItem : item.getParts()) {
				Part part = new Part();
				fillProduct(part, partItem);
				((Family) product).addPart(part);
			}
		} else {
			product = new Part();
		}
		// The product itself is filled after its parts, using the parent item's own guid, tag, sku
		// and title.
		fillProduct(product, item);
		entry.setItem(product);

		if (item.getItemComps() != null && !item.getItemComps().isEmpty()) {
			for (ItemComponent itemComponent : item.getItemComps()) {
				entry.addLink(pojoItemComponentToLink(itemComponent));
			}
		}
		return entry;
	}

	/**
	 * Returns null for a null component. The link id joins the component's guid and tag, just as
	 * product ids are built.
	 */
	private static Link pojoItemComponentToLink(ItemComponent itemComponent) {
		if (itemComponent != null) {
			Link link = new Link();
			link.setTitle(itemComponent.getTitle());
			link.setHref(itemComponent.getUri());
			link.setSize(itemComponent.getSize());
			link.setAuthor(itemComponent.getAuthors());
			link.setId(getFingerprintId(itemComponent.getGuid(),
					itemComponent.getTag()));
			link.setProduct(itemComponent.getApplication());
			link.setProductVersion(itemComponent.getApplicationVersion());
			link.setType(itemComponent.getMimeType());
			link.setRel(itemComponent.getRelationship());
			return link;
		}
		return null;
	}

	private static void fillProduct(Product product, Item item) {
		product.setId(getFingerprintId(item.getGuid(), item.getTag()));
		product.setManufPartNo(item.getSku());
		product.setTitle(item.getTitle());
		if (item.getManufacturer() != null) {
			product.setManufacturer(item.getManufacturer().getName());
		}
	}

	/**
	 * Null parts become empty strings, so the result always contains the delimiter; for example
	 * guid "g1" with a null tag gives "g1" followed by the delimiter and nothing after it.
	 */
	public static String getFingerprintId(String guid, String tag) {
		String localGuid = guid == null ? "" : guid;
		String localTag = tag == null ? "" : tag;
		return localGuid + FINGERPRINT_DELIMITER + localTag;
	}

	/**
	 * The model feed's description becomes the entry feed's subtitle, and its delimited authors
	 * string is split back into a list.
	 */
	private static com.evrinex.seek.common.entry.Feed pojoToEntryFeed(
			Feed feed) {
		com.evrinex.seek.common.entry.Feed entryFeed = new com.evrinex.seek.common.entry.Feed();
		entryFeed.setId(feed.getFeedId());
		entryFeed.setTitle(feed.getTitle());
		if (!StringUtil.isEmpty(feed.getAuthors())) {
			entryFeed.setAuthors(Arrays.asList(StringUtil.stringToArray(
					feed.getAuthors(), STRING_DELIMITER)));

		}
		entryFeed.setSubtitle(feed.getDescription());
		return entryFeed;
	}

	/**
	 * Returns null for a null entry. Title and manufacturer data come from the entry's item, and
	 * the entry's own title then overwrites that title. Family parts become child items that point
	 * back to this item.
	 */
	private static Item entryToPojoItem(Entry entry) {
		if (entry != null) {
			Item item = entryToPojoIndividualItem(entry.getItem());
			if (item == null) {
				item = new Item();
			}
			item.setEntryId(entry.getId());
			if (entry.getAuthors() != null) {
				item.setAuthors(StringUtil.arrayToString(
						entry.getAuthors().toArray(new String[0]),
						STRING_DELIMITER));
			}
			item.setTitle(entry.getTitle());
			item.setDescription(entry.getSummary());
			item.setCategory(entryToPojoCategory(entry));

			if (entry.getFamily() != null
					&& entry.getFamily().getParts() != null
					&& !entry.getFamily().getParts().isEmpty()) {
				for (Part part : entry.getFamily().getParts()) {
					Item innerItem = entryToPojoIndividualItem(part);
					innerItem.setFamily(item);
					item.addPart(innerItem);
				}
			}
			if (entry.getLinks() != null && !entry.getLinks().isEmpty()) {
				for (Link link : entry.getLinks()) {
					// A null link converts to null, which addItemComp ignores.
					item.addItemComp(linkToPojoItemComponent(link));
				}
			}
			return item;
		}
		return null;
	}

	/**
	 * Only Product subtypes carry a manufacturer and a part number; any other entry item yields
	 * just a title.
	 */
	private static Item entryToPojoIndividualItem(
			com.evrinex.seek.common.entry.Item entryItem) {
		if (entryItem != null) {
			Item item = new Item();
			item.setTitle(entryItem.getTitle());
			if (entryItem instanceof Product) {
				item.setManufacturer(createPojoManufacturer(((Product) entryItem)
						.getManufacturer()));
				item.setSku(((Product) entryItem).getManufPartNo());
			}
			return item;
		}
		return null;
	}

	/**
	 * Returns null when the entry has no feed, which tells getPojo to return a bare Item.
	 */
	private static Feed entryToPojoFeed(Entry entry) {
		if (entry != null && entry.getFeed() != null) {
			Feed feed = new Feed();
			feed.setFeedId(entry.getFeed().getId());
			if (entry.getFeed().getAuthors() != null) {
				feed.setAuthors(StringUtil.arrayToString(entry.getFeed()
						.getAuthors().toArray(new String[0]), STRING_DELIMITER));
			}
			feed.setTitle(entry.getFeed().getTitle());
			feed.setDescription(entry.getFeed().getSubtitle());
			return feed;
		}
		return null;
	}

	/**
	 * An empty name gives no Manufacturer at all, so the item's manufacturer stays null.
	 */
	private static Manufacturer createPojoManufacturer(String manufacturer) {
		if (StringUtil.isEmpty(manufacturer)) {
			return null;
		} else {
			Manufacturer manuf = new Manufacturer();
			manuf.setName(manufacturer);
			return manuf;
		}
	}

	/**
	 * Only the first category the collection's iterator yields is kept; any others are dropped.
	 */
	private static com.evrinex.fingerprint.model.Category entryToPojoCategory(
			Entry entry) {
		Collection<Category> entryCategories = entry.getPrimitiveCategories();
		if (entryCategories != null && !entryCategories.isEmpty()) {
			Category entryCategory = entryCategories.iterator().next();
			com.evrinex.fingerprint.model.Category cat = new com.evrinex.fingerprint.model.Category();
			cat.setTerm(entryCategory.getTerm());
			cat.setLabel(entryCategory.getLabel());
			cat.setScheme(entryCategory.getScheme());
			cat.setCategoryId(entryCategory.getId());
			return cat;
		}
		return null;
	}

	private static ItemComponent linkToPojoItemComponent(Link l) {
		if (l != null) {
			ItemComponent ic = new ItemComponent();
			// The link size is narrowed to int to fit the component's field.
			ic.setSize((int) l.getSize());
			ic.setUri(l.getHref());
			ic.setApplication(l.getProduct());
			ic.setApplicationVersion(l.getProductVersion());
			ic.setTitle(l.getTitle());
			ic.setMimeType(l.getType());
			ic.setAuthors(l.getAuthor());
			// If the link has no relationship, the component stores the name of UNKNOWN, so the
			// relationship is never left null.
			ic.setRelationship(l.getRelationship() != null ? l
					.getRelationship().toString()
					: Link.Relationship.UNKNOWN.toString());
			return ic;
		}
		return null;
	}

}
