/*
 * Persistable bean for an item category, holding a numeric id, a separate string categoryId, term,
 * scheme and label. It has only plain getters and setters, with no lookup or checks.
 */
package com.evrinex.fingerprint.model;

/**
 * The category of an item, looked up by term and scheme.
 */
public class Category implements Persistable {
    /**
     * Long rather than long, so the id can be null.
     */
    private Long id;
    private String categoryId;
    private String term;
    private String scheme;
    private String label;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
