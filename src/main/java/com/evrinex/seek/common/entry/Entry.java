/*
 * Represents one Atom entry, optionally wrapped in a feed, that can be read from and written to
 * XML; accessors that touch a field first call the inherited conditionallyUnmarshall. unmarshall
 * walks the entry's child elements, filling plain fields from Atom elements and building Source,
 * Link, Category, Content, Part, Family and EntryProperties objects from their inner XML, while
 * partatom children supply the lighthouse flag, the tags and the item. Links pass through addLink,
 * which also sorts design, thumbnail and web links into their own fields. marshall writes the same
 * structure back, but only when the inherited marshall reports that it did not write the entry.
 */
package com.evrinex.seek.common.entry;

import com.evrinex.framework.util.DateUtil;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.xml.XMLReader;
import com.evrinex.framework.xml.XMLUtil;
import com.evrinex.framework.xml.XMLWriter;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

public class Entry extends LazyMarshalled {

    private static final Logger LOGGER = Logger.getLogger(Entry.class);


    private String id;
    private Feed feed;
    private String feedId;
    private String rights;
    private String summary;
    private String title;
    /**
     * Parsed from updatedString during unmarshall. marshall writes only updatedString, so a date
     * set through setUdpated alone is not written out.
     */
    private Date udpated;
    private String updatedString;
    /**
     * As with the updated pair, marshall writes only publishedString.
     */
    private Date published;
    private String publishedString;
    /**
     * When filled by addLink, dwfLink, thumbnailLinks and webLink point at links that are also in
     * links, and marshall writes them only through links.
     */
    private Link dwfLink;
    private String tags;
    private List<Link> thumbnailLinks;
    private Link webLink;
    /**
     * Holds either a Part or a Family; whichever of the two elements comes last in the XML
     * replaces the other.
     */
    private Item item; 
    /**
     * Written only when true and left false when the element is missing, so false round-trips as
     * an absent element.
     */
    private boolean isLighthouse = false;

    /**
     * The add methods create HashSets, so entries that are equal collapse to one and marshall
     * writes them in set iteration order, not document order.
     */
    private Collection<String> authors;
    private Collection<String> contributors;
    /**
     * Keyed by category term, so a later category with the same term replaces the earlier one.
     */
    private Map<String, Category> categories;
    private Collection<Content> contents;
    private Collection<Link> links;
    private EntryProperties entryProperties;
    private Source source;

    public Entry() {
    }

    public Entry(String xmlBlock) {
        super(xmlBlock);
    }

