/*
 * Persists feeds and items with versioned fingerprints through Hibernate and answers the lookups
 * that this versioning needs. A feed is matched by feed id and saved only when it is new. Each of
 * its items is then rebuilt against the latest stored version with the same entry id, reusing
 * stored categories, manufacturers, components and parts where PersistenceUtils finds them equal.
 * An unchanged item resolves to the stored row. A changed one becomes a new row that keeps the
 * guid, gets the next tag and points to the old row as its parent. Over-long strings are truncated
 * before any comparison or save.
 */
package com.evrinex.fingerprint.persistence;

import com.evrinex.fingerprint.model.Category;
import com.evrinex.fingerprint.model.Feed;
import com.evrinex.fingerprint.model.Fingerprint;
import com.evrinex.fingerprint.model.Item;
import com.evrinex.fingerprint.model.ItemComponent;
import com.evrinex.fingerprint.model.Manufacturer;
import com.evrinex.fingerprint.model.Persistable;
import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.PropertiesManager;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class HibernateFingerprintDaoImpl extends HibernateDaoSupport implements FingerprintDao {
    private static final Logger LOGGER = Logger.getLogger(HibernateFingerprintDaoImpl.class);
    
    /**
     * Read once, when the class loads, from PropertiesManager, with the given defaults. The format
     * methods truncate longer strings to these lengths.
     */
    private static final int MAX_SKU_LENGTH;
    private static final int MAX_TITLE_LENGTH;
    private static final int MAX_URI_LENGTH;
    private static final int MAX_MIME_TYPE_LENGTH;
    private static final int MAX_RELATIONSHIP_LENGTH;
    
    static {
        MAX_SKU_LENGTH = PropertiesManager.getProperties().getIntProperty("fingerprint.persistence.sku.maxlength", 1024);
        MAX_TITLE_LENGTH = PropertiesManager.getProperties().getIntProperty("fingerprint.persistence.title.maxlength", 512);
        MAX_URI_LENGTH = PropertiesManager.getProperties().getIntProperty("fingerprint.persistence.uri.maxlength", 512);
        MAX_MIME_TYPE_LENGTH = PropertiesManager.getProperties().getIntProperty("fingerprint.persistence.mime_type.maxlength", 128);
        MAX_RELATIONSHIP_LENGTH = PropertiesManager.getProperties().getIntProperty("fingerprint.persistence.relationship.maxlength", 64);
    }

    /*
     * (non-Javadoc)
     * @see com.evrinex.fingerprint.persistence.FingerprintDao#persist(com.evrinex.fingerprint.model.Persistable)
     */
    public Persistable persist(Persistable o) throws PersistenceException, UnsupportedOperationException {
        // A null input is not an error: it yields null and nothing is saved.
        if (o == null) {
            return null;
        }
        // Only Feed and Item are dispatched; any other Persistable type fails at 75.
        if (o instanceof Feed) {
            return persistFeed((Feed) o);
        } else if (o instanceof Item) {
            return persistItem((Item) o);
        } else {
            throw new UnsupportedOperationException("Not supported fingerprint persistable type - " + o.getClass());
        }
    }
    
    /**
     * Persist the feed.
     * @param feed
     * @return
     * @throws PersistenceException 
     * @throws UnsupportedOperationException 
     */
    private Feed persistFeed(Feed feed) throws PersistenceException, UnsupportedOperationException {
        String fid = feed.getFeedId();
        if (fid == null) {
            throw new UnsupportedOperationException("Feed id is null");
        }
        
        formatFingerprint(feed);
        // The item set is captured before the lookup because feed may be swapped for the stored
        // instance at 100, yet the incoming items must still be persisted.
        Set<Item> items = feed.getItems();
        
        Feed saved = getFeed(fid);
        // A new feed gets a fresh guid and tag "A000000001" before saving. An existing feed is
        // reused as stored, so the fields of the incoming feed, including its truncated title, are
        // not written.
        if (saved == null) {
            fillEmptyFpField(feed);
            savePojo(feed);
        } else {
            feed = saved;
        }
        if (items != null && items.size() > 0) {
            Item savedItem;
            // The loop walks a copy because its body removes and adds entries in feed.getItems(),
            // which is the very set being walked when feed is the incoming instance. Changing it
            // mid-iteration would throw ConcurrentModificationException.
            for (Item item : new HashSet<Item>(items)) {
                // Linking each item to the stored or newly saved feed lets buildReadyItem pass its
                // feed id check, and lets getLatestItem query by that feed's database id.
                item.setFeed(feed);
                savedItem = persistItem(item);
                // The incoming item is replaced by whatever persistItem returned, which may be an
                // already stored version.
                feed.getItems().remove(item);
                feed.getItems().add(savedItem);
            }
        }
        
        return feed;
    }
    
    /**
     * Persist the item.
     * @param item
     * @return
     * @throws PersistenceException 
     * @throws UnsupportedOperationException 
     */
    private Item persistItem(Item item) throws PersistenceException, UnsupportedOperationException {
        // buildReadyItem may return a different instance (the stored latest version), so the
        // reassigned reference is what gets saved and returned.
        item = buildReadyItem(item);
        saveItem(item);
        return item;
    }
    
    /**
     * Build tree object as a ready object to persist.
     * @param item
     * @return
     * @throws PersistenceException 
     * @throws UnsupportedOperationException 
     */
    private Item buildReadyItem(Item item) throws PersistenceException, UnsupportedOperationException {
        // Both the feed and its feed id are required because the version lookup at 168 is scoped
        // to the feed.
        if (item.getFeed() == null || item.getFeed().getFeedId() == null) {
            throw new UnsupportedOperationException("No feed id given");
        }
        
        formatFingerprint(item);
        formatItem(item);
        if (item.getItemComps() != null) {
            for (ItemComponent ic : item.getItemComps()) {
                formatFingerprint(ic);
                formatItemComponent(ic);
            }
        }
        
        Category cat = item.getCategory();
        // Null label and scheme become "", so the lookup below matches on "" rather than on a null
        // scheme.
        formatCategory(cat);
        
        if (cat != null) {
            // The lookup uses term and scheme only. When a match exists it replaces the incoming
            // category, so no duplicate row is created.
            cat = fetchIfSaved(cat);
            item.setCategory(cat);
        }
        Manufacturer manuf = item.getManufacturer();
        // formatManuf does nothing; the manufacturer is looked up by name alone.
        formatManuf(manuf);
        if (manuf != null) {
            manuf = fetchIfSaved(manuf);
            item.setManufacturer(manuf);
        }
        
        // These are captured now because item may be replaced by latestItem at 200. The incoming
        // components and parts must still be matched and attached afterwards.
        final Set<ItemComponent> tempIcs = item.getItemComps();
        final Set<Item> tempParts = item.getParts();
        List<Item> savedParts = null;
        
        final String entryId = item.getEntryId();
        // This is the highest-tagged stored item with the same entry id in this feed that is not
        // itself a part.
        final Item latestItem = getLatestItem(entryId, item.getFeed());
        
        final Set<ItemComponent> savedItemComponents = (latestItem == null) ? null : latestItem.getItemComps();
        if (latestItem == null) {
            // When there is no earlier version, the item and each of its parts start a new guid,
            // with tag "A000000001".
            fillEmptyFpField(item);
            if (item.getParts() != null) {
                for (Item part : item.getParts()) {
                    fillEmptyFpField(part);
                }
            }
        } else {
            // The item counts as unchanged only if its own fields, its parts (loaded from the
            // database) and its components all match the latest version. Each check runs only
            // while the earlier ones still hold.
            boolean isSame = PersistenceUtils.isItemSame(latestItem, item);
            if (isSame && latestItem.getFamily() == null) {
                savedParts = selectParts(latestItem);
                if (!PersistenceUtils.isPartsSame(savedParts, item.getParts())) {
                    isSame = false;
                }
            }
            if (isSame) {
                if (!PersistenceUtils.isItemCompsSame(savedItemComponents, item.getItemComps())) {
                    isSame = false;
                }
            }
            
            if (!isSame) {
                // A changed item becomes the next version: for example, latest tag "A000000003"
                // gives "A000000004", with the same guid and the latest version as its parent.
                item.setTag(PersistenceUtils.nextTag(latestItem.getTag()));
                item.setGuid(latestItem.getGuid());
                if (item.getCreatedDate() == null) {
                    item.setCreatedDate(new Date(System.currentTimeMillis()));
                }
                item.setParent(latestItem);
            } else {
                // An unchanged item resolves to the stored row. The incoming instance is then
                // dropped, apart from its components and parts captured at 163.
                item = latestItem;
            }
        }
        
        final Set<ItemComponent> readyItemComponents = new HashSet<ItemComponent>();
        if (tempIcs != null && tempIcs.size() > 0) {
            ItemComponent ic;
            for (ItemComponent temp : tempIcs) {
                // An incoming component equal to one of the latest version's components is
                // replaced by that stored component. Any other component gets a fresh guid and
                // tag.
                ic = checkAndFill(savedItemComponents, temp);
                ic.addItem(item);
                readyItemComponents.add(ic);
            }
        }
        // The rebuilt set replaces the components even when item is the reused stored row.
        item.setItemComps(readyItemComponents);
        
        final Set<Item> readyParts = new HashSet<Item>();
        if (tempParts != null) {
            // The parts are loaded only if the sameness check above did not already load them.
            if (savedParts == null && latestItem != null) {
                savedParts = selectParts(latestItem);
            }
            Item part;
            for (Item temp : tempParts) {
                part = checkAndFillPart(temp, savedParts);
                readyParts.add(part);
            }
        }
        // An empty result leaves the item's parts untouched, so a reused stored item keeps its own
        // parts.
        if (readyParts.size() > 0) {
            item.setParts(readyParts);
        }        
        
        return item;
    }
    
    private void formatManuf(Manufacturer manuf) {
        
    }

    private void formatCategory(Category cat) {
        if (cat == null) {
            return;
        }
        
        if (cat.getLabel() == null) {
            cat.setLabel("");
        }
        if (cat.getScheme() == null) {
            cat.setScheme("");
        }
    }

    /**
     * Only the title is truncated here; item and component fields are handled by the methods
     * below.
     */
    private static void formatFingerprint(Fingerprint fp) {
        if (fp.getTitle() != null && fp.getTitle().length() > MAX_TITLE_LENGTH) {
            LOGGER.warn("title is too long (max = " + MAX_TITLE_LENGTH + "), will truncate it - " + fp.getTitle());
            fp.setTitle(fp.getTitle().substring(0, MAX_TITLE_LENGTH));
        }
    }
    
    private static void formatItem(Item item) {
        if (item.getSku() != null && item.getSku().length() > MAX_SKU_LENGTH) {
            LOGGER.warn("sku in '" + item.getEntryId() + "' is too long (max = " + MAX_SKU_LENGTH + "), will truncate it - " + item.getSku());
            item.setSku(item.getSku().substring(0, MAX_SKU_LENGTH));
        }
    }
    
    private void formatItemComponent(ItemComponent ic) {
        if (ic.getUri() != null && ic.getUri().length() > MAX_URI_LENGTH) {
            LOGGER.warn("uri is too long (max = " + MAX_URI_LENGTH + "), will truncate it - " + ic.getUri());
            ic.setUri(ic.getUri().substring(0, MAX_URI_LENGTH));
        }
        if (ic.getMetadataUri() != null && ic.getMetadataUri().length() > MAX_URI_LENGTH) {
            LOGGER.warn("meta uri is too long (max = " + MAX_URI_LENGTH + "), will truncate it uri - " + ic.getUri() + " meta uri - " + ic.getMetadataUri());
            ic.setMetadataUri(ic.getMetadataUri().substring(0, MAX_URI_LENGTH));
        }
        if (ic.getMimeType() != null && ic.getMimeType().length() > MAX_MIME_TYPE_LENGTH) {
            LOGGER.warn("mime type is too long (max = " + MAX_MIME_TYPE_LENGTH + "), will truncate it : uri - " + ic.getUri() + " mime type - " + ic.getMimeType());
            ic.setMimeType(ic.getMimeType().substring(0, MAX_MIME_TYPE_LENGTH));
        }
        if (ic.getRelationship() != null && ic.getRelationship().length() > MAX_RELATIONSHIP_LENGTH) {
            LOGGER.warn("relationship is too long (max = " + MAX_RELATIONSHIP_LENGTH + "), will truncate it : uri - " + ic.getUri() + " mime type - " + ic.getRelationship());
            ic.setRelationship(ic.getRelationship().substring(0, MAX_RELATIONSHIP_LENGTH));
        }
    }
    
    /**
     * Incoming parts are matched against stored parts in list order, and the first stored part
     * that passes either test decides. A fully equal stored part is reused as is. A stored part
     * with the same sku makes the incoming part its next version. With no match, or no stored
     * parts, the incoming part starts a new guid.
     */
    private Item checkAndFillPart(Item part, List<Item> savedParts) {
        if (part == null) {
            return null;
        }
        if (savedParts == null || savedParts.size() == 0) {
            fillEmptyFpField(part);
            return part;
        } else {
            for (Item savedPart : savedParts) {
                if (PersistenceUtils.isItemSame(savedPart, part)) {
                    return savedPart;
                } else if (PersistenceUtils.isBasicSame(savedPart.getSku(), part.getSku())) {
                    fillNextFpField(part, savedPart);
                    return part;
                }
            }
            fillEmptyFpField(part);
            return part;
        }
    }
    /**
     * Parts are Items whose family points to the given item; the raw HQL result list is returned.
     */
    private List selectParts(Item family) {
        return getHibernateTemplate().find("from Item where family.id = ?", family.getId());
    }
    
    /**
     * Fill guid, tag, createdDate with the new value.
     * @param fp
     */
    private void fillEmptyFpField(Fingerprint fp) {
        // Any guid and tag already on fp are always overwritten. A createdDate is set only if none
        // is present.
        fp.setGuid(PersistenceUtils.genGuid());
        fp.setTag(PersistenceUtils.nextTag(null));
        if (fp.getCreatedDate() == null) {
            fp.setCreatedDate(new Date(System.currentTimeMillis()));
        }
    }
    /**
     * Fill guid, tag, createdDate with next value.
     * @param cur
     * @param old
     */
    private void fillNextFpField(Fingerprint cur, Fingerprint old) {
        // The new version inherits the old guid, takes the next tag and records the old row as its
        // parent.
        cur.setGuid(old.getGuid());
        cur.setTag(PersistenceUtils.nextTag(old.getTag()));
        if (cur.getCreatedDate() == null) {
            cur.setCreatedDate(new Date(System.currentTimeMillis()));
        }
        cur.setParent(old);
    }
    
    /**
     * Every failure from Hibernate is wrapped in PersistenceException.
     */
    private void savePojo(Persistable o) throws PersistenceException {
        try {
            getHibernateTemplate().save(o);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    
    private void saveItem(Item o) throws PersistenceException {
        try {
            getHibernateTemplate().save(o);
            // Parts are linked to this item through family only at save time. saveOrUpdate is used
            // because a part may be a stored row reused by checkAndFillPart.
            if (o.getParts() != null) {
                for (Item part : o.getParts()) {
                    part.setFamily(o);
                    getHibernateTemplate().saveOrUpdate(part);
                }
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    
    public void delete(Persistable o) throws PersistenceException {
        try {
            getHibernateTemplate().delete(o);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    
    /**
     * The incoming component is returned with fresh fingerprint fields when no equal component
     * exists in saved, including when saved is null or empty.
     */
    private ItemComponent checkAndFill(Set<ItemComponent> saved, ItemComponent o) throws PersistenceException {
        if (saved != null && saved.size() > 0) {
            ItemComponent savedIc = PersistenceUtils.findSameItemComponent(saved, o);
            if (savedIc != null) {
                return savedIc;
            }
        }
        fillEmptyFpField(o);
        return o;
    }
    private Manufacturer fetchIfSaved(Manufacturer o) throws PersistenceException {
        Manufacturer saved = getManufacturer(o.getName());
        if (saved != null) {
            return saved;
        } else {
            return o;
        }
    }
    private Category fetchIfSaved(Category o) throws PersistenceException {
        Category saved = getCategory(o.getTerm(), o.getScheme());
        if (saved != null) {
            return saved;
        } else {
            return o;
        }
    }
    /**
     * This lookup, like the two after it, returns the first row of the query, or null when there
     * is none, and wraps any failure in PersistenceException.
     */
    public Category getCategory(String term, String scheme) throws PersistenceException {
        try {
            List l = getHibernateTemplate().find("from Category where term = ? and scheme = ?", 
                        new Object[] {term, scheme});
            if (l == null || l.size() == 0) {
                return null;
            } else {
                return (Category) l.get(0);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    public Feed getFeed(String feedId) throws PersistenceException {
        try {
            List l = getHibernateTemplate().find("from Feed where feedId = ?", 
                                    new Object[] {feedId});
            if (l == null || l.size() == 0) {
                return null;
            } else {
                return (Feed) l.get(0);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    public Manufacturer getManufacturer(String manufName) throws PersistenceException {
        try {
            List l = getHibernateTemplate().find("from Manufacturer where name = ?", new Object[] {manufName});
            if (l == null || l.size() == 0) {
                return null;
            } else {
                return (Manufacturer) l.get(0);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    public Item getLatestItem(String entryId, Feed feed) throws PersistenceException {
        try {
            // Ordering by tag as a string gives numeric order only because genTag pads every
            // number to the same width.
            List l = getHibernateTemplate().find("from Item where entryId = ? and feed.id = ? and family = null ORDER BY tag desc", 
                                    new Object[] {entryId, feed.getId()});
            if (l == null || l.size() == 0) {
                return null;
            } else {
                return (Item) l.get(0);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    /**
     * No match yields null, not an empty array.
     */
    public Item[] selectItemsBySku(String sku) throws PersistenceException {
        try {
            List l = getHibernateTemplate().find("from Item where sku = ?", new Object[] {sku});
            if (l == null || l.size() == 0) {
                return null;
            } else {
                return (Item[]) l.toArray(new Item[l.size()]);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
    /**
     * No match yields null, not an empty list. Matching is exact on the stored uri, which is
     * truncated to MAX_URI_LENGTH on save.
     */
    public List<ItemComponent> selectItemComponents(String url) throws PersistenceException {
        try {
            List l = getHibernateTemplate().find("from ItemComponent where uri = ?", new Object[] {url});
            if (l == null || l.size() == 0) {
                return null;
            } else {
                return l;
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
}
