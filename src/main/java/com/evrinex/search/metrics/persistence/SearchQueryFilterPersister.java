/*
 * Writes one sub-table row per search filter, holding the main query's generated key, the filter
 * name and the filter term. Filters come from the "filters" field as either a String array or a
 * List of strings, and each "name:term" entry is split at its first colon. One query can therefore
 * add zero, one or many rows.
 */
package com.evrinex.search.metrics.persistence;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.support.KeyHolder;

public class SearchQueryFilterPersister extends BaseMetricsPersister {

    public SearchQueryFilterPersister(Persister persister) {
        super(persister);
    }
    
    // Sub-table rows have no timestamp, elapsed time or status columns.
    public void initialize() {		
		addMetricParameters();
	}
    
    public void addMetricParameters() {
        this.strategy.addParameter(new SqlParameter("qid",  Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("name", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("term", Types.VARCHAR));
    }

    @Override
    public void persist(HashMap<String, Object> fields,  Object[] vals, int iValue,KeyHolder keyholder) {
    	
    	// The caller's array is ignored, since SearchQueryPersister passes null; a fresh
    	// three-slot array is reused for every filter.
    	Object[] values = new Object[this.strategy.getParameterCount()];
    	    	
    	if (fields.containsKey("filters")) {
        	Object filtersObj = fields.get("filters");
        	List<String> filters = null;
        	// Any other type, or no "filters" key, writes nothing.
        	if(filtersObj instanceof String[]) {
        		filters = new ArrayList<String>();
	        	for(String f : (String[])filtersObj) {
	        		filters.add(f);
	        	}
        	} else if(filtersObj instanceof List) {
        		// The list is cast unchecked, so a non-String element throws ClassCastException in
        		// the loop below.
        		filters = (List<String>) filtersObj;
        	}
        	
	        if(filters != null) {
	        	for(String filter: filters) {
	        		if(filter == null) continue;
	        		int pos = filter.indexOf(":");
	        		// Entries with no colon, such as "wood", are skipped like null ones.
	        		if(pos == -1) continue;
	        		// The holder must already carry the main row's key, or this throws before any
	        		// row for this filter is written.
	        		values[iValue++] = keyholder.getKey().intValue();
	            	// Example: "material:wood" gives "material" and "wood", and "size:10:20" gives
	            	// "size" and "10:20".
	            	values[iValue++] = filter.substring(0, pos);
	                values[iValue++] = filter.substring(pos+1);
	                
	                this.strategy.persist(values, null);       
	                // Reset so the next filter overwrites the same three slots.
	                iValue=0;
	        	}
	        }
        }
    }    
}
