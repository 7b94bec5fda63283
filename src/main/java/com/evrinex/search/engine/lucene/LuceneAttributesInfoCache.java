/*
 * Keeps a process-wide map from each configured attribute field name to a map of document id to
 * that field's term text, built by scanning the index terms. The static initializer reads the
 * semicolon-separated field list from properties. initialize must then run against a reader before
 * getAttributesMap returns anything. Each call to initialize rebuilds and replaces the entry for
 * every listed field.
 */
package com.evrinex.search.engine.lucene;

import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;

public final class  LuceneAttributesInfoCache 
{
    private static final Logger LOGGER = Logger.getLogger(LuceneAttributesInfoCache.class);

    private static final String PROPERTY_CACHED_ATTRIBUTES = "cached.attributes";

    /**
     * Keyed by field name exactly as written in the property; it holds nothing for a field until
     * initialize has processed that field.
     */
    private static Map<String, Map<Integer, String>> attributeMappedCache = new HashMap<String, Map<Integer, String>>();
    private static String[] attributes = null;

    static
    {
        String attributesToBeCached = PropertiesManager.getProperties().getProperty(
            PROPERTY_CACHED_ATTRIBUTES);
        if (!(StringUtil.isEmpty(attributesToBeCached)))
        {
            // For example "manufacturer;color" yields two fields; the array stays null when the
            // property is empty, which makes initialize a no-op.
            attributes = attributesToBeCached.split(";");
        }
    }

    /**
     * Call this method to intialize all the caches. It is synchronized to handle race conditions
     */
    public static void initialize(IndexReader reader)
    {
        synchronized (LuceneAttributesInfoCache.class)
        {
          	// check if cache is initialized
        	if (attributes == null) {
        		return;
        	}
 
        	// initialize cache
        	Map<Integer, String> attributeMappedCached = null;
 
        	for (String term : attributes)
        	{
                attributeMappedCached = initializeAttribute(term, reader);
	       		attributeMappedCache.put(term, attributeMappedCached);   
		    }
        	return;
        }            
    }
    
    private static Map<Integer, String> initializeAttribute(String term, IndexReader reader)
    {
        Map<Integer, String> newCachedTermMap = new HashMap<Integer, String>();
        try
        {
            // the enumeration is already positioned on the first term
            TermEnum termEnums = reader.terms(new Term(term, ""));
            try
            {
            do
            {
                Term t = termEnums.term();                
                if (t == null)
                {
                    break;
                }
                // Terms of other fields are passed over without ending the loop, because continue
                // inside a do-while still goes on to termEnums.next().
                if(!t.field().equals(term))
                {
                    continue;
                }
                String termValue = t.text();
                TermDocs docs = reader.termDocs(new Term(term, termValue));
                try
                {
                while (docs.next())
                {
                    String fieldVal = termValue;
                    int docId = docs.doc();
                    // A document with several terms in this field ends up mapped to the last one
                    // enumerated, the lexically greatest, because later puts overwrite earlier
                    // ones.
                    newCachedTermMap.put(docId, fieldVal);
                }
                }
                finally
                {
                    docs.close();
                }
            }
            while (termEnums.next());
            }
            finally
            {
                termEnums.close();
            }
        }
        catch (IOException e)
        {
            // On a read error the map built so far is still returned and stored, so a field may be
            // only partly cached.
            LOGGER.error("Exception in initialize cache for manufacturer attributes", e);
        }
        return newCachedTermMap;
    }

    public static Map<Integer, String> getAttributesMap(String term)
    {

        // Returns null for a field that is not configured, or before initialize has run for it.
        return attributeMappedCache.get(term);
    }
}
