/*
 * Writes one sub-table row per search query, led by the main row's generated key and holding
 * paging, sorting, language, cache, hit-count and product details. Integer values go through
 * getIntValue, so missing ones store 0; string values store "".
 */
package com.evrinex.search.metrics.persistence;

import java.sql.Types;
import java.util.HashMap;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.support.KeyHolder;

public class SearchQueryMiscPersister extends BaseMetricsPersister {

    public SearchQueryMiscPersister(Persister persister) {
        super(persister);
    }
    
    // Sub-table rows have no timestamp, elapsed time or status columns.
    public void initialize() {		
		addMetricParameters();
	}
    
    public void addMetricParameters() {
        this.strategy.addParameter(new SqlParameter("qid",  Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("startAt", Types.INTEGER));
        this.strategy.addParameter(new SqlParameter("maxResults", Types.INTEGER));
        this.strategy.addParameter(new SqlParameter("sortDir", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("sortKey", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("queryLanguage", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("cached", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("hitsNum", Types.INTEGER));
        this.strategy.addParameter(new SqlParameter("prodid", Types.VARCHAR));
    }

    
    @Override
    public void persist(HashMap<String, Object> fields,  Object[] vals, int iValue,KeyHolder keyholder) {
    	
    	// The caller passes null for values, so a nine-slot array is built here and filled from
    	// index 0.
    	Object[] values = new Object[this.strategy.getParameterCount()];
    	    	
        // The key comes from SearchQueryPersister's insert; without one, this throws and the row
        // is not written.
        values[iValue++] = keyholder.getKey().intValue();   
                 
        // Keys mix styles: "startAt", "maxResults", "sortDir" and "sortKey" are camel case,
        // "query-language" and "prod-id" are hyphenated, and hitsNum is read from "hits".
        values[iValue++] = getIntValue(fields, "startAt");
        
        values[iValue++] = getIntValue(fields, "maxResults");
        
        values[iValue++] = getStringValue(fields, "sortDir");
        
        values[iValue++] = getStringValue(fields, "sortKey");

        values[iValue++] = getStringValue(fields, "query-language");
        
        values[iValue++] = getStringValue(fields, "cached");
        
        values[iValue++] = getIntValue(fields, "hits");
        
        String prodid = getStringValue(fields, "prod-id");
        
        // Keeps at most 32 characters: a 40-character id keeps its first 32, and one of 32 or
        // fewer is stored unchanged.
        if(prodid != null && prodid.length()>32) {
        	prodid = prodid.substring(0, 32);
        }
        
        values[iValue++] = prodid;
                
        this.strategy.persist(values, null);
        
    }
}
