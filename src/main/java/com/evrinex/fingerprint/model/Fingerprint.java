package com.evrinex.fingerprint.model;

import java.util.Date;

/**
 * Base of the versioned fingerprint beans. A version is named by guid and tag; a later version
 * keeps the guid, takes the next tag and points to the version before it through parent.
 */
public class Fingerprint implements Persistable {
    private Long id;
    private String guid;
    private String tag;
    private String title;
    private String authors;
    private Date createdDate;
    private Fingerprint parent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthors() {
        return authors;
    }

    public void setAuthors(String authors) {
        this.authors = authors;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Fingerprint getParent() {
        return parent;
    }

    public void setParent(Fingerprint parent) {
        this.parent = parent;
    }

    /**
     * guid and tag, e.g. "g1:A000000001".
     */
    @Override
    public String toString() {
        return guid + ":" + tag;
    }
}
