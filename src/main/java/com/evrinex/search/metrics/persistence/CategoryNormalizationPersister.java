/*
 * Stores a category normalization metric as one row: the three common columns, then the mapped
 * term, scheme, canonical category and failure reason, all as strings. Each value is read under
 * the exact key used in persist, so a producer must use those keys as written, such as
 * "mapped-category" and "canoncial-category".
 */
package com.evrinex.search.metrics.persistence;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.spring.Spring;
import com.evrinex.search.metrics.Metric;
import com.evrinex.search.metrics.Metric.Status;

import java.sql.Types;
import java.util.HashMap;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.support.KeyHolder;

public class CategoryNormalizationPersister extends BaseMetricsPersister {

    public CategoryNormalizationPersister(Persister persister) {
         super(persister);
    }
    

    @Override
    public void addMetricParameters() {
        
        // Four parameters come after the three common ones, seven in all, filled at indices 3 to
        // 6.
        this.strategy.addParameter(new SqlParameter("mappedTerm", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("scheme", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("canonicalCategory", Types.VARCHAR));
        this.strategy.addParameter(new SqlParameter("reason", Types.VARCHAR));
    }

    @Override
	public void persist(HashMap<String, Object> fields, Object[] values, int iValue,
			KeyHolder holder) {
    	
    	// The column is mappedTerm, but the key read is "mapped-category".
    	values[iValue++] = this.getStringValue(fields, "mapped-category"); 
        
        values[iValue++] = this.getStringValue(fields, "scheme");
        
        values[iValue++] = this.getStringValue(fields, "canoncial-category");
        
        // A missing reason, as on a successful mapping, is stored as "".
        values[iValue++] = this.getStringValue(fields, "fail-reason");
        
        // With no key holder, no generated key is requested.
        this.strategy.persist(values, null);
		
	}
    
    /**
     * Sample run: initialise the framework, fetch the "categorizePersister" bean, and persist one
     * metric with all four fields set.
     */
    public static void main(String[] args) {
        try {
            Initializer.init();
            
            CategoryNormalizationPersister persister = (CategoryNormalizationPersister)Spring.getBean("categorizePersister");
            
            Metric metric = new Metric("categorize");
            
            metric.setStatus(Status.Success);
            metric.addField("mapped-category", "mapped-term");
            metric.addField("scheme", "scheme");
            metric.addField("canoncial-category", "category");
            metric.addField("fail-reason", "unmapped");
            
            persister.persist(metric);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
