/*
 * Writes one sub-table row per search query: the main row's generated key, then the keywords,
 * category, canonical category and encoder as strings.
 */
package com.evrinex.search.metrics.persistence;

import java.sql.Types;
import java.util.HashMap;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.support.KeyHolder;

public class SearchQueryParamPersister extends BaseMetricsPersister {

    public SearchQueryParamPersister(Persister persister) {
        super(persister);
    }
    
    // Sub-table rows have no timestamp, elapsed time or status columns.
    public void initialize() {		
		addMetricParameters();
	}
    
    public void addMetricParameters() {
        this.strategy.addParameter(new SqlParameter("qid",  Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("keywords", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("category", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("canonicalCategory", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("encoder", Types.VARCHAR));
    }

    
    @Override
    public void persist(HashMap<String, Object> fields,  Object[] vals, int iValue,KeyHolder keyholder) {
    	
    	// The caller passes null for values, so a five-slot array is built here and filled from
    	// index 0.
    	Object[] values = new Object[this.strategy.getParameterCount()];
    	    	
        // This needs the key set by SearchQueryPersister's insert; with no key it throws before
        // anything is written.
        values[iValue++] = keyholder.getKey().intValue();   
                 
        // Field keys here match the parameter names, and any missing one is stored as "".
        values[iValue++] = getStringValue(fields, "keywords"); 
        
        values[iValue++] = getStringValue(fields, "category");
        
        values[iValue++] = getStringValue(fields, "canonicalCategory");
        
        values[iValue++] = getStringValue(fields, "encoder");
                
        this.strategy.persist(values, null);
        
    }
}
