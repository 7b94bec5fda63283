/*
 * Stores component run metrics after the three common columns: an entry count as an integer and
 * free-text info. The sample run uses the same class behind three beans, "crawlerPersister",
 * "processorPersister" and "indexerPersister". Each is a separate instance with its own Persister
 * and parameter list.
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

public class ComponentInfoPersister extends BaseMetricsPersister {

    public ComponentInfoPersister(Persister persister) {
         super(persister);
    }
   
    @Override
    public void addMetricParameters() {
        // INTEGER pairs with getIntValue in persist, making five values in all.
        this.strategy.addParameter(new SqlParameter("entriesNumber", Types.INTEGER));
        this.strategy.addParameter(new SqlParameter("info", Types.LONGVARCHAR));
    }

    @Override
	public void persist(HashMap<String, Object> fields, Object[] values, int iValue,
			KeyHolder holder) {
    	// A missing "entries-number" gives 0, so a stored 0 can mean either no entries or no count
    	// sent.
    	values[iValue++] = this.getIntValue(fields, "entries-number");
		
		values[iValue++] = this.getStringValue(fields, "info");
		
		// The row goes out with no key holder.
		this.strategy.persist(values, null);
		
	}
    
    /**
     * Sample run: one metric each for the three beans. Casting a bean of another type throws
     * ClassCastException, which is caught and printed like any other failure.
     */
    public static void main(String[] args) {
        try {
            Initializer.init();
            
            ComponentInfoPersister persister = (ComponentInfoPersister)Spring.getBean("crawlerPersister");
            
            Metric metric = new Metric("crawl");
            
            metric.setStatus(Status.Success);
            metric.addField("entries-number", 100);
            metric.addField("info", "info");
            
            persister.persist(metric);
            
            // The variables are reused for the next bean, and each persist call builds its own
            // value array.
            persister = (ComponentInfoPersister)Spring.getBean("processorPersister");
            metric = new Metric("process");
            
            metric.setStatus(Status.Success);
            metric.addField("entries-number", 100);
            metric.addField("info", "info");
            
            persister.persist(metric);
            
            persister = (ComponentInfoPersister)Spring.getBean("indexerPersister");
            metric = new Metric("index");
            
            metric.setStatus(Status.Success);
            metric.addField("entries-number", 100);
            metric.addField("info", "info");
            
            persister.persist(metric);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	
}
