/*
 * Carries a result count and an array of SearchHits as public fields.
 */
package com.evrinex.plato.search.results;

import com.evrinex.search.engine.result.SearchHits;

public class ContentResults {

    /** resultCount */
    public int resultCount;

    public SearchHits[] SearchHits;

    public void setResultCount(int count) {
        this.resultCount = count;
    }

}
