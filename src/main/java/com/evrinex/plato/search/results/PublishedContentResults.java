/*
 * Result container returned by PublishedContentResultFormatter: resultCount plus the hits array,
 * left at 0 and null when nothing is formatted.
 */
package com.evrinex.plato.search.results;

import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.search.engine.ISearchHit;
import com.evrinex.search.engine.result.ISearchResult;

public class PublishedContentResults implements ISearchResult {

    /** resultCount */
    public int resultCount;

    public ISearchHit[] hits;

    public Messages messages;

    public void setResultCount(final int count) {
        this.resultCount = count;
    }

}