    @Override
    public boolean unmarshall(XMLReader xmlReader) {
        try {
            // event types: 0 = start document, 2 = start tag, 3 = end tag
            if ((xmlReader.getEventType() == XmlPullParser.START_DOCUMENT
                    || xmlReader.getEventType() == XmlPullParser.START_TAG) && "feed".equalsIgnoreCase(xmlReader.getName())
                    && "http://www.w3.org/2005/Atom".equals(xmlReader.getNamespace())) {
                // The feed wrapper is read first. The entry check below then runs on wherever
                // Feed's unmarshall leaves the reader.
                feed = new Feed();
                feed.unmarshall(xmlReader);
            }

            if ((xmlReader.getEventType() == XmlPullParser.START_DOCUMENT 
                    || xmlReader.getEventType() == XmlPullParser.START_TAG)
                    && "entry".equalsIgnoreCase(xmlReader.getName()) && "http://www.w3.org/2005/Atom".equals(xmlReader.getNamespace())) {
                // Each pass moves to the next child start tag, and the loop ends at the entry's
                // own end tag.
                while (xmlReader.nextTag() != XmlPullParser.END_TAG) {
                    if (xmlReader.getNamespace().equals("http://www.w3.org/2005/Atom")) {
                        if (xmlReader.isElement("id")) {
                            id = StringUtil.trim(xmlReader.getText());
                        } else if (xmlReader.isElement("rights")) {
                            rights = StringUtil.trim(xmlReader.getText());
                        } else if (xmlReader.isElement("summary")) {
                            summary = StringUtil.trim(xmlReader.getText());
                        } else if (xmlReader.isElement("title")) {
                            title = StringUtil.trim(xmlReader.getText());
                        } else if (xmlReader.isElement("updated")) {
                            updatedString = StringUtil.trim(xmlReader.getText());
                            // The raw text and its parsed Date are both kept, so marshall can
                            // write back the exact string that was read.
                            udpated = DateUtil.getDate(updatedString);
                        } else if (xmlReader.isElement("published")) {
                            publishedString = StringUtil.trim(xmlReader.getText());
                            published = DateUtil.getDate(publishedString);
                        } else if (xmlReader.isElement("source")) {
                            source = new Source(xmlReader.getInnerXml());
                        } else if (xmlReader.isElement("link")) {
                            Link link = new Link(xmlReader.getInnerXml());
                            // Links without an href are logged and dropped, so every parsed link
                            // that reaches addLink and updateLinks has an href.
                            if(!StringUtil.isEmpty(link.getHref())) {
                                addLink(link);
                            } else {
                                LOGGER.warn("hRef is null. Entry id is: '"+id+"'.");
                            }                                
                        } else if (xmlReader.isElement("author")) {
                            // All name children of one author element go into the shared authors
                            // set, and names from several author elements merge there too;
                            // marshall writes them back under a single author element.
                            while (xmlReader.nextTag() != XmlPullParser.END_TAG) {
                                if (xmlReader.isElement("name", "http://www.w3.org/2005/Atom")) {
                                    addAuthor(StringUtil.trim(xmlReader.getText()));
                                }
                                if (xmlReader.getEventType() != XmlPullParser.END_TAG) {
                                    xmlReader.nextTag();
                                }
                            }
                        } else if (xmlReader.isElement("contributor")) {
                            // A contributor's whole text is taken as one name, unlike author,
                            // whose name children are read; marshall writes contributors back the
                            // same flat way.
                            addContributor(StringUtil.trim(xmlReader.getText()));
                        } else if (xmlReader.isElement("category")) {
                            Category category = new Category(xmlReader.getInnerXml());
                            // Goes through addCategory keyed by term, so a category with a
                            // repeated term replaces the earlier one.
                            addCategory(category.getTerm(), category);
                        } else if (xmlReader.isElement("content")) {
                            addContent(new Content(xmlReader.getInnerXml()));
                        } else {
                            xmlReader.skip();
                        }
                    } else if (xmlReader.getNamespace().equals("urn:schemas-autodesk-com:partatom")) {
                        if (xmlReader.isElement("is-lighthouse")) {
                            // Boolean.valueOf gives true only for "true" in any case; any other
                            // text or null gives false.
                            isLighthouse  = Boolean.valueOf(StringUtil.trim(xmlReader.getText()));
                        } else if (xmlReader.isElement("tags")) {
                            tags = StringUtil.trim(xmlReader.getText());                        
                        }
                        else if (xmlReader.isElement("part")) {
                            // part and family share the item field, so a later element replaces an
                            // earlier one.
                            item = new Part(xmlReader.getInnerXml());
                        }
                        else if (xmlReader.isElement("family")) {
                            item = new Family(xmlReader.getInnerXml());
                        }
                        else if (xmlReader.isElement("properties")) {
                            entryProperties = new EntryProperties(xmlReader.getInnerXml());
                        } else {
                            xmlReader.skip();
                        }
                    } else {
                        // Children in any other namespace are skipped whole.
                        xmlReader.skip();
                    }
                    // Advances only when the handler has not already stopped on an end tag, so the
                    // next pass of the loop starts after this child.
                    if (xmlReader.getEventType() != XmlPullParser.END_TAG) {
                        xmlReader.nextTag();
                    }
                }
                // Returns true once the entry's end tag is reached, even when a child such as
                // Content has logged its own parse failure.
                return true;
            } else {
                // Reached when the reader is neither at a document start nor at a start tag for an
                // Atom entry; the event, name and namespace are logged to show where it stood.
                LOGGER.debug("Entry did not get unmarshalled:");
                LOGGER.debug("xmlReader.getEventType(): "+xmlReader.getEventType());
                LOGGER.debug("xmlReader.getName(): "+xmlReader.getName());
                LOGGER.debug("xmlReader.getNamespace(): "+xmlReader.getNamespace());
            }

        } catch (Exception e) {
            // Any exception, including one from a child parser, ends parsing with false, and
            // fields that were already read stay set.
            LOGGER.error("Unmarshalling exception.", e);
        }
        return false;
    }

