/*
 * Provides the version tag and guid generators used by the Hibernate DAO, and the null-safe
 * equality checks it uses to decide whether incoming feeds, items, parts and components match
 * stored ones. Equality is built up field by field from isBasicSame, the null-safe equals. Each
 * entity check adds its own fields to the shared fingerprint fields, authors and title. The
 * collection checks compare by count and then look for a matching element for each entry, so order
 * does not matter.
 */
package com.evrinex.fingerprint.persistence;

import com.evrinex.fingerprint.model.Category;
import com.evrinex.fingerprint.model.Feed;
import com.evrinex.fingerprint.model.Fingerprint;
import com.evrinex.fingerprint.model.Item;
import com.evrinex.fingerprint.model.ItemComponent;
import com.evrinex.fingerprint.model.Manufacturer;

import java.util.Collection;
import java.util.UUID;

public class PersistenceUtils {
    /**
     * A tag is GROUP_TAG followed by a zero-padded number, TAG_LENGTH characters in all. Both
     * fields are public and non-final, and every tag parse and build reads them.
     */
    public static int TAG_LENGTH = 10;
    public static String GROUP_TAG = "A";
    
    /**
     * The numeric part after the prefix is parsed and incremented: null gives "A000000001", and
     * "A000000041" gives "A000000042". A suffix that is not numeric throws NumberFormatException.
     */
    public static String nextTag(String cur) {
        int num = 0;
        if (cur != null) {
            num = Integer.parseInt(cur.substring(GROUP_TAG.length()));
        }
        return genTag(num + 1);
    }
    private static String genTag(int num) {
        StringBuilder tag = new StringBuilder(GROUP_TAG);
        String sNum = Integer.toString(num);
        // For 42, zeroLen is 10 - 1 - 2 = 7, giving "A000000042". Numbers with more than nine
        // digits get no padding and produce longer tags.
        int zeroLen = TAG_LENGTH - GROUP_TAG.length() - sNum.length();
        for (int i = 0; i < zeroLen; i++) {
            tag.append('0');
        }
        tag.append(sNum);
        return tag.toString();
    }
    public static String genGuid() {
        return UUID.randomUUID().toString();
    }
    
    /**
     * Two nulls are equal, null never equals a non-null value, and everything else defers to
     * equals.
     */
    public static boolean isBasicSame(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null && o2 != null) {
            return false;
        }
        if (o1 != null && o2 == null) {
            return false;
        }
        
