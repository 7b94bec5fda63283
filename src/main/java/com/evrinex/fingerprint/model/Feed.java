/*
 * Model a feed that owns a set of items and carries its own feed id and description, on top of the
 * Fingerprint fields. Items are added one at a time through addItem, which skips nulls and
 * restores the set if it was cleared to null.
 */
package com.evrinex.fingerprint.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The Feed is a collection of model entries.  
 */
public class Feed extends Fingerprint{
    /**
     * Starts as an empty set; transient leaves it out of Java serialization.
     */
    private transient Set<Item> items = new HashSet<Item>();
	private String feedId;
    private String description;


    public Set<Item> getItems() {
        return items;
    }

    public void setItems(Set<Item> items) {
        this.items = items;
    }
    
    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedid) {
        this.feedId = feedid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }
    
    /**
     * Ignores null. Recreates the set if setItems left it null, so adding always works after the
     * set is replaced.
     */
    public void addItem(Item item) {
        if (item == null) {
            return;
        }
        if (this.items == null) {
            this.items = new HashSet<Item>();
        }
        this.items.add(item);
    }
}