    @Override
    public boolean marshall(XMLWriter outxml) {
        // Fields are written only when the inherited marshall returns false; a true result skips
        // all of this and returns true.
        if (!super.marshall(outxml)) {
            try {
                // The feed element is written before the entry start tag and closed by the extra
                // endTag after the entry, so the entry nests inside the feed.
                if (getFeed() != null) {
                    getFeed().marshall(outxml);
                }

                outxml.startTag("http://www.w3.org/2005/Atom", "entry");

                XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "id", getId());
                XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "rights", getRights());
                // is-lighthouse is written only when true, which matches unmarshall leaving the
                // flag false when the element is absent.
                if(isLighthouse()) {
                    XMLUtil.simpleXMLWriterTag(outxml, "urn:schemas-autodesk-com:partatom", "is-lighthouse", "true");
                }
                XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "summary", getSummary());
                XMLUtil.simpleXMLWriterTag(outxml, "urn:schemas-autodesk-com:partatom", "tags", getTags());
                XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "title", getTitle());
                XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "updated", getUpdatedString());
                XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "published", getPublishedString());

                if (authors != null && !authors.isEmpty()) {
                    // All author names go inside one author element as repeated name children.
                    outxml.startTag("http://www.w3.org/2005/Atom", "author");

                    for (String author : authors) {
                        XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "name", author);
                    }

                    outxml.endTag();
                }

                if (contributors != null && !contributors.isEmpty()) {
                    for (String contributor : contributors) {
                        XMLUtil.simpleXMLWriterTag(outxml, "http://www.w3.org/2005/Atom", "contributor", contributor);
                    }
                }

                // Every category in the map is written, primitive and normalized alike.
                if (categories != null && !categories.isEmpty()) {
                    Collection<Category> primitiveCategories = categories.values();
                    for (Category category : primitiveCategories) {
                        category.marshall(outxml);
                    }
                }

                if (contents != null && !contents.isEmpty()) {
                    for (Content content : contents) {
                        content.marshall(outxml);
                    }
                }

                if (links != null && !links.isEmpty()) {
                    for (Link link : links) { 
                        link.marshall(outxml);
                    }
                }
                
                if(entryProperties != null){
                    entryProperties.marshall(outxml);
                }
                
                outxml.flush();
                
                if (source != null) {
                    source.marshall(outxml); 
                }

                outxml.flush();

                // The item is written last, just before the entry's end tag.
                if (item != null) {
                    item.marshall(outxml);
                }

                outxml.endTag();

                // Closes the feed opened at the start; this pairing needs getFeed to return the
                // same non-null value at both points.
                if (getFeed() != null) {
                    outxml.endTag();
                }
            } catch (IOException e) {
                LOGGER.warn("Marshalling exception. entry id:'"+getId()+"'.", e);
                return false;
            }
        }

        return true;
    }

    public String getId() {
        conditionallyUnmarshall();
        return id;
    }

    /**
     * Setters call conditionallyUnmarshall before assigning, in the same order as the getters.
     */
    public void setId(String id) {
        conditionallyUnmarshall();
        this.id = id;
    }

    public Feed getFeed() {
        conditionallyUnmarshall();
        return feed;
    }

    public void setFeed(Feed feed) {
        conditionallyUnmarshall();
        // A null feed clears only feed and leaves feedId as it was; a non-null feed overwrites
        // feedId with its id.
        if (feed != null) {
            this.feedId = feed.getId();
        }
        this.feed = feed;
    }

    public String getFeedId() {
        conditionallyUnmarshall();
        return feedId;
    }

    public void setFeedId(String feedId) {
        conditionallyUnmarshall();
        this.feedId = feedId;
    }

    public String getRights() {
        conditionallyUnmarshall();
        return rights;
    }

    public void setRights(String rights) {
        conditionallyUnmarshall();
        this.rights = rights;
    }

    public String getSummary() {
        conditionallyUnmarshall();
        return summary;
    }

    public void setSummary(String summary) {
        conditionallyUnmarshall();
        this.summary = summary;
    }

    public String getTitle() {
        conditionallyUnmarshall();
        return title;
    }

    public void setTitle(String title) {
        conditionallyUnmarshall();
        this.title = title;
    }

    public Date getUdpated() {
        conditionallyUnmarshall();
        return udpated;
    }

    /**
     * Needs udpated to be set; with a null date the getTime call throws NullPointerException.
     */
    public long getUpdatedLong() {
        conditionallyUnmarshall();
        return udpated.getTime();
    }

    public void setUdpated(Date udpated) {
        conditionallyUnmarshall();
        this.udpated = udpated;
    }

    public String getUpdatedString() {
        conditionallyUnmarshall();
        return updatedString;
    }

    public void setUpdatedString(String updatedString) {
        conditionallyUnmarshall();
        this.updatedString = updatedString;
    }

    public Link getDwfLink() {
        conditionallyUnmarshall();
        return dwfLink;
    }

    public void setDwfLink(Link dwfLink) {
        conditionallyUnmarshall();
        this.dwfLink = dwfLink;
    }

    public List<Link> getThumbnailLinks() {
        conditionallyUnmarshall();
        return thumbnailLinks;
    }

    public void setThumbnailLinks(List<Link> thumbnailLinks) {
        conditionallyUnmarshall();
        this.thumbnailLinks = thumbnailLinks;
    }

    public void addThumbnailLink(Link link) {
        conditionallyUnmarshall();
        // The list is created on first use and keeps insertion order, unlike the set-based
        // collections.
        if (thumbnailLinks == null) {
            thumbnailLinks = new ArrayList<Link>();
        }
        thumbnailLinks.add(link);
    }

    public Link getWebLink() {
        conditionallyUnmarshall();
        return webLink;
    }

    public void setWebLink(Link webLink) {
        conditionallyUnmarshall();
        this.webLink = webLink;
    }

    public Item getItem() {
        conditionallyUnmarshall();
        return item;
    }

    public void setItem(Item item) {
        conditionallyUnmarshall();
        this.item = item;
    }

    /**
     * Returns null both when no item is set and when the item is a Part.
     */
    public Family getFamily() {
        Item item = getItem();
        if(item instanceof Family) {
            return (Family)item;
        }
        else {
            return null;
        }
    }

    public Part getPart() {
        Item item = getItem();
        if(item instanceof Part) {
            return (Part)item;
        }
        else {
            return null;
        }
    }

    public Collection<String> getAuthors() {
        conditionallyUnmarshall();
        return authors;
    }

    public void addAuthor(String author) {
        conditionallyUnmarshall();
        if (authors == null) {
            authors = new HashSet<String>();
        }
        authors.add(author);
    }

    public void setAuthors(Collection<String> authors) {
        conditionallyUnmarshall();
        this.authors = authors;
    }

    public Collection<String> getContributors() {
        conditionallyUnmarshall();
        return contributors;
    }

    public void addContributor(String contributor) {
        conditionallyUnmarshall();
        if (contributors == null) {
            contributors = new HashSet<String>();
        }
        contributors.add(contributor);
    }

    public void setContributors(Collection<String> contributors) {
        conditionallyUnmarshall();
        this.contributors = contributors;
    }

    public Map<String, Category> getCategories() {
        conditionallyUnmarshall();
        return categories;
    }

    public void addCategory(String term, Category category) {
        conditionallyUnmarshall();
        // The map is created on first add; a repeated term replaces the stored category.
        if (categories == null) {
            categories = new HashMap<String, Category>();
        }
        categories.put(term, category);
    }

    /**
     * Returns null for a missing or empty map, otherwise a new set, which may be empty. A category
     * is dropped only when it is null, or when its scheme equals the canonical taxonomy name
     * ignoring case and its id is empty or starts with that name plus a dot; an id of that name
     * plus ".x" with no scheme is therefore kept.
     */
    public Collection<Category> getPrimitiveCategories() {
        Map<String, Category> mapCategories = getCategories();
        if (mapCategories == null || mapCategories.isEmpty())
            return null;

        Collection<Category> categories = new HashSet<Category>();
        for (Category category : mapCategories.values()) {
            if (category != null
                    && ((!StringUtil.isEmpty(category.getId()) && !category.getId().startsWith(TaxonomyUtil.CANONICAL_TAXONOMY_NAME + "."))
                            || (!StringUtil.isEmpty(category.getScheme()) && !category.getScheme().equalsIgnoreCase(
                            TaxonomyUtil.CANONICAL_TAXONOMY_NAME)) || StringUtil.isEmpty(category.getScheme()))) {
                categories.add(category);
            }
        }

        return categories;
    }

    /**
     * Keeps categories whose id starts with the canonical taxonomy name, matched case-sensitively,
     * with no dot required and the scheme ignored. An id of that name plus ".x" with no scheme is
     * therefore returned both here and by getPrimitiveCategories.
     */
    public Collection<Category> getNormalizedCategories() {
        Map<String, Category> mapCategories = getCategories();
        if (mapCategories == null || mapCategories.isEmpty())
            return null;

        Collection<Category> categories = new HashSet<Category>();
        for (Category category : mapCategories.values()) {
            if (category == null || category.getId() == null || !category.getId().startsWith(TaxonomyUtil.CANONICAL_TAXONOMY_NAME)) {
                continue;
            }

            categories.add(category);
        }

        return categories;
    }

    public void setCategories(Map<String, Category> categories) {
        conditionallyUnmarshall();
        this.categories = categories;
    }

    public Collection<Content> getContents() {
        conditionallyUnmarshall();
        return contents;
    }

    public void addContent(Content content) {
        conditionallyUnmarshall();
        if (contents == null) {
            contents = new HashSet<Content>();
        }
        contents.add(content);
    }

    public void setContents(Collection<Content> contents) {
        conditionallyUnmarshall();
        this.contents = contents;
    }

    public Collection<Link> getLinks() {
        conditionallyUnmarshall();

        return links;
    }

    public void setLinks(Collection<Link> links) {
        conditionallyUnmarshall();
        this.links = links;
    }

    public void addLink(Link link) {
        conditionallyUnmarshall();
        if (links == null) {
            links = new HashSet<Link>();
        }
        // updateLinks runs before the link joins the set, so a design, thumbnail or web link is
        // both classified and kept in links.
        updateLinks(link);

        links.add(link);
    }

    public Date getPublished() {
        conditionallyUnmarshall();
        return published;
    }

    public void setPublished(Date published) {
        conditionallyUnmarshall();
        this.published = published;
    }

    public String getPublishedString() {
        conditionallyUnmarshall();
        return publishedString;
    }

    public void setPublishedString(String publishedString) {
        conditionallyUnmarshall();
        this.publishedString = publishedString;
    }

    public boolean isLighthouse() {
        conditionallyUnmarshall();
        return isLighthouse;
    }

    public void setLighthouse(boolean isLighthouse) {
        conditionallyUnmarshall();
        this.isLighthouse = isLighthouse;
    }

    public String getTags() {
        conditionallyUnmarshall();
        return tags;
    }

    public void setTags(String tags) {
        conditionallyUnmarshall();
        this.tags = tags;
    }

    public EntryProperties getEntryProperties() {
        conditionallyUnmarshall();
        return entryProperties;
    }

    public void setEntryProperties(EntryProperties entryProperties) {
        conditionallyUnmarshall();
        this.entryProperties = entryProperties;
    }

    public Source getSource() {
        conditionallyUnmarshall();
        return source;
    }

    public void setSource(Source source) {
        conditionallyUnmarshall();
        this.source = source;
    }

    private void updateLinks(Link link) {
        // Links with no relationship are kept only in links. A DESIGN link becomes the dwf link
        // when its href ends in dwf in any case, for example "model.DWF". A later match replaces
        // an earlier one, as with WEB links, while each THUMB link is appended.
        if (link == null || link.getRelationship() == null)
            return;

        switch (link.getRelationship()) {
        case DESIGN:
            if (link.getHref().toLowerCase().endsWith("dwf")) {
                dwfLink = link;
            }
            break;
        case THUMB:
            addThumbnailLink(link);
            break;
        case WEB:
            webLink = link;
            break;
        default:
            break;
        }
    }
}
