/*
 * Persistable bean for a manufacturer with an id, name and url, set through plain setters without
 * checks.
 */
package com.evrinex.fingerprint.model;

/**
 * The manufacturer of an item, looked up by name.
 */
public class Manufacturer implements Persistable {
    private Long id;
    private String name;
    private String url;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
