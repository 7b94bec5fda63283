package com.evrinex.seek.search.engine.filters;

import com.evrinex.framework.util.StringUtil;
import com.evrinex.seek.histogram.DocumentNotFoundException;
import com.evrinex.seek.histogram.Histogram;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.search.Hits;

/**
 * Class to collect various filters present over a set of documents.
 * 
 * For a given document set, get filters of various kinds present. Iterate over 
 * the entire doc set and generate a set of filters and values for those filters 
 * that can be used to slice-n-dice the documents.
 *
 */
public class FiltersCollector {
    private static final Logger LOGGER = Logger.getLogger(FiltersCollector.class);
    
	/**
	 * Gets the methods to slice-n-dice the documents.
	 * @param hits The set of documents for which filters are to be extracted.
	 * @return A map of filter names and the filter with its metadata.
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	public static Map<String, Filter> getFilters(final Hits hits) throws CorruptIndexException, IOException {
		// Null or empty hits give null. Otherwise the map may be empty, but it is not null.
		if (hits == null || hits.length() <= 0) {
			return null;
		}
		
		// filter name to values map
		Map<String, Filter> nameToFilterMap = new HashMap<String, Filter>();
		
		int docId;
        for (int i = 0; i < hits.length(); i++) {
            docId = -1;
            List<String> attributes;
            try {
                // The id comes from the stored "docid" field of each hit. A non-numeric id skips
                // the hit, and the warning then shows -1.
                docId = Integer.parseInt(hits.doc(i).getField("docId".toLowerCase()).stringValue());
            } catch (NumberFormatException e) {
                LOGGER.warn("Invalid doc id encountered. docid=" + docId);
                continue;
            }
            
            /**
             * Now get the attributes for this document from the cache.
             */
            try {
                // Attributes come from the Histogram cache. A document it does not know is treated
                // like one without attributes.
                attributes = Histogram.getInstance().getAttributes(docId);
            } catch (DocumentNotFoundException e) {
                attributes = null;
                LOGGER.warn("Histogram does not have doc id " + docId);
            }
            if (attributes == null || attributes.isEmpty()) {
                LOGGER.info("Histogram does not have any attributes for doc id " + docId);
                continue;
            }
                
            for (String attribute : attributes) {
                if (StringUtil.isEmpty(attribute)) {
                    continue;
                }
                
                /*
                 *  Each attribute has a name and value separated by a colon. Eg. Manufacturer:Acme
                 *  Split has been set to 2 so that a colon inside a value (eg. in a URL) is kept
                 *  as part of the value.
                 */
                String[] attributeNameValue = attribute.split(":", 2);
                if (attributeNameValue != null && attributeNameValue.length == 2) {
                    Filter filter = nameToFilterMap.get(attributeNameValue[0]);
                    if (filter == null) {
                        // The total is the number of hits, including skipped ones, so spread is a
                        // share of all hits.
                        filter = new Filter(attributeNameValue[0], hits.length());
                        nameToFilterMap.put(attributeNameValue[0], filter);
                    }
                    // The value may hold several '|'-separated values. Filter splits them.
                    filter.addValueForDoc(docId, attributeNameValue[1]);
                } else {
                    /**
                     * Since each attribute is formulated based on dynamic attributes that the document has, this case should not
                     * really exist. So just log it.
                     */
                    LOGGER.warn("An attribute without \":\" found, skipping it... Attribute = " + attribute);
                }
            }
        }
        
        return nameToFilterMap;
	}
}
