/*
 * Builds a Details record from the first hit only, with title, manufacturer, part number, id,
 * type, content type, summary, feed id and feed title. It also attaches the processed links and
 * the baked part nodes. Any failure, including an empty hit list, is logged at info level and
 * yields an empty SearchResults instead.
 */
package com.evrinex.search.engine.result;

import org.apache.log4j.Logger;
import org.apache.lucene.search.ScoreDoc;

public class ResultFormatterDetails implements IResultFormatter {
    
    private static final Logger logger = Logger .getLogger(ResultFormatterDetails.class);

    public ISearchResult format( IResultCollector collector, int startAt,int MaxResult) {    
        ISearchResult rawResults = new SearchResults();

        String[] tuple;
        Details rawHits = new Details();
        
        ScoreDoc[] scoreDocs = collector.hits();
        // With no hits, scoreDocs[0] throws. The caller then gets an empty SearchResults rather than a
        // Details.
        try {
            rawHits.title = collector.getDocument(scoreDocs[0].doc).get("title");
            rawHits.manufacturer = collector.getDocument(scoreDocs[0].doc).get("manufacturer");
            rawHits.partNO = collector.getDocument(scoreDocs[0].doc).get("partNO");
            rawHits.id = collector.getDocument(scoreDocs[0].doc).get("ID");
            rawHits.type = collector.getDocument(scoreDocs[0].doc).get("type");

            String typeOfContent = collector.getDocument(scoreDocs[0].doc).get("typeofcontent");
            // Same ugc/nonugc rule as the list formatter; a missing typeofcontent field throws
            // into the catch.
            rawHits.typeOfContent = (typeOfContent.equals("ugc"))? typeOfContent: "nonugc";


            tuple = SearchHits.extractTuple(collector.getDocument(scoreDocs[0].doc).get("feed_tuple"));
            rawHits.content = collector.getDocument(scoreDocs[0].doc).get("summary");
            // extractTuple returns empty strings for a bad tuple rather than throwing, so feedId
            // and feedTitle are then "".
            rawHits.feedId = tuple[0];
            rawHits.feedTitle = tuple[1];
            // links and parts come back null when their XML is absent or fails to parse; this does
            // not reach the catch.
            rawHits.links = SearchHits.extractLinks(collector.getDocument(scoreDocs[0].doc).get("links"));            
            rawHits.parts = SearchHits.extractParts(collector.getDocument(scoreDocs[0].doc).get("baked_attribute_xml"));
            
            rawResults = rawHits;
            
        }catch (Exception e) {
            logger.info("fail to format details results", e);
            rawResults = new SearchResults();
        }

        return rawResults;
    }
}
