/*
 * Bean for a file component that inherits guid, tag and parent from Fingerprint. It adds link,
 * type and application data, plus the set of items that use it.
 */
package com.evrinex.fingerprint.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A file (link) of an item. One component can belong to several item versions.
 */
public class ItemComponent extends Fingerprint {
    private String uri;
    private String metadataUri;
    private String mimeType;
    private String relationship;
    private String application;
    private String applicationVersion;
    private int size;
    /**
     * The set starts empty, so getItems and addItem work on a new component without any setup;
     * setItems can still replace it with null.
     */
    private Set<Item> items = new HashSet<Item>();

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getMetadataUri() {
        return metadataUri;
    }

    public void setMetadataUri(String metadataUri) {
        this.metadataUri = metadataUri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes alter this component's set.
     */
    public Set<Item> getItems() {
        return items;
    }

    public void setItems(Set<Item> items) {
        this.items = items;
    }

    /**
     * Null is ignored; the set is recreated if it was nulled.
     */
    public void addItem(Item item) {
        if (item == null) {
            return;
        }
        if (this.items == null) {
            this.items = new HashSet<Item>();
        }
        // The HashSet keeps one of any items equal by Item's equals and hashCode, so adding a
        // duplicate leaves the set unchanged.
        this.items.add(item);
    }
}