        return o1.equals(o2);
    }
    
    /**
     * Only authors and title are compared; guid, tag and dates are ignored, so a stored row can
     * equal an unsaved one.
     */
    public static boolean isFingerprintSame(Fingerprint fp1, Fingerprint fp2) {
        if (fp1 == fp2) {
            return true;
        }
        if (fp1 == null && fp2 != null) {
            return false;
        }
        if (fp1 != null && fp2 == null) {
            return false;
        }
        return isBasicSame(fp1.getAuthors(), fp2.getAuthors()) &&
                isBasicSame(fp1.getTitle(), fp2.getTitle());
    }
    
    public static boolean isFeedSame(Feed f1, Feed f2) {
        if (f1 == f2) {
            return true;
        }
        if (f1 == null && f2 != null) {
            return false;
        }
        if (f1 != null && f2 == null) {
            return false;
        }
        return isFingerprintSame(f1, f2) &&
                isBasicSame(f1.getFeedId(), f2.getFeedId());
    }
    
    /**
     * Item fields are compared, including category and manufacturer, but not components or parts;
     * callers check those separately.
     */
    public static boolean isItemSame(Item item1, Item item2) {
        return isFingerprintSame(item1, item2) &&
                isBasicSame(item1.getEntryId(), item2.getEntryId()) &&
                isBasicSame(item1.getSku(), item2.getSku()) &&
                isBasicSame(item1.getDescription(), item2.getDescription()) &&
                PersistenceUtils.isCategorySame(item1.getCategory(), item2.getCategory()) &&
                PersistenceUtils.isManufacturerSame(item1.getManufacturer(), item2.getManufacturer());
    }
    
    /**
     * Null and empty count as the same here. After the size check, each part in parts1 needs some
     * equal part in parts2, but the matching is not one-to-one.
     */
    public static boolean isPartsSame(Collection<Item> parts1, Collection<Item> parts2) {
        if (parts1 != null && parts1.size() == 0) {
            parts1 = null;
        }
        if (parts2 != null && parts2.size() == 0) {
            parts2 = null;
        }
        if (parts1 == parts2) {
            return true;
        }
        if (parts1 == null && parts2 != null) {
            return false;
        }
        if (parts2 == null && parts1 != null) {
            return false;
        }
        if (parts1.size() != parts2.size()) {
            return false;
        }
        boolean found;
        for (Item i1 : parts1) {
            found = false;
            for (Item i2 : parts2) {
                if (isItemSame(i1, i2)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean isManufacturerSame(Manufacturer m1, Manufacturer m2) {
        if (m1 == m2) {
            return true;
        }
        if (m1 == null && m2 != null) {
            return false;
        }
        if (m1 != null && m2 == null) {
            return false;
        }
        return isBasicSame(m1.getUrl(), m2.getUrl()) &&
                isBasicSame(m1.getName(), m2.getName());
    }

    /**
     * The label is not compared, only categoryId, scheme and term.
     */
    private static boolean isCategorySame(Category c1, Category c2) {
        if (c1 == c2) {
            return true;
        }
        if (c1 == null && c2 != null) {
            return false;
        }
        if (c1 != null && c2 == null) {
            return false;
        }
        return isBasicSame(c1.getCategoryId(), c2.getCategoryId()) &&
                isBasicSame(c1.getScheme(), c2.getScheme()) &&
                isBasicSame(c1.getTerm(), c2.getTerm());
    }
    

    public static boolean isItemComponentSame(ItemComponent ic1, ItemComponent ic2) {
        if (ic1 == ic2) {
            return true;
        }
        if (ic1 == null && ic2 != null) {
            return false;
        }
        if (ic1 != null && ic2 == null) {
            return false;
        }
        
        return isFingerprintSame(ic1, ic2) && 
                isBasicSame(ic1.getUri(), ic2.getUri()) &&
                isBasicSame(ic1.getApplication(), ic2.getApplication()) &&
                isBasicSame(ic1.getApplicationVersion(), ic2.getApplicationVersion()) &&
                isBasicSame(ic1.getMetadataUri(), ic2.getMetadataUri()) &&
                isBasicSame(ic1.getMimeType(), ic2.getMimeType()) &&
                isBasicSame(ic1.getRelationship(), ic2.getRelationship());
    }
    
    /**
     * Identify if two sets are same.
     * @param itemComps1
     * @param itemComps2
     * @return
     */
    public static boolean isItemCompsSame(Collection<ItemComponent> itemComps1, Collection<ItemComponent> itemComps2) {
        // Unlike isPartsSame, null and an empty collection are not treated as equal here.
        if (itemComps1 == null && itemComps2 == null) {
            return true;
        }
        if (itemComps1 == null && itemComps2 != null) {
            return false;
        }
        if (itemComps2 == null && itemComps1 != null) {
            return false;
        }
        if (itemComps2.size() != itemComps1.size()) {
            return false;
        }
        // Each component of itemComps2 must have an equal one in itemComps1. With equal sizes this
        // is the only containment check made.
        for (ItemComponent ic2 : itemComps2) {
            if (findSameItemComponent(itemComps1, ic2) == null) {
                return false;
            }
        }
        return true;
    }
    /**
     * Find same component in collection.
     * @param selected
     * @param candidate
     * @return
     */
    public static ItemComponent findSameItemComponent(Collection<ItemComponent> selected, ItemComponent candidate) {
        // The first equal component in iteration order is returned. A null or empty collection, or
        // a null candidate, gives null.
        if (selected == null || selected.size() == 0) {
            return null;
        } else if (candidate == null) {
            return null;
        }
        
        for (ItemComponent ic : selected) {
            if (PersistenceUtils.isItemComponentSame(ic, candidate)) {
                return ic;
            }
        }
        return null;
    }
}
