/*
 * Turns an Entry into a dom4j "entry" element for Atom output. build must run before getXML or
 * getRootElement, because only buildEntry creates the root that the other steps add children to.
 * The calls in build fix the child order: title, author, id, updated, summary, category, links,
 * content. Each step reads one part of the entry and adds nothing when that part is null, except
 * the thumbnail links, which are iterated without a null check. getRootElement hands the element
 * to builders such as AtomXMLBuilder, which attach it under a feed.
 */
package com.evrinex.search.generalcontentextractor.chain;

import com.evrinex.seek.common.entry.Category;
import com.evrinex.seek.common.entry.Content;
import com.evrinex.seek.common.entry.Entry;
import com.evrinex.seek.common.entry.Link;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * this is the builder for building atom entry, all the function to build atom entry objects are here right now
 * 
 * 
 */
public class AtomEntryElementBuilder implements XMLBuilder {

    /**
     * Null until build runs; every later build step adds its children here.
     */
    private Element entryNode; // the root node of the entry

    private Entry entry;

    /**
     * @param entry the entry used to create xml
     */
    public AtomEntryElementBuilder(Entry entry) {
        this.entry = entry;
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#build()
     */
    public void build() {

        // Must come first, since every later step calls addElement on entryNode and would throw a
        // NullPointerException while it is null.
        buildEntry();
        buildTitle();
        buildAuthor();
        buildId();
        buildUpdateTime();
        buildSummary();
        buildCategory();
        buildLink();
        buildContent();

    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#getXML()
     */
    public String getXML() {
        // Throws a NullPointerException if build has not yet run.
        return entryNode.asXML();
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#getRootElement()
     */
    public Element getRootElement() {
        return entryNode;
    }

    private void buildSummary() {
        if (entry.getSummary() != null) {
            Element summaryNode = entryNode.addElement("summary");
            summaryNode.setText(entry.getSummary());
        }
    }

    /**
     * build entry element
     */
    private void buildEntry() {
        entryNode = DocumentHelper.createElement("entry");
    }

    /**
     * build title
     */
    private void buildTitle() {
        if (entry.getTitle() != null) {

            Element titleNode = entryNode.addElement("title");

            titleNode.setText(entry.getTitle());
        }
    }

    private void buildAuthor() {
        // All names go under one author element, so two authors give one author with two name
        // children, not two author elements.
        if (entry.getAuthors() != null && !entry.getAuthors().isEmpty()) {

            Element authorNode = entryNode.addElement("author");
            Iterator i = entry.getAuthors().iterator();

            while (i.hasNext()) {
                Element name = authorNode.addElement("name");
                // The authors collection is raw, so each item is cast to String; an item of any
                // other type throws ClassCastException.
                name.setText((String) i.next());
            }
        }
    }

    private void buildId() {
        if (entry.getId() != null) {

            Element idNode = entryNode.addElement("id");

            idNode.setText(entry.getId());
        }
    }

    /**
     * build the update time
     */
    private void buildUpdateTime() {
        if (entry.getUdpated() != null) {

            Element updateTimeNode = entryNode.addElement("updated");

            // Uses the toString form of whatever getUdpated returns, with no separate date
            // formatting.
            updateTimeNode.setText(entry.getUdpated().toString());
        }
    }

    /**
     * build the links
     */
    private void buildLink() {

        // add original dwf to link
        Link dwgLink = entry.getDwfLink();

        // The type attribute holds the constant name of the link's relationship enum, and href is
        // copied as is.
        if (dwgLink != null) {
            Element linkNode = entryNode.addElement("link");
            linkNode.addAttribute("type", dwgLink.getRelationship().name());
            linkNode.addAttribute("href", dwgLink.getHref());
        }

        // add thumbnail links
        Collection<Link> thumbnailLinks = entry.getThumbnailLinks();
        // The collection itself is not null-checked, unlike the dwf and web links; null items
        // inside it are skipped.
        for (Link thumbnailLink : thumbnailLinks) {
            if (thumbnailLink != null) {
                Element linkNode = entryNode.addElement("link");
                linkNode.addAttribute("type", thumbnailLink.getRelationship().name());
                linkNode.addAttribute("href", thumbnailLink.getHref());
            }
        }

        // add web link
        Link webLink = entry.getWebLink();

        if (webLink != null) {
            Element linkNode = entryNode.addElement("link");
            linkNode.addAttribute("type", webLink.getRelationship().name());
            linkNode.addAttribute("href", webLink.getHref());
        }

    }

    /**
     * build category element
     */
    protected void buildCategory() {
        Map<String, Category> categories = entry.getCategories();
        // A non-null but empty map still yields an empty category element; otherwise each category
        // adds one term holding its id.
        if (categories != null) {
            Element categoryNode = entryNode.addElement("category");
            for (Iterator<Category> iter = categories.values().iterator(); iter.hasNext();) {
                Element termNode = categoryNode.addElement("term");
                termNode.setText(iter.next().getId());
            }
        }
    }

    /**
     * build the content elements
     */
    protected void buildContent() {
        Collection<Content> contents = entry.getContents();
        if (contents != null) {
            for (Iterator<Content> iter = contents.iterator(); iter.hasNext();) {
                Content content = iter.next();
                Element contentNode = entryNode.addElement("content");

                // The type is the Content.Type constant name, such as TEXT or HTML, and "xml:lang"
                // is passed to dom4j as a qualified attribute name.
                contentNode.addAttribute("type", content.getType().name());
                contentNode.addAttribute("xml:lang", content.getLang());
                contentNode.setText(content.getContent());

            }
        }
    }

}
