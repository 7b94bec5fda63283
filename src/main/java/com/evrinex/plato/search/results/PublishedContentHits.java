/*
 * Extends SearchHits with the fields the published-content formatter fills for each entry: status
 * date, provider, category, product details and validation messages.
 */
package com.evrinex.plato.search.results;

import com.evrinex.search.common.index.XMLIndexMarshaller;
import com.evrinex.search.engine.result.SearchHits;

@SuppressWarnings("unused")
public class PublishedContentHits extends SearchHits {

    public String status;

    public String providedBy;

    public String family;

    public boolean isGrayedOut;

    public String manufacturerProductNumber;

    public String manufacturerProductLine;

    public String categoryId;

    public String categoryLabel;

    public String categoryScheme;

    public String categoryTerm;

    public String messages;


    /**
     * Prints the XML form of an empty hit, showing how XMLIndexMarshaller lays out these fields.
     */
    public static void main(String[] argv) {
        PublishedContentHits hits = new PublishedContentHits();
        System.out.println(XMLIndexMarshaller.getInstance().toXML(hits));

    }
}
