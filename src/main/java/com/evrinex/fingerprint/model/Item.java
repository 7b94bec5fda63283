/*
 * Model one item that belongs to a feed and may form a tree: a family item holds part items, and
 * each part points back through family. An item also holds the components attached to it, plus its
 * sku, category, manufacturer and description. The component and part sets stay null until the
 * first add.
 */
package com.evrinex.fingerprint.model;

import java.util.HashSet;
import java.util.Set;

public class Item extends Fingerprint{
    private String sku;
    private String entryId;
    private Feed feed;
    /**
     * Parent item when this item is a part, otherwise null.
     */
    private Item family;
    private Category category;
    private Manufacturer manufacturer;
    private String description;
    /**
     * Null until addItemComp first runs, so readers must check for null as well as for empty.
     */
    private Set<ItemComponent> itemComps;
    private Set<Item> parts;
    
    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }
    
    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public Item getFamily() {
        return family;
    }

    public void setFamily(Item family) {
        this.family = family;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(Manufacturer manufacturer) {
        this.manufacturer = manufacturer;
    }

    public Set<ItemComponent> getItemComps() {
        return itemComps;
    }

    public void setItemComps(Set<ItemComponent> itemComps) {
        this.itemComps = itemComps;
    }

    /**
     * Ignores null and creates the set when it is first needed.
     */
    public void addItemComp(ItemComponent ic) {
        if (ic == null) {
            return;
        }
        if (this.itemComps == null) {
            this.itemComps = new HashSet<ItemComponent>();
        }
        this.itemComps.add(ic);
    }

    /**
     * Does nothing when the component is null or no set exists yet.
     */
    public void removeItemComp(ItemComponent ic) {
        if (ic == null || this.itemComps == null) {
            return;
        }
        this.itemComps.remove(ic);
    }
    
    public Set<Item> getParts() {
        return parts;
    }

    public void setParts(Set<Item> parts) {
        this.parts = parts;
    }
    
    /**
     * Ignores null and creates the set on first use; the part's back-link to its family is set by
     * the caller.
     */
    public void addPart(Item part) {
        if (part == null) {
            return;
        }
        if (this.parts == null) {
            this.parts = new HashSet<Item>();
        }
        this.parts.add(part);
    }
    
    /**
     * Prefixes the family chain recursively, joined by ">". For example, a part with entry id "p"
     * in a family with entry id "f" gives F:f>P:p, where F and P are the Fingerprint strings of
     * the family and the part.
     */
    @Override
    public String toString() {
    	if (family != null) {
    		return family.toString() + ">" + super.toString() + ":" + entryId;
    	}
    	return super.toString() + ":" + entryId;
    }
    
}
