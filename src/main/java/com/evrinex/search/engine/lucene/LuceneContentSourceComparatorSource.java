/*
 * Sorts search hits by a source label derived from a stored JSON field value, compared
 * case-insensitively. newComparator makes a fresh comparator for each reader. That comparator
 * caches the raw stored value per document id and the derived label per raw value. As a result
 * each document with a value is read from the index once, and each distinct value is parsed once.
 */
package com.evrinex.search.engine.lucene;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.ScoreDocComparator;
import org.apache.lucene.search.SortComparatorSource;
import org.apache.lucene.search.SortField;
import org.json.JSONObject;

/**
 * Compares a specific field in the index.
 */
public class LuceneContentSourceComparatorSource implements SortComparatorSource
{
    static Logger logger = Logger.getLogger(LuceneSearchEngine.class);
    
    
    /**
     * Comparator for sorting hits based on values of a contentsource field.
     */
    private static class LuceneContentSourceComparator implements ScoreDocComparator
    {
        private IndexReader _reader;
        private String _fieldName;
        private HashMap<String, String> _fieldSourceMap;
        /**
         * Indexed by document id and sized to reader.maxDoc(), so any doc id from that reader
         * fits.
         */
        private String[] _contentSourceNames;
        
        public LuceneContentSourceComparator(IndexReader reader, String fieldname) throws IOException
        {
            _reader = reader;
            _fieldName = fieldname;
            
            
            
            _fieldSourceMap = new HashMap<String, String>();
            _contentSourceNames = new String[reader.maxDoc()]; 
            
            
        }

        public int compare(ScoreDoc i, ScoreDoc j)
        {
            try
            {
                String sourcei = null;
                String sourcej = null;
                String keyi = null;
                String keyj = null;
                
                keyi = _contentSourceNames[i.doc];
                if(keyi == null)
                {
                    // A document with no stored value leaves its slot null, so it is read again on
                    // each later comparison.
                    keyi = _reader.document(i.doc).get(_fieldName);
                    _contentSourceNames[i.doc] = keyi;
                }
                sourcei = _fieldSourceMap.get(keyi);
                
                keyj = _contentSourceNames[j.doc];
                if(keyj == null)
                {
                    keyj = _reader.document(j.doc).get(_fieldName);
                    _contentSourceNames[j.doc] = keyj;
                }
                sourcej = _fieldSourceMap.get(keyj);
                
                if(sourcei == null)
                {
                    try
                    {
                        // The label comes from the JSON array "t": if element 0 starts with the
                        // fixed prefix, the fixed library label is used; otherwise element 1 is
                        // used. For example {"t":["feed7","Vendor X"]} gives "Vendor X".
                        JSONObject feedi = new JSONObject(keyi);
                        String feedId = feedi.getJSONArray("t").getString(0);
                        if(feedId.startsWith("adsk"))
                        	sourcei = "Autodesk Library";
                        else
                        	sourcei = feedi.getJSONArray("t").getString(1);
                    }
                    catch (Exception e)
                    {
                        logger.warn(e.getMessage());
                        // A missing or unparsable value becomes the empty label, which is cached
                        // as well and sorts before any non-empty label.
                        sourcei = "";
                    }
                    _fieldSourceMap.put(keyi, sourcei);
                }
                
                if(sourcej == null)
                {
                    try
                    {
                        JSONObject feedj = new JSONObject(keyj);
                        String feedId = feedj.getJSONArray("t").getString(0);
                        if(feedId.startsWith("adsk"))
                        	sourcej = "Autodesk Library";
                        else
                        	sourcej = feedj.getJSONArray("t").getString(1);
                    }
                    catch (Exception e)
                    {
                        logger.warn(e.getMessage());
                        sourcej = "";
                    }
                    _fieldSourceMap.put(keyj, sourcej);
                }
                
                // Labels differing only in case, such as "vendor x" and "Vendor X", compare as
                // equal.
                return sourcei.compareToIgnoreCase(sourcej);
            }
            catch (Exception e)
            {
                // Any other failure, such as an IOException from reading a document, makes the two
                // hits compare as equal instead of aborting the search.
                logger.warn(e.getMessage());
                return 0;
            }
        }

        public Comparable sortValue(ScoreDoc i)
        {
           // Every call throws, so this comparator cannot supply per-hit sort values.
           throw new RuntimeException("no support for this now"); 
        }        

        /**
         * It specifies the comparison algorithm for sorting of score docs.
         * 
         * Content sources are always sorted as strings.
         */
        public int sortType()
        {
            return SortField.STRING;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.lucene.search.SortComparatorSource#newComparator(org.apache.lucene.index.IndexReader,
     *      java.lang.String)
     */
    @Override
    public ScoreDocComparator newComparator(IndexReader reader, String fieldname) throws IOException
    {
        // Each new comparator starts with empty caches bound to the given reader.
        return new LuceneContentSourceComparator(reader, fieldname);
    }

}
