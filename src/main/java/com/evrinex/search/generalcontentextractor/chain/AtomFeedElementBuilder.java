package com.evrinex.search.generalcontentextractor.chain;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * this is the builder for building atom feed, all the function to build atom feed objects are here right now
 * 
 * 
 */
public class AtomFeedElementBuilder implements XMLBuilder {

    private Element feedNode; // the root node of the feed

    public AtomFeedElementBuilder() {
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#build()
     */
    public void build() {
        buildFeed();
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#getRootElement()
     */
    public Element getRootElement() {
        return feedNode;
    }

    /* (non-Javadoc)
     * @see com.evrinex.search.generalcontentextractor.chain.XMLBuilder#getXML()
     */
    public String getXML() {
        return feedNode.asXML();
    }

    /**
     * build feed
     */
    private void buildFeed() {
        feedNode = DocumentHelper.createElement("feed");
    }

}
