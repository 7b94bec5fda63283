package com.evrinex.search.generalcontentextractor.chain;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * this is the builder for building atom, all the function to build atom objects are here right now
 * 
 * 
 */
public class AtomXMLBuilder implements XMLBuilder {

    private Collection<XMLBuilder> entryBuilders;

    private XMLBuilder feedBuilder;

    private Document doc = DocumentHelper.createDocument(); // dom4j document
                                                            // necessary for
                                                            // creating documents

    /**
     * the constructor for the builder
     * 
     * @param feedBuilder the builder for the feed
     * @param entryBuilders the builder for the entries
     */
    public AtomXMLBuilder(XMLBuilder feedBuilder, Collection<XMLBuilder> entryBuilders) {
        this.entryBuilders = entryBuilders;
        this.feedBuilder = feedBuilder;
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#build()
     */
    public void build() {
        // feed is build before this builder is called
        if (feedBuilder != null) {

            Element feedNode = feedBuilder.getRootElement();

            doc.add(feedNode);

            Iterator<XMLBuilder> iter = entryBuilders.iterator();
            while (iter.hasNext()) {
                feedNode.add(iter.next().getRootElement());
            }
        } else {
            doc.add(entryBuilders.iterator().next().getRootElement());
        }
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#getXML()
     */
    public String getXML() {
        return doc.asXML();
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#getRootElement()
     */
    public Element getRootElement() {

        if (feedBuilder != null) {
            return feedBuilder.getRootElement();
        } else {
            return entryBuilders.iterator().next().getRootElement();
        }
    }

}
