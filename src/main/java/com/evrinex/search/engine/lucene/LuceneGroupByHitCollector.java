/*
 * Collects every hit the searcher reports as a (document id, score) pair, in arrival order, with
 * no limit or ranking; the getter returns that same list.
 */
package com.evrinex.search.engine.lucene;

import com.evrinex.framework.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.HitCollector;

public class LuceneGroupByHitCollector extends HitCollector
{
    private List<Pair<Integer, Float>> searchedDocs = new ArrayList<Pair<Integer, Float>>();
    
    @Override
    public void collect(int doc, float score)
    {
        searchedDocs.add(new Pair<Integer, Float>(doc, score));
    }

    public List<Pair<Integer, Float>> getSearchedDocs()
    {
        return searchedDocs;
    }

}
